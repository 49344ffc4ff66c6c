/**
 * Creates the game's main components.
 */
public final class ComponentFactory {

    /**
     * Each method returns a new instance on every call; the GameMIDlet constructor calls each of
     * the four once to build its components.
     */
    public static final MainCanvas createCanvas() {
        return new MainCanvas();
    }

    public static final Vibrator createVibrator() {
        return new Vibrator();
    }

    public static final AudioPlayer createAudioPlayer() {
        return new AudioPlayer();
    }

    public static final GameScreen createGameScreen() {
        return new GameScreen();
    }
}
