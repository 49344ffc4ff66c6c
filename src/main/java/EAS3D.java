/*
 * Supplies the game-specific hooks of GameMIDlet: a timed splash, a loading screen and a stepped
 * progress bar, then play that forwards keys and an on-screen touch pad to a GameLogic instance.
 * updateLoading moves screenState from -1 to 3 and creates gameLogic on its first call, so the
 * methods that use gameLogic depend on that call having run. startGame and updateScreen work as a
 * pair. startGame restores state and adds a back command. A transition queued by onPause,
 * onCommand or a finished game makes updateScreen save once, remove that command and open a menu
 * page. GameState values 3, 7 and 9 carry the sound setting, the choice between reopening a dialog
 * and restoring state, and whether the hint button shows.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EAS3D extends GameMIDlet implements Screen {
    // Game screen states: -1=init, 0=splash, 1=loading, 2=progress, 3=playing
    private int screenState = -1;
    /**
     * Absolute deadline on the elapsed time base given to updateLoading.
     */
    private int timer = -1;
    /**
     * Set by keyPressed before play starts, so a key skips the splash or loading wait; it is
     * cleared at each state change.
     */
    private boolean tapped = false;
    /**
     * splashLogo and loadingText are set to null on every update in the progress state, so they
     * can be collected once they are no longer drawn.
     */
    private Image splashLogo = null;
    private Image loadingText = null;
    /**
     * Drawn above the progress bar; releaseGameImages sets it to null after updateLoading reports
     * that loading has finished.
     */
    private Image titleBg = null;
    /**
     * Drawn by paintOverlay, anchored at its bottom-left to the bottom edge of the screen.
     */
    private Image screenBg = null;
    private GameLogic gameLogic;
    /**
     * Becomes true when loadStep returns 0; no further load steps run after that.
     */
    private boolean initialized = false;
    private int transition = 0; // 0=none, otherwise the menu page to open
    /**
     * Created by the first startGame and reused after that; onCommand compares commands with it by
     * identity.
     */
    private Command backCommand = null;
    private Image backIcon = null;
    private boolean soundOn;
    private boolean vibrateState;
    /**
     * Counts loadStep calls that returned 1 since the last restart; the progress bar fills (1 +
     * animProgress) tenths of the background width.
     */
    private int animProgress;
    /**
     * Static; true once game state has been saved since the last startGame, so onPause and
     * updateScreen save at most once per return to the menu.
     */
    private static boolean stateSaved = false;
    /**
     * The size of the idle pad sets where every pad image is drawn and where touches are tested;
     * the direction images are drawn at the same spot.
     */
    private Image iconIdle;
    private Image iconUp;
    private Image iconDown;
    private Image iconLeft;
    private Image iconRight;
    private Image iconFire;
    private Image hintIcon;
    /**
     * Set by onPause, so the next menu return in updateScreen does not stop or start audio;
     * updateScreen clears it again.
     */
    boolean pausedReturn;
    /**
     * Cleared by the back command so that one menu return skips the menu music; updateScreen sets
     * it back to true afterwards.
     */
    private static boolean playMenuMusic = true;
    /**
     * Key code and game action of the last pad zone pressed; handleTouchRelease replays them as a
     * release and then sets both to -777.
     */
    private int padKey;
    private int padAction;
    /**
     * False from a pad press until its release, so a second press before the release is ignored.
     */
    boolean padReleased;

    /**
     * super() runs first, so the canvas, audio and screens already exist when these fields are
     * set.
     */
    public EAS3D() {
        super();
        soundOn = true;
        vibrateState = true;
        animProgress = 0;
        iconIdle = null;
        iconUp = null;
        iconDown = null;
        iconLeft = null;
        iconRight = null;
        iconFire = null;
        hintIcon = null;
        pausedReturn = false;
        padReleased = true;
    }

    /**
     * Ignores contentId and qualifier and returns the decimal text of value; for example, 42 gives
     * "42".
     */
    public final String formatValue(int contentId, int qualifier, int value) {
        return "" + value;
    }

    /**
     * Reads ten bytes from "OpenLevels" into values 14 to 23, or stores a default of 2 for each
     * when the record does not exist yet.
     */
    protected final void loadProgress() {
        // Setting value 7 to 1 makes the next startGame reopen the saved dialog instead of calling
        // restoreState.
        GameState.setValue(7, 1);
        // Filled from the store, or with 2s when the record is absent. LevelProgress.apply
        // receives it even when an exception stops the loop partway, and entries not reached stay
        // 0.
        byte[] levelCounts = new byte[10];
        try {
            DataInputStream is;

            // openInput returns null when the record is absent; in that case default values are
            // written and used.
            if ((is = GameState.openInput("OpenLevels")) != null) {
                for (int i = 0; i < 10; i++) {
                    levelCounts[i] = is.readByte();
                    GameState.setValue(14 + i, levelCounts[i]);
                }
            } else {
                DataOutputStream os = GameState.openOutput("OpenLevels");
                for (int i = 0; i < 10; i++) {
                    levelCounts[i] = 2;
                    os.writeByte(2);
                    GameState.setValue(14 + i, 2);
                }
            }
            GameState.closeStore();
        } catch (Exception ex) {
        }
        LevelProgress.apply(levelCounts, gameScreen);
    }

    /**
     * Clearing stateSaved lets the next pause or menu return save again; resumeGame calls this
     * when menuState is -1.
     */
    protected final void resetTitleState() {
        stateSaved = false;
    }

    /**
     * Queues a return to menu page 2 that updateScreen performs on its next call. pausedReturn
     * keeps that return from touching audio, because audio was already stopped here.
     */
    protected final void onPause() {
        audioPlayer.stop();

        gameLogic.releaseKeys();

        if (!stateSaved) {
            gameLogic.saveState();
            stateSaved = true;
        }
        transition = 2;
        pausedReturn = true;
    }

    /**
     * Called by GameMIDlet.updateMenu at menu state -1, before the splash is shown; the numbers
     * are resource indices and are used as they stand.
     */
    protected final void loadGameImages() {
        iconIdle = Resources.getImage(19);
        iconUp = Resources.getImage(20);
        iconDown = Resources.getImage(21);
        iconLeft = Resources.getImage(22);
        iconRight = Resources.getImage(23);
        iconFire = Resources.getImage(24);
        hintIcon = Resources.getImage(25);
        splashLogo = Resources.getImage(4);
        loadingText = Resources.getImage(5);
        titleBg = Resources.getImage(2);
        screenBg = Resources.getImage(6);
    }

    protected final void releaseGameImages() {
        titleBg = null;
    }

    /**
     * Called once per frame in menu state 3, with the ms elapsed since the timer was reset. It
     * returns false only on the call where loading completes, which tells GameMIDlet to leave the
     * start-up menus. For example, if the first call has elapsed 100, the splash lasts until
     * elapsed passes 2100 or a key is pressed. The loading text then lasts until 5000 ms after
     * that change.
     */
    protected final boolean updateLoading(int dt, int elapsed) {
        boolean running = true;
        if (screenState == -1) {
            //start splash
            timer = elapsed + 2000;
            screenState = 0;
            // Create the game logic instance
            gameLogic = new GameLogic();
        }
        // Runs in the same call as the -1 setup, but the deadline is then 2000 ms ahead, so the
        // splash shows for at least one frame unless tapped is already set.
        if (screenState == 0 && (timer < elapsed || tapped)) {
            //start loading
            timer = elapsed + 5000;
            screenState = 1;
            tapped = false;
            // Plays resource 26 only when value 3 is 0, the setting that updateSound also treats
            // as sound on.
            if (GameState.getValue(3) == 0) {
                audioPlayer.play(26, -1);

            }
        }
        if (screenState == 1) {
            if (timer < elapsed || tapped) {
                //start progress
                screenState = 2;
                tapped = false;
            }
        } else if (screenState == 2) {
            // The splash and loading images are not drawn in this state or later ones, so they are
            // released here.
            splashLogo = null;
            loadingText = null;
            System.gc();

            if (!initialized) {
                // Load step: -1 restarts the progress bar, 1 advances it, 0 finishes loading
                int loadResult;
                // loadStep receives the current step count, so a return of -1 restarts both the
                // count and the bar.
                if ((loadResult = gameLogic.loadStep(
                        animProgress)) == -1) {
                    animProgress = 0;
                } else if (loadResult == 1) {
                    animProgress++;
                } else if (loadResult == 0) {
                    // Loaded
                    initialized = true;
                    tapped = false;
                    // From state 3 on, keyPressed and keyReleased forward input to gameLogic.
                    screenState = 3;
                    running = false;
                }
            }
        }
        return running;
    }

    /**
     * Drawn by GameMIDlet.paintMenu in menu state 3; screen states -1 and 3 draw nothing here.
     */
    protected final void paintLoading(Graphics g) {
        if (screenState == 0) {
            // Show splash logo centered
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(-1);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (splashLogo != null) {
                g.drawImage(splashLogo, screenWidth >> 1, screenHeight >> 1,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (screenState == 1) {
            // Show loading text
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (loadingText != null) {
                g.drawImage(loadingText, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else if (screenState == 2) {
            // Show title background with progress animation
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(7257558);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (titleBg != null) {
                g.drawImage(titleBg, screenWidth >> 1,
                        screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

                // Draw progress bar
                int bgH = titleBg.getHeight();
                int bgW = titleBg.getWidth();
                g.setColor(16777215);
                // The bar is as wide as the background image, and its top is half an image height
                // below the image's bottom edge, because the image is centred at screenHeight/2.
                g.drawRect((screenWidth >> 1) - (bgW >> 1),
                        (screenHeight >> 1) + bgH, bgW, 5);
                // The fill grows one tenth per step; for example, animProgress 4 with bgW 200
                // gives (1 + 4) * 200 / 10 = 100 px, which is half the bar. At 9 the fill matches
                // the outline.
                g.fillRect((screenWidth >> 1) - (bgW >> 1),
                        (screenHeight >> 1) + bgH,
                        (1 + animProgress) * bgW / 10, 5);

            }
        }
    }

    /**
     * GameMIDlet.run calls this each frame while this screen is current, and only the smoothed dt
     * is passed on.
     */
    public final void advanceFrame(int dt, int elapsed) {
        gameLogic.update(dt);
    }

    /**
     * soundOn holds whether sound is on. Music starts only on an off-to-on change; its initial
     * true means a first call with sound on plays nothing.
     */
    protected final void updateSound() {
        // run calls this only on frames where the menu screen stays current.
        boolean wasOn = soundOn;
        if (GameState.getValue(3) == 0) {
            soundOn = true;
        } else {
            soundOn = false;
        }

        // Apply via the game's own audio player
        audioPlayer.setEnabled(soundOn);

        if (!wasOn && soundOn) {
            audioPlayer.play(28, -1);
        }

        // Second preference, only read when a vibrator exists
        if (vibrator != null) {
            // Value 0 equal to 1 turns vibration on; any other value turns it off.
            if (GameState.getValue(0) == 1) {
                vibrateState = true;
            } else {
                vibrateState = false;
            }
        }
    }

    /**
     * run calls this when this screen becomes current. It adds the back command each time and
     * resets stateSaved, so exactly one later pause or menu return saves.
     */
    public final void startGame() {
        if (backCommand == null) {
            backIcon = Resources.getImage(3);
            backCommand = new Command(Resources.getString(71), Command.BACK, 1);
        }

        transition = 0;

        // Value 7 is 1 after loadProgress or a finished game. In that case a dialog that was
        // showing is reopened with its saved fields; otherwise the saved game state is restored.
        if (GameState.getValue(7) == 1) {
            if (MenuRenderer.dialogActive) {
                // Reopen the dialog that was showing
                MenuRenderer.restoreDialog(MenuRenderer.lastImage, MenuRenderer.lastTitle,
                        MenuRenderer.lastStyle, MenuRenderer.lastX, MenuRenderer.lastY,
                        MenuRenderer.lastWidth, MenuRenderer.lastHeight);
                MenuRenderer.setText(MenuRenderer.lastText);
            }

        } else {
            gameLogic.restoreState();
        }

        // Music starts before gameLogic.start, and only when the audio player is enabled.
        audioPlayer.play(27, -1);
        gameLogic.start();

        stateSaved = false;
        gameCanvas.setSoftCommand(backCommand, backIcon);

        // Clear the flag checked above
        GameState.setValue(7, 0);
    }

    /**
     * Called by run each frame before the screen is selected again. A finished game forces
     * transition 2. transition is cleared at the end, so each request acts once.
     */
    public final void updateScreen() {
        if (gameLogic.finished) {
            GameState.setValue(7, 1);
            transition = 2; // Return to menu
        }

        switch (transition) {
            case 1:
                if (backCommand != null) {
                    gameCanvas.removeSoftCommand(backCommand);
                }
                // Transition 1 opens page 1 without saving state.
                menuScreen.openPage(1);
                break;
            case 2:
                // Back to the menu
                if (!stateSaved) {
                    gameLogic.saveState();
                    stateSaved = true;
                }
                if (backCommand != null) {
                    gameCanvas.removeSoftCommand(backCommand);
                }
                menuScreen.openPage(2);
                // Skipped when onPause queued the return during a pause.
                if (!pausedReturn) {
                    audioPlayer.stop();
                    // playMenuMusic is false when the back command asked for this return, so the
                    // menu music is skipped once.
                    if (playMenuMusic) {
                        audioPlayer.play(
                                28, -1);
                    }
                    playMenuMusic = true;
                }
                pausedReturn = false;
                break;
        }
        transition = 0;
    }

    /**
     * The pad and the hint icon are drawn over the game only while no menu dialog is open; both
     * sit 20 px above the bottom edge.
     */
    public final void paintGame(Graphics g, boolean force) {
        gameLogic.paint(g);

        if (!MenuRenderer.dialogActive) {
            // Draw the touch pad image for the last pressed zone

            Image icon = iconIdle;
            // Only presses that set a game action pick another image; corner and hint presses set
            // padAction to 0 and show the idle pad.
            switch (padAction) {
                case Canvas.LEFT:
                    icon = iconLeft;
                    break;
                case Canvas.DOWN:
                    icon = iconDown;
                    break;
                case Canvas.RIGHT:
                    icon = iconRight;
                    break;
                case Canvas.UP:
                    icon = iconUp;
                    break;
                case Canvas.FIRE:
                    icon = iconFire;
                    break;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            // Every pad image is placed using iconIdle's size, so the images line up with the
            // hit-test grid in handleTouchPress.
            g.drawImage(icon, (gameCanvas.getWidth() >> 1) - (iconIdle.getWidth() >> 1),
                    gameCanvas.getHeight() - iconIdle.getHeight() - 20, Graphics.TOP | Graphics.LEFT);

            // Hint button
            if (GameState.getValue(9) == 4 || GameState.getValue(9) == 3) {
                g.drawImage(hintIcon, gameCanvas.getWidth() >> 4, gameCanvas.getHeight() - hintIcon.getHeight() - 20,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Before play starts, any key only sets tapped, which ends the splash or loading wait on the
     * next update.
     */
    public final void keyPressed(int keyCode, int gameAction) {
        if (screenState == 3) {
            gameLogic.keyPressed(keyCode, gameAction);
        } else {
            tapped = true;
        }
    }

    /**
     * Key releases arrive here and go on to gameLogic, only during play.
     */
    public final void keyReleased(int keyCode, int gameAction) {
        if (screenState == 3) {
            gameLogic.keyReleased(keyCode, gameAction);
        }
    }

    /**
     * Only the back command is handled; it queues the menu return and suppresses the menu music
     * for that return.
     */
    public final void onCommand(Command cmd) {
        if (cmd == backCommand) {
            transition = 2; // Return to menu
            playMenuMusic = false;
        }
    }

    /**
     * The hint zone is tested first, even while a dialog is open. Next, an open dialog takes up or
     * down by screen half. Otherwise the pad is split into a 3x3 grid: corners send number keys 1,
     * 3, 7 and 9 with no action, and the edges and centre send game actions.
     */
    public final void handleTouchPress(int x, int y) {
        // hit-test for hint icon
        if (x >= (gameCanvas.getWidth() >> 4)
                && x <= (gameCanvas.getWidth() >> 4) + hintIcon.getWidth()
                && y >= gameCanvas.getHeight() - (hintIcon.getHeight() + 20)
                && y <= gameCanvas.getHeight() - 20 && (GameState.getValue(9) == 4 || GameState.getValue(9) == 3)) {
            // A hint press is recorded like a pad press but leaves padReleased unchanged.
            gameLogic.keyPressed(Canvas.KEY_NUM0, 0);
            padKey = Canvas.KEY_NUM0;
            padAction = 0;
            return;
        }
        // The upper half sends UP (1), the lower DOWN (6), key code -666; padKey and padAction stay
        // unchanged.
        if (MenuRenderer.dialogActive) {

            if (y < gameCanvas.getHeight() >> 1) {
                // Upper half
                gameLogic.keyPressed(-666, Canvas.UP);
            } else {
                // Lower half
                gameLogic.keyPressed(-666, Canvas.DOWN);

            }
        } else {
            if (!padReleased) {
                // A touch is already in progress
                return;
            }
            padReleased = false;
            // Any press that gets this far clears padReleased, including one outside the pad,
            // which then sends nothing.
            int iconHeight = iconIdle.getHeight();
            int iconWidth = iconIdle.getWidth();
            int iconX = (gameCanvas.getWidth() >> 1) - (iconWidth >> 1);
            int iconY = gameCanvas.getHeight() - iconIdle.getHeight() - 20;
            // Both edges are inclusive, so x equal to iconX + iconWidth falls in the right column.
            if (y >= iconY && x >= iconX && x <= iconX + iconWidth && y <= iconY + iconHeight) {
                // The grid lines divide before multiplying. With a 90 px wide pad at iconX 75, the
                // columns split at 105 and 135, so a tap at x 110 is in the middle column. With a
                // height of 100, the rows split 33 and 66 px down.
                if (x < iconX + iconWidth / 3) {
                    //check for up/down
                    if (y < iconY + iconHeight / 3) {
                        //TOP LEFT
                        gameLogic.keyPressed(Canvas.KEY_NUM1, 0);
                        padKey = Canvas.KEY_NUM1;
                        padAction = 0;
                        return;
                    } else if (y < iconY + iconHeight / 3 * 2) {
                        //MID LEFT
                        gameLogic.keyPressed(0,
                                Canvas.LEFT);
                        padKey = 0;
                        padAction = Canvas.LEFT;
                        return;
                    } else {
                        //LOW LEFT
                        gameLogic.keyPressed(Canvas.KEY_NUM7, 0);
                        padKey = Canvas.KEY_NUM7;
                        padAction = 0;
                        return;
                    }
                } else if (x < iconX + iconWidth / 3 * 2) {
                    if (y < iconY + iconHeight / 3) {
                        //TOP CENTER
                        gameLogic.keyPressed(0,
                                Canvas.UP);
                        padKey = 0;
                        padAction = Canvas.UP;
                        return;
                    } else if (y < iconY + iconHeight / 3 * 2) {
                        //MID CENTER
                        gameLogic.keyPressed(0,
                                Canvas.FIRE);
                        padKey = 0;
                        padAction = Canvas.FIRE;
                        return;
                    } else {
                        //LOW CENTER
                        gameLogic.keyPressed(0,
                                Canvas.DOWN);
                        padKey = 0;
                        padAction = Canvas.DOWN;
                        return;
                    }
                } else {
                    //check for up/down
                    if (y < iconY + iconHeight / 3) {
                        //TOP RIGHT
                        gameLogic.keyPressed(Canvas.KEY_NUM3, 0);
                        padKey = Canvas.KEY_NUM3;
                        padAction = 0;
                        return;
                    } else if (y < iconY + iconHeight / 3 * 2) {
                        //MID RIGHT
                        gameLogic.keyPressed(0,
                                Canvas.RIGHT);
                        padKey = 0;
                        padAction = Canvas.RIGHT;
                        return;
                    } else {
                        //LOW RIGHT
                        gameLogic.keyPressed(Canvas.KEY_NUM9, 0);
                        padKey = Canvas.KEY_NUM9;
                        padAction = 0;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sends the recorded key as released whatever the release position, then releases all keys.
     * -777 matches no case in paintGame, so the idle pad is drawn.
     */
    public final void handleTouchRelease(int x, int y) {
        padReleased = true;
        gameLogic.keyReleased(padKey, padAction);
        gameLogic.releaseKeys();
        padKey = -777;
        padAction = -777;
    }

    public final void handleTouchDrag(int direction, int x, int y) {
    }

    public final int[][] getLevelData() {

        // Returns the static array itself, so a change made by any caller is seen by all.
        return levels;
    }

    /**
     * run calls this before advanceFrame only when the current screen is not this one. So
     * gameLogic.tick runs while the menu or game screen is shown, and update runs only during
     * play.
     */
    protected final void prepareFrame(int dt, int elapsed) {
        MenuRenderer.scroll(0);

        gameLogic.tick(dt);
    }

    protected final void paintOverlay(Graphics g) {
        // paint calls this under any current screen other than this one, before that screen paints
        // itself.
        if (GameState.overlayVisible) {
            // Fill the background and draw the overlay image
            g.setColor(7257558);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(screenBg, 0, screenHeight,
                    Graphics.BOTTOM | Graphics.LEFT);
            gameLogic.paintOverlay(g);
        }
    }

    /**
     * One row with one entry, returned as it stands by getLevelData.
     */
    private static final int[][] levels = {
        {131},
    };
}
