/*
 * Runs a first start and then a second one against the same record stores. The first run picks the
 * second pack from the list, answers the sound prompt with yes and quits from page 1. The test
 * then checks the stored settings and open levels, and checks that the second start skips the list
 * and goes straight to the sound prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class StartupTest {

    @Test
    public void firstRunChoosesPackAndSoundThenQuitSavesAndNextRunSkipsTheList() throws Exception {
        EAS3D game = Game.start();
        Game.waitFor("the pack list", () -> Game.softCommand(game, "leftCommand") != null);
        assertEquals("Select", Game.softCommand(game, "leftCommand").getLabel());
        // Moving to index 1 relabels the left command at once, so each pack shows its own
        // language.
        Game.key(game, 56);
        assertEquals(1, GameState.selectedIndex);
        assertEquals("Escolher", Game.softCommand(game, "leftCommand").getLabel());
        Game.tap(game, 10, 215);
        Game.waitFor("the sound prompt", () -> game.menuState == 2 && MenuRenderer.dialogActive);
        assertEquals("Jogar com som?", MenuRenderer.lastText);
        // The left command answers yes, so value 3 becomes 0 and the audio player is enabled.
        Game.tap(game, 10, 215);
        Game.waitFor("loading", () -> game.menuState == 3);
        assertEquals(0, GameState.getValue(3));
        assertTrue(game.audioPlayer.enabled);
        // The tap repeats inside the wait, after loading, until page 1 shows with its left
        // command.
        Game.waitFor("the menu", () -> {
            Game.tap(game, 88, 10);
            return GameState.getScreen() == 0 && Game.softCommand(game, "leftCommand") != null;
        });
        assertEquals(1, GameState.getValue(2));

        // Quit, the third entry of page 1
        Game.key(game, 56);
        Game.key(game, 56);
        Game.key(game, 53);
        // Quitting clears the pack names, and the wait uses that as its sign that the quit has
        // happened.
        Game.waitFor("quit", () -> Resources.getPackNames() == null);
        DataInputStream settings = GameState.openInput("settings");
        // The settings start with the ints 0 and 1, the same as values 3 and 2 read above.
        assertEquals(0, settings.readInt());
        assertEquals(1, settings.readInt());
        DataInputStream levels = GameState.openInput("OpenLevels");
        // Each of the ten level entries is stored as the byte 2.
        for (int i = 0; i < 10; i++) {
            assertEquals(2, levels.readByte());
        }
        GameState.closeStore();

        // lastText is cleared so that the check below sees text set by the second start, not text
        // left from the first.
        MenuRenderer.lastText = null;
        EAS3D next = Game.start();
        Game.waitFor("the sound prompt", () -> next.menuState == 2 && MenuRenderer.dialogActive);
        // menuLabels stays null because the saved pack means the list is skipped.
        assertNull(next.menuLabels);
        assertEquals("Jogar com som?", MenuRenderer.lastText);
    }
}
