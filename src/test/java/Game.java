import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

/**
 * Starts EAS3D in MicroEmulator's headless host, with its record stores in a new folder for each
 * test JVM, and drives it through the canvas as a user would.
 */
final class Game {

    static {
        // Record stores written under this folder carry over between tests in the same JVM.
        File home = new File("target/home-" + System.nanoTime());
        home.mkdirs();
        // Set in the static block so it is in place before the host first starts.
        System.setProperty("user.home", home.getAbsolutePath());
    }

    static EAS3D start() {
        // Kept so the new instance can be told apart from one an earlier test left behind.
        GameMIDlet before = GameMIDlet.getInstance();
        Headless.main(new String[] { "--rms", "file", "--usesystemclassloader", "EAS3D" });
        waitFor("the MIDlet", () -> GameMIDlet.getInstance() != before);
        return (EAS3D) GameMIDlet.getInstance();
    }

    /**
     * A first run through the pack list (English) and the sound prompt (off) to menu page 1.
     */
    static EAS3D toMenu() {
        EAS3D game = start();
        waitFor("the pack list", () -> softCommand(game, "leftCommand") != null);
        // 53 is Canvas.KEY_NUM5, which selects the highlighted entry.
        key(game, 53);
        waitFor("the sound prompt", () -> game.menuState == 2 && MenuRenderer.dialogActive);
        // The right strip answers the sound prompt with off.
        tap(game, 170, 215);
        waitFor("the menu", () -> {
            // Taps again on each poll until page 1 shows with its soft command.
            tap(game, 88, 10);
            return GameState.getScreen() == 0 && softCommand(game, "leftCommand") != null;
        });
        return game;
    }

    /**
     * Ends the running game, so that the next test starts another.
     */
    static void stop() {
        GameMIDlet.getInstance().destroyApp(true);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Fifteen-second limit, polled every 50 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    static void key(EAS3D game, int keyCode) {
        game.gameCanvas.keyPressed(keyCode);
        game.gameCanvas.keyReleased(keyCode);
        // Gives the game thread time to handle the key before the test looks.
        pause(100);
    }

    static void tap(EAS3D game, int x, int y) {
        game.gameCanvas.pointerPressed(x, y);
        game.gameCanvas.pointerReleased(x, y);
        pause(100);
    }

    static Command softCommand(EAS3D game, String side) {
        return (Command) field(game.gameCanvas, side);
    }

    static Object field(Object owner, String name) {
        try {
            // A Class owner reads a static field of that class.
            Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
