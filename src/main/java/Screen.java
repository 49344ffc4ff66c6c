import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game: GameMIDlet.run updates and paints the current one and hands it the
 * canvas input.
 */
public interface Screen {

    void updateScreen();

    void startGame();

    void advanceFrame(int dt, int time);

    void paintGame(Graphics g, boolean force);

    void keyPressed(int keyCode, int gameAction);

    void keyReleased(int keyCode, int gameAction);

    void onCommand(Command cmd);

    void handleTouchPress(int x, int y);

    void handleTouchRelease(int x, int y);

    /**
     * Not called for every pointer move: the canvas reports a drag only after a run of moves in
     * one direction.
     */
    void handleTouchDrag(int direction, int x, int y);
}
