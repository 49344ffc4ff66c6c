import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

public class CanvasTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void softCommandsTakeTheirSideAndStripTapsFireThem() {
        EAS3D game = Game.toMenu();
        // Menu page 1 has no command on the right soft key.
        assertNull(Game.softCommand(game, "rightCommand"));
        // No command on the right: the tap is an ordinary press, outside the list
        Game.tap(game, 170, 215);
        assertEquals(0, GameState.getScreen());
        // A tap on the left strip fires Select on the first entry.
        Game.tap(game, 10, 215);
        Game.waitFor("the level screen", () -> GameState.getScreen() == 2);
        assertEquals("Select", Game.softCommand(game, "leftCommand").getLabel());
        assertEquals("Back", Game.softCommand(game, "rightCommand").getLabel());
        // The right strip now fires Back, which returns to page 1.
        Game.tap(game, 170, 215);
        Game.waitFor("menu page 1", () -> GameState.getScreen() == 0);
        assertNull(Game.softCommand(game, "rightCommand"));
    }

    @Test
    public void dragsReportEachFifthMoveInOneDirectionAfterAChange() {
        EAS3D game = Game.toMenu();
        game.gameCanvas.pointerPressed(88, 10);
        // From where the last drag left off, right to the start
        game.gameCanvas.pointerDragged(88, 10);
        int y = 10;
        // Six moves of 3 pixels down; the fifth reports one step, so the highlight moves from 0 to
        // 1.
        for (int i = 0; i < 6; i++) {
            game.gameCanvas.pointerDragged(88, y += 3);
        }
        Game.waitFor("a step down", () -> GameState.selectedIndex == 1);
        // Three more moves stay short of another report.
        for (int i = 0; i < 3; i++) {
            game.gameCanvas.pointerDragged(88, y += 3);
        }
        // The change upward starts a new run: four more moves report nothing
        for (int i = 0; i < 5; i++) {
            game.gameCanvas.pointerDragged(88, y -= 3);
        }
        // Gives the game thread time to act on any report before the check that none came.
        Game.pause(200);
        assertEquals(1, GameState.selectedIndex);
        // The next upward move completes the new run and steps up.
        game.gameCanvas.pointerDragged(88, y -= 3);
        Game.waitFor("a step up", () -> GameState.selectedIndex == 0);
    }
}
