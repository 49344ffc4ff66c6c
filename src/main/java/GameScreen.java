import javax.microedition.lcdui.Command;

/**
 * The level screen (screen 2): the levels of the midlet's level data row 0, the first
 * openLevels[0] of them open. Choosing an open one starts play; back opens menu page 1.
 */
public class GameScreen extends MenuScreen {

    /**
     * Open-level counts from "OpenLevels", handed on by LevelProgress.
     */
    byte[] openLevels;
    private GameMIDlet midlet;
    private MenuScreen menuScreen;
    private Command backCommand;
    private boolean back;

    public GameScreen() {
        super(null);
    }

    public final void attach(GameMIDlet midlet, MenuScreen menuScreen, MainCanvas canvas) {
        this.midlet = midlet;
        this.menuScreen = menuScreen;
        this.canvas = canvas;
    }

    public final void startGame() {
        int[] levels = midlet.getLevelData()[0];
        String[] labels = new String[levels.length];
        for (int i = 0; i < levels.length; i++) {
            labels[i] = midlet.formatValue(levels[i], 0, i + 1);
        }
        openList(labels);
        for (int i = openLevels[0]; i < levels.length; i++) {
            MenuRenderer.setItem(i, null, labels[i], 1);
        }
        if (backCommand == null) {
            backCommand = new Command(Resources.getString(71), Command.BACK, 1);
        }
        canvas.setSoftCommand(backCommand, Resources.getImage(3));
        back = false;
    }

    public final void updateScreen() {
        int chosen = choice;
        choice = -1;
        if (back) {
            leave();
            menuScreen.openPage(1);
        } else if (chosen >= 0 && chosen < openLevels[0]) {
            leave();
            GameState.setScreen(1);
        }
    }

    public final void onCommand(Command cmd) {
        if (cmd == backCommand) {
            back = true;
        } else {
            super.onCommand(cmd);
        }
    }

    protected final void leave() {
        super.leave();
        canvas.removeSoftCommand(backCommand);
    }
}
