/**
 * Hands the open-level counts read from "OpenLevels" to the level screen.
 */
public final class LevelProgress {

    public static void apply(byte[] counts, GameScreen levelScreen) {
        // The array itself is stored, so later changes to counts show on the level screen.
        levelScreen.openLevels = counts;
    }
}
