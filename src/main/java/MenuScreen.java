/*
 * Drives the menu as a Screen: openPage builds the page's rows through MenuRenderer along with the
 * select soft key. Key, touch and command input move the highlight in GameState.selectedIndex or
 * set choice, and the next updateScreen consumes choice to change screen, change page or flip the
 * sound value. leave closes the list, removes the soft key and resets page, so the following
 * updateScreen reopens page 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The menu (screen 0). Page 1: Play, Sound on/off, Quit; page 2, after play: Continue, Main menu,
 * Quit. Input only records the choice; updateScreen acts on it.
 */
public class MenuScreen implements Screen {

    protected MainCanvas canvas;
    private Command selectCommand;
    /**
     * Row chosen by input, -1 for none.
     */
    protected int choice = -1;
    private int itemCount;
    /**
     * 0 while no page is open.
     */
    private int page;

    public MenuScreen(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final MainCanvas getContext() {
        return canvas;
    }

    /**
     * Shows page n and makes the menu the current screen.
     */
    public final void openPage(int n) {
        page = n;
        GameState.overlayVisible = true;
        if (n == 1) {
            // Row 1 shows the current sound setting, read from value 3.
            openList(new String[] { Resources.getString(76), soundLabel(), Resources.getString(79) });
        } else {
            openList(new String[] { Resources.getString(80), Resources.getString(81), Resources.getString(79) });
        }
        GameState.setScreen(0);
    }

    public void updateScreen() {
        // After leave, or before any page was opened, the first update opens page 1.
        if (page == 0) {
            openPage(1);
        }
        // choice is cleared before acting, so each choice is handled only once.
        int chosen = choice;
        choice = -1;
        if (chosen == 2) {
            leave();
            GameState.setScreen(4);
        } else if (chosen == 0) {
            // page is read before leave resets it to 0: row 0 on page 1 goes to screen 2, on page
            // 2 to screen 1.
            GameState.setScreen(page == 1 ? 2 : 1);
            leave();
        } else if (chosen == 1 && page == 2) {
            openPage(1);
        } else if (chosen == 1) {
            // Flips value 3 between 0 and 1 and relabels row 1 in place, keeping the list and its
            // highlight.
            GameState.setValue(3, GameState.getValue(3) == 0 ? 1 : 0);
            MenuRenderer.setItem(1, null, soundLabel(), 0);
        }
    }

    public void startGame() {
    }

    public final void advanceFrame(int dt, int time) {
    }

    public final void paintGame(Graphics g, boolean force) {
        // The force flag is not used; the list is drawn on every call.
        MenuRenderer.paint(g);
    }

    public final void keyPressed(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            step(-1);
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            step(1);
        } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            choice = GameState.selectedIndex;
        }
    }

    public final void keyReleased(int keyCode, int gameAction) {
    }

    public void onCommand(Command cmd) {
        if (cmd == selectCommand) {
            choice = GameState.selectedIndex;
        }
    }

    /**
     * As GameMIDlet.handlePointerPress: the arrows step, a row is chosen.
     */
    public final void handleTouchPress(int x, int y) {
        int hit = MenuRenderer.hitTest(x, y);
        // -4 (inside, on no row) and -1 (outside) are ignored; a tapped row is both highlighted
        // and chosen at once.
        if (hit == -2) {
            step(1);
        } else if (hit == -3) {
            step(-1);
        } else if (hit >= 0) {
            GameState.selectedIndex = hit;
            choice = hit;
        }
    }

    public final void handleTouchRelease(int x, int y) {
    }

    /**
     * A drag up (direction 1) or down (2) steps.
     */
    public final void handleTouchDrag(int direction, int x, int y) {
        if (direction == 1) {
            step(-1);
        } else if (direction == 2) {
            step(1);
        }
    }

    /**
     * Opens the list of labels in the middle of the screen, the first highlighted, with the select
     * command.
     */
    protected final void openList(String[] labels) {
        itemCount = labels.length;
        // Height fits at most five rows. With three labels h is 72, the list is centred vertically
        // and sits 16 pixels in from each side.
        int h = Math.min(labels.length, 5) * MenuRenderer.ROW_HEIGHT;
        MenuRenderer.openList(itemCount, null, "", 1, 16, (GameMIDlet.screenHeight - h) >> 1,
                GameMIDlet.screenWidth - 32, h, null);
        for (int i = 0; i < itemCount; i++) {
            MenuRenderer.setItem(i, null, labels[i], 0);
        }
        GameState.selectedIndex = 0;
        choice = -1;
        // The command is made once and reused, so onCommand's identity test keeps matching it.
        if (selectCommand == null) {
            selectCommand = new Command(Resources.getString(69), Command.SCREEN, 1);
        }
        canvas.setSoftCommand(selectCommand, null);
    }

    protected void leave() {
        MenuRenderer.close();
        canvas.removeSoftCommand(selectCommand);
        page = 0;
    }

    private void step(int n) {
        // Steps past either end are ignored: with 3 rows and row 2 highlighted, step(1) changes
        // nothing. Otherwise MenuRenderer.scroll brings the new row into view.
        if (GameState.selectedIndex + n >= 0 && GameState.selectedIndex + n < itemCount) {
            GameState.selectedIndex += n;
            MenuRenderer.scroll(n);
        }
    }

    private String soundLabel() {
        return Resources.getString(GameState.getValue(3) == 0 ? 77 : 78);
    }
}
