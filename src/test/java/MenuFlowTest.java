/*
 * Drives the running game by key presses and taps: from menu page 1 into a level and play, back to
 * menu page 2 and on to play again, and the sound entry switched on and off. Each step checks the
 * screen number, the soft commands and the stored values. Key code 53 chooses the highlighted
 * entry and 56 moves the highlight down one entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MenuFlowTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void menuToLevelToPlayBackToPageTwoAndContinue() {
        EAS3D game = Game.toMenu();
        assertTrue(GameState.overlayVisible);
        Game.key(game, 53);
        Game.waitFor("the level screen", () -> GameState.getScreen() == 2);
        Game.key(game, 53);
        // The wait also needs a right command, so that play's soft keys are in place before they
        // are checked.
        Game.waitFor("play", () -> GameState.getScreen() == 1 && Game.softCommand(game, "rightCommand") != null);
        assertNull(Game.softCommand(game, "leftCommand"));
        assertEquals("Back", Game.softCommand(game, "rightCommand").getLabel());
        Game.tap(game, 170, 215);
        // Back from play lands on page 2, not page 1, and page 2 offers only a left command.
        Game.waitFor("menu page 2", () -> GameState.getScreen() == 0 && Game.softCommand(game, "leftCommand") != null);
        assertNull(Game.softCommand(game, "rightCommand"));
        // The first entry of page 2 is Continue, back to play
        Game.key(game, 53);
        Game.waitFor("play again", () -> GameState.getScreen() == 1 && Game.softCommand(game, "rightCommand") != null);
    }

    @Test
    public void soundEntrySwitchesValueThreeAndTheMenuMusic() {
        EAS3D game = Game.toMenu();
        // Value 3 is 1 here because toMenu answered the sound prompt with off, and choosing the
        // entry flips it to 0.
        assertEquals(1, GameState.getValue(3));
        Game.key(game, 56);
        Game.key(game, 53);
        // The test waits on the player because it exists only after the key has been handled.
        Game.waitFor("sound on", () -> game.audioPlayer.player != null);
        assertEquals(0, GameState.getValue(3));
        assertTrue(game.audioPlayer.enabled);
        assertEquals("Sound: on", soundLabel());
        Game.key(game, 53);
        Game.waitFor("sound off", () -> game.audioPlayer.player == null);
        assertEquals(1, GameState.getValue(3));
        assertFalse(game.audioPlayer.enabled);
        assertEquals("Sound: off", soundLabel());
    }

    private static String soundLabel() {
        // The private static items array of MenuRenderer is read by reflection, and index 1 holds
        // the sound entry's label.
        return ((String[]) Game.field(MenuRenderer.class, "items"))[1];
    }
}
