/*
 * Runs the MIDlet life cycle and a single game thread. On each pass the thread measures a smoothed
 * frame time, then drives either the start-up menu sequence or the screen chosen from
 * GameState.getScreen. The constructor builds the canvas, audio, vibrator and screens and reads
 * the settings record; the first startApp loads progress and starts the thread, and later calls
 * resume. While menuActive is set, updateMenu steps menuState through image loading, a pack list,
 * a sound prompt and the subclass loading sequence, then switches to screen 0. Canvas input and
 * paint calls go to the current screen, or to the menu handlers when there is none. On quit the
 * thread saves settings values 0 and 2, then unloads resources.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDP entry point. Runs the game thread, the start-up menus and
 * dispatches input and painting to the current screen.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable, Screen {

    protected MainCanvas gameCanvas;
    protected AudioPlayer audioPlayer;
    protected Vibrator vibrator;
    protected MenuScreen menuScreen;
    protected GameScreen gameScreen;
    /**
     * Set by run from selectScreen. While it is null, input and paint go to the menu handlers.
     */
    private Screen currentScreen;
    /**
     * Set by destroyApp or by screen 4; it ends the run loop, and settings are saved after the
     * loop.
     */
    private boolean quitRequested;
    private boolean started;
    /**
     * When set, run skips notifyDestroyed, because destroyApp is already ending the MIDlet.
     */
    private boolean destroyRequested;
    /**
     * While set, run only yields; pauseApp sets it and resumeGame clears it.
     */
    private boolean paused;
    private boolean resourcesUnloaded;
    private boolean repaintAll;
    /**
     * False when no settings record existed; menu state 1 then shows the pack list instead of
     * moving straight to the sound prompt.
     */
    private boolean hasSettings = true;
    private boolean menuActive;
    /**
     * -1 loads images, 1 is the pack list, 2 is the sound prompt, 3 runs the loading sequence; it
     * returns to -1 when loading ends.
     */
    public int menuState = -1;
    /**
     * pendingCommand holds the command chosen in a menu until the next updateMenu; it is compared
     * by identity with leftCommand and rightCommand.
     */
    private Command pendingCommand, leftCommand, rightCommand;
    /**
     * optionsBuilt and labelsBuilt stop the sound prompt and the pack list from being rebuilt on
     * later frames.
     */
    private boolean optionsBuilt;
    private int labelCount;
    String[] menuLabels;
    private boolean labelsBuilt;
    private Thread gameThread;

    // Frame time averaged over 8 samples
    /**
     * Ms since resetFrameTimer, unclamped; the time run hands to the screens.
     */
    private int elapsedTime = -1;
    private long lastTime = -1;
    private int sampleIndex = -1;
    /**
     * A ring of the last eight clamped deltas. sampleSum always holds their total, so each frame
     * updates the mean with one subtraction and one addition.
     */
    private int[] samples;
    private int sampleSum = -1;

    /**
     * Read from the canvas once, in the constructor.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set in the constructor; getInstance returns null before that runs.
     */
    private static GameMIDlet instance;

    public static final GameMIDlet getInstance() {
        return instance;
    }

    /**
     * A Throwable at any step ends construction quietly, and the fields after that step stay
     * unset.
     */
    public GameMIDlet() {
        instance = this;
        try {
            // samples must exist before resetFrameTimer fills it.
            samples = new int[8];
            resetFrameTimer();
            gameCanvas = ComponentFactory.createCanvas();
            screenWidth = gameCanvas.getWidth();
            screenHeight = gameCanvas.getHeight();
            audioPlayer = ComponentFactory.createAudioPlayer();
            // Audio stays disabled until the sound prompt or updateSound enables it.
            audioPlayer.setEnabled(false);
            vibrator = ComponentFactory.createVibrator();
            menuScreen = new MenuScreen(gameCanvas);
            DataInputStream settings;
            // The record holds two ints, values 0 and 2, in the order run writes them on quit. A
            // short record leaves the value not yet read unchanged, and close still runs.
            if ((settings = GameState.openInput("settings")) != null) {
                try {
                    GameState.setValue(0, settings.readInt());
                    GameState.setValue(2, settings.readInt());
                } catch (Exception e) {
                }
                settings.close();
            } else {
                hasSettings = false;
            }
            GameState.closeStore();

            Resources.load();
            // When there is a single pack, value 2 is set to 1 whatever the settings record held.
            if (Resources.getPackNames().length == 1) {
                GameState.setValue(2, 1);
            }

            MenuRenderer.init(menuScreen.getContext());
            GameState.setValue(4, 1);
            gameScreen = ComponentFactory.createGameScreen();

            // Gives the game screen references to this MIDlet, the menu screen and the canvas.
            gameScreen.attach(this, menuScreen, gameCanvas);

            GameState.setValue(6, 1);

        } catch (Throwable t) {
        }
    }

    /**
     * Called on quit; resourcesUnloaded keeps Resources.unload to one call.
     */
    private void unloadResources() {
        if (!resourcesUnloaded) {
            Resources.unload();

            resourcesUnloaded = true;
        }
    }

    /**
     * MIDP calls startApp again after each pause. started sends those calls to resumeGame, so
     * loadProgress and the thread start only once.
     */
    protected final void startApp() {
        try {
            if (started) {
                resumeGame();
            } else {
                menuActive = true;
                loadProgress();

                gameCanvas.midlet = this;
                gameCanvas.setActive(true);
                gameThread = new Thread(this);
                gameThread.start();
                started = true;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Setting paused stops run from updating or painting until resumeGame clears it; the thread
     * keeps looping and yielding meanwhile.
     */
    protected final void pauseApp() {
        try {
            audioPlayer.stop();

            paused = true;

            onPause();
        } catch (Throwable t) {
        }
    }

    protected final void resumeGame() {
        try {
            // menuState is -1 both before the menus load and after they finish; in that state the
            // save flag is reset.
            if (menuState == -1) {
                resetTitleState();
            }
            // The overlay is made visible on every resume.
            GameState.overlayVisible = true;
            // Resets the time reference so the first delta after a pause excludes it; elapsedTime
            // carries on.
            lastTime = System.currentTimeMillis();

            paused = false;

            if (menuState != -1) {
                MenuRenderer.scroll(0);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Joins the game thread so that settings are written and resources unloaded before this
     * returns. destroyRequested stops run from calling notifyDestroyed.
     */
    protected final void destroyApp(boolean unconditional) {
        try {
            destroyRequested = true;
            quitRequested = true;
            if (gameThread != null) {
                gameThread.join();
                gameThread = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * On each pass run updates the current screen, then selects again in case the update changed
     * GameState's screen. On a change, startGame is called on the new screen and the frame timer
     * is reset before that screen advances. On unchanged menu-screen frames, sound settings are
     * refreshed.
     */
    public final void run() {
        try {
            while (!quitRequested) {
                if (!paused) {
                    int dt = measureFrameTime();
                    // selectScreen returns null while menuActive is set, which sends the pass to
                    // updateMenu.
                    Screen screen = currentScreen = selectScreen();
                    if (screen != null) {
                        screen.updateScreen();
                        Screen newScreen = selectScreen();
                        if (screen != newScreen) {
                            if (newScreen != null) {
                                newScreen.startGame();
                                resetFrameTimer();
                            }
                            screen = newScreen;
                            currentScreen = screen;
                        } else if (screen == menuScreen) {
                            updateSound();
                        }
                        // Checked again because updateScreen or startGame may have requested a
                        // quit, or a pause may have arrived meanwhile.
                        if (!quitRequested && !paused) {
                            if (screen != this) {
                                prepareFrame(dt, elapsedTime);
                            }
                            screen.advanceFrame(dt, elapsedTime);
                            requestRepaint();
                        }
                    } else if (menuActive) {
                        // A repaint happens only when updateMenu reports a change, so the pass
                        // that ends loading draws nothing.
                        boolean changed = updateMenu(dt, elapsedTime);
                        if (!quitRequested && !paused && changed) {
                            requestRepaint();
                        }
                    }
                }
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            }
            if (quitRequested) {
                audioPlayer.stop();

                try {
                    // Writes values 0 and 2 in the same order that the constructor reads them.
                    DataOutputStream settings = GameState.openOutput("settings");
                    settings.writeInt(GameState.getValue(0));
                    settings.writeInt(GameState.getValue(2));
                    settings.close();
                } catch (Exception e) {
                }
                GameState.closeStore();

                unloadResources();

                if (!destroyRequested) {
                    notifyDestroyed();
                }
            }
        } catch (Throwable t) {
        }
    }

    public boolean repainting;

    /**
     * paint draws only while repainting is true; serviceRepaints blocks until paint returns.
     */
    public final void requestRepaint() {
        repainting = true;
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
        repainting = false;
    }

    public final void paint(Graphics g) {
        if (!repainting) {
            return;
        }
        if (currentScreen != null) {
            // The overlay goes under every current screen except this MIDlet itself, and
            // repaintAll is passed on as the force flag.
            if (currentScreen != this && GameState.overlayVisible) {

                paintOverlay(g);
            }
            currentScreen.paintGame(g, repaintAll);
        } else if (menuActive) {
            paintMenu(g);
        }
    }

    public final void handleKeyAction(int keyCode) {
        int action = 0;
        try {
            // getGameAction throws for key codes with no mapping, and action then stays 0.
            action = gameCanvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (currentScreen != null) {
            currentScreen.keyPressed(keyCode, action);
        } else if (menuActive) {
            handleSoftKey(keyCode, action);
        }
    }

    public final void handleKeyRepeat(int keyCode) {
        if (currentScreen != null) {
            gameCanvas.getGameAction(keyCode);
        }
    }

    public final void handleKeyRelease(int keyCode) {
        if (currentScreen != null) {
            // Releases that arrive while the menus are running are dropped.
            currentScreen.keyReleased(keyCode, gameCanvas.getGameAction(keyCode));
        }
    }

    public final void handleCommand(Command cmd) {
        if (currentScreen != null) {
            currentScreen.onCommand(cmd);
        } else if (menuActive) {
            // In the menus, a command waits in pendingCommand until updateMenu handles it.
            pendingCommand = cmd;
            // In menu state 3 the command is also handled at once: it goes to onCommand and, as a
            // FIRE press, through handleSoftKey to keyPressed.
            if (menuState == 3) {
                onCommand(pendingCommand);
                handleSoftKey(Canvas.KEY_NUM5, Canvas.FIRE);
            }
        }
    }

    public final void handlePointerPress(int x, int y) {
        if (currentScreen != null) {
            currentScreen.handleTouchPress(x, y);
        } else if (menuActive) {
            if (menuState == 1 || menuState == 2) {
                int touchAction;
                // In the pack list and sound prompt, -2 acts as key 8 (next entry) and -3 as key 2
                // (previous entry). -4 and -1 do nothing, and any other value selects that entry
                // and fires it. In other states any touch is a FIRE press on key 5.
                if ((touchAction = MenuRenderer.hitTest(x, y)) == -2) {
                    handleSoftKey(Canvas.KEY_NUM8, gameCanvas.getGameAction(Canvas.KEY_NUM8));
                } else if (touchAction == -3) {
                    handleSoftKey(Canvas.KEY_NUM2, gameCanvas.getGameAction(Canvas.KEY_NUM2));

                } else if (touchAction == -4) {
                } else if (touchAction != -1) {
                    GameState.selectedIndex = touchAction;
                    handleSoftKey(Canvas.KEY_NUM5, gameCanvas.getGameAction(Canvas.KEY_NUM5));
                }
            } else {
                handleSoftKey(Canvas.KEY_NUM5, gameCanvas.getGameAction(Canvas.KEY_NUM5));
            }
        }
    }

    public final void handlePointerRelease(int x, int y) {
        if (currentScreen != null) {
            currentScreen.handleTouchRelease(x, y);
        }
    }

    public final void handleMotion(int direction, int x, int y) {
        if (currentScreen != null) {
            currentScreen.handleTouchDrag(direction, x, y);
        }
    }

    protected abstract void loadProgress();

    protected abstract void resetTitleState();

    protected abstract void onPause();

    private void loadImages() {
        loadGameImages();
    }

    protected abstract void loadGameImages();

    private void releaseImages() {
        releaseGameImages();
    }

    protected abstract void releaseGameImages();

    /**
     * Only state 1 moves through the list and state 3 forwards to keyPressed. Other states ignore
     * keys, so the sound prompt accepts answers only as commands.
     */
    private void handleSoftKey(int keyCode, int gameAction) {
        switch (menuState) {
            case -1:
                return;
            case 0:
                return;

            case 1:// selection list
                // Each move replaces the left soft command with one labelled for the new entry, so
                // the label follows the selection. At either end of the list the key does nothing.
                if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                    // next entry
                    if (GameState.selectedIndex < labelCount - 1) {
                        GameState.selectedIndex++;
                        MenuRenderer.scroll(1);
                        gameCanvas.removeSoftCommand(leftCommand);
                        leftCommand = new Command(
                                menuLabels[GameState.selectedIndex], Command.OK, 1);
                        gameCanvas.setSoftCommand(leftCommand, null);
                    }
                } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                    // previous entry
                    if (GameState.selectedIndex > 0) {
                        GameState.selectedIndex--;
                        MenuRenderer.scroll(-1);
                        gameCanvas.removeSoftCommand(leftCommand);
                        leftCommand = new Command(
                                menuLabels[GameState.selectedIndex], Command.OK, 1);
                        gameCanvas.setSoftCommand(leftCommand, null);
                    }
                } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                    // FIRE counts as choosing the left command, which updateMenu's state 1 branch
                    // then consumes.
                    pendingCommand = leftCommand;
                }
                return;

            case 2:
                return;
            case 3:
                keyPressed(keyCode, gameAction);
                break;
        }
    }

    /**
     * Returns whether the frame needs a repaint; it is false only on the pass where loading ends.
     */
    private boolean updateMenu(int dt, int time) {
        boolean changed = true;

        MenuRenderer.scroll(0);

        switch (menuState) {

            case -1:
                // Started
                // Load images and move to menu
                loadImages();
                menuState = 1;
                // The recursion runs state 1 in the same pass, so images load and the first menu
                // is built together.
                changed = updateMenu(dt, time);
                break;

            case 1:
                // selection list, skipped when settings were saved before
                if (hasSettings) {
                    menuState = 2;
                } else {
                    if (!labelsBuilt) {
                        String[] packNames = Resources.getPackNames();
                        labelCount = packNames.length;
                        menuLabels = new String[labelCount];
                        // selectPack switches packs so that getString(69) reads each pack's own
                        // label. The last pack stays selected until a choice is confirmed.
                        for (int i = 0; i < labelCount; i++) {
                            Resources.selectPack(i);
                            menuLabels[i] = Resources.getString(69); // label of the selected entry
                        }

                        MenuRenderer.openList(packNames.length, null, "", 1, 0, 0, screenWidth, screenHeight, null);
                        for (int i = 0; i < packNames.length; i++) {
                            MenuRenderer.setItem(i, null, packNames[i], 0);
                        }
                        GameState.selectedIndex = Resources.getPackIndex();
                        if (GameState.selectedIndex == -1) {
                            GameState.selectedIndex = 0;
                        }
                        leftCommand = new Command(menuLabels[GameState.selectedIndex], Command.OK, 1);
                        gameCanvas.setSoftCommand(leftCommand, null);
                        MenuRenderer.scroll(0);
                        labelsBuilt = true;
                    } else if (pendingCommand != null) {
                        // Any other pending command is discarded, and the list stays open.
                        if (pendingCommand == leftCommand) {
                            MenuRenderer.close();
                            gameCanvas.removeSoftCommand(leftCommand);
                            leftCommand = null;
                            Resources.selectPack(GameState.selectedIndex);
                            // Value 2 records the chosen pack index, and run writes it to settings
                            // on quit.
                            GameState.setValue(2, GameState.selectedIndex);
                            menuState = 2;
                        }
                        pendingCommand = null;
                    }
                }
                break;

            case 2:
                // sound on/off prompt
                if (!optionsBuilt) {
                    leftCommand = new Command(Resources.getString(73), Command.OK, 1);
                    rightCommand = new Command(Resources.getString(74), Command.CANCEL, 1);
                    gameCanvas.setSoftCommand(leftCommand, null);
                    gameCanvas.setSoftCommand(rightCommand, null);
                    MenuRenderer.openDialog(Resources.getImage(0), "", 1, 0, 0, screenWidth, screenHeight, null);
                    MenuRenderer.setText(Resources.getString(75));
                    optionsBuilt = true;
                } else if (pendingCommand != null) {
                    // A pending command that matches neither still closes the prompt and moves to
                    // state 3, leaving value 3 unchanged.
                    if (pendingCommand == leftCommand) {
                        GameState.setValue(3, 0);
                        if (audioPlayer != null) {
                            audioPlayer.setEnabled(true);
                        }
                    } else if (pendingCommand == rightCommand) {
                        GameState.setValue(3, 1);
                        if (audioPlayer != null) {
                            audioPlayer.setEnabled(false);
                        }
                    }
                    MenuRenderer.close();
                    gameCanvas.removeSoftCommand(leftCommand);
                    gameCanvas.removeSoftCommand(rightCommand);
                    leftCommand = null;
                    rightCommand = null;
                    menuState = 3;
                }
                break;

            case 3:
                // Run the loading sequence
                boolean running = updateLoading(dt, time);
                // When it is done, leave the start-up menus
                if (!running) {
                    // releaseImages runs before the switch to screen 0. menuActive false lets
                    // selectScreen return a screen on the next pass.
                    releaseImages();
                    menuState = -1;
                    menuActive = false;
                    changed = false;
                    GameState.setScreen(0);
                }
                break;
        }
        return changed;
    }

    /**
     * States 1 and 2 both draw through MenuRenderer, and state 3 draws the subclass loading
     * screens.
     */
    private void paintMenu(Graphics g) {
        // Draw current menu state
        switch (menuState) {

            case -1:
                // Not started, do nothing
                return;

            case 0:
                return;

            case 1:
                // selection list
                MenuRenderer.paint(g);
                return;

            case 2:
                // sound on/off prompt
                MenuRenderer.paint(g);
                return;

            case 3:

                paintLoading(g);

                break;
        }
    }

    protected final void resetFrameTimer() {
        elapsedTime = 0;
        lastTime = System.currentTimeMillis();
        sampleIndex = 0;
        for (int i = 0; i < samples.length; i++) {
            // All eight samples start at 40 ms, so the mean is 40 until real deltas replace them;
            // sampleSum is set to their total, 0x28 << 3 = 320.
            samples[i] = 0x28;
        }
        sampleSum = 0x28 << 3;
    }

    /**
     * Mean of the last eight deltas, each clamped to 500 ms; elapsedTime gets the unclamped one.
     * One 2000 ms stall after steady 40 ms frames adds (500 - 40) / 8 = 57.
     */
    private int measureFrameTime() {
        long currentTime = System.currentTimeMillis();
        int rawDelta = (int) (currentTime - lastTime);
        elapsedTime += rawDelta;
        lastTime = currentTime;
        if (rawDelta > 0x1f4) {
            rawDelta = 0x1f4;
        }

        sampleSum -= samples[sampleIndex];
        sampleSum += rawDelta;
        samples[sampleIndex] = rawDelta;

        // Masking with 7 wraps the index from 7 back to 0; this works only because the ring
        // length, eight, is a power of two.
        sampleIndex = sampleIndex + 1 & (1 << 3) - 1;

        // Shifting right by 3 divides by eight; for example, a total of 360 gives 45.
        return sampleSum >> 3;
    }

    /**
     * Maps GameState's screen number to a Screen. Values 3, 6 and any unlisted value keep the
     * current screen, which may be null.
     */
    private Screen selectScreen() {

        if (menuActive) {
            return null;
        }
        switch (GameState.getScreen()) {
            case 0:
                return menuScreen;
            case 1:
                return this;
            case 2:
                return gameScreen;

            case 3:
                return currentScreen;
            case 4:
                // Screen 4 requests a quit as a side effect and returns no screen.
                quitRequested = true;
                return null;
            case 6:
                return currentScreen;
            default:
                return currentScreen;
        }
    }

    /**
     * updateMenu state 3 depends on this returning false only on the call where loading is
     * complete.
     */
    protected abstract boolean updateLoading(int dt, int time);

    protected abstract void paintLoading(Graphics g);

    protected abstract void paintOverlay(Graphics g);

    protected abstract void prepareFrame(int dt, int time);

    protected abstract void updateSound();

    public abstract int[][] getLevelData();

    public abstract String formatValue(int contentId, int qualifier, int value);

    /**
     * Also reached from handleSoftKey in menu state 3, before any screen is current.
     */
    public abstract void keyPressed(int keyCode, int gameAction);

    public abstract void onCommand(Command cmd);

}
