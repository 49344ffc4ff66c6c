import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The arena game: the player walks over the floor of the collision mesh, held keys moving it,
 * until it reaches a face of the goal value.
 */
public class GameLogic {

    /**
     * Face value of the goal area.
     */
    private static final int GOAL = 1;
    /**
     * Arena units per ms of a held key.
     */
    private static final float SPEED = 0.02f;
    /**
     * Size in pixels, and in arena units, of one sample of the view.
     */
    private static final int CELL = 8;

    public boolean finished;
    private CollisionMesh mesh;
    private final Vector3 position = new Vector3();
    private final Vector3 probe = new Vector3();
    private final Vector3 normal = new Vector3();
    private boolean played;
    private int moveX;
    private int moveY;
    private int time;

    /**
     * The first step loads the mesh; returns 1 while steps remain, 0 at the tenth.
     */
    public int loadStep(int step) {
        if (step == 0) {
            mesh = new CollisionMesh();
            mesh.load();
        }
        // Steps 0 to 8 return 1 and step 9 or later returns 0, so there are ten steps in all.
        return step < 9 ? 1 : 0;
    }

    /**
     * Starts a new round at the origin when the last one finished or none was played; no key is
     * held at the start.
     */
    public void start() {
        releaseKeys();
        // played is set only here, so the first start always begins at the origin. After that, an
        // unfinished round keeps its position.
        if (finished || !played) {
            position.set(0, 0, 0);
            finished = false;
            played = true;
        }
        GameState.setValue(9, 3);
    }

    /**
     * With the hint open, UP and DOWN scroll it and DOWN at its end or FIRE closes it; otherwise
     * key 0 opens it and the arrows and keys 1, 3, 7 and 9 set the direction held.
     */
    public void keyPressed(int keyCode, int gameAction) {
        if (MenuRenderer.dialogActive) {
            if (gameAction == Canvas.UP) {
                MenuRenderer.scroll(-1);
            } else if (gameAction == Canvas.DOWN && !MenuRenderer.scroll(1) || gameAction == Canvas.FIRE) {
                MenuRenderer.close();
            }
        } else if (keyCode == Canvas.KEY_NUM0) {
            MenuRenderer.openDialog(null, "", 1, 8, 8, GameMIDlet.screenWidth - 16, GameMIDlet.screenHeight - 40, null);
            MenuRenderer.setText(Resources.getString(82));
        } else {
            // Keys 1 and 7 go left and 3 and 9 go right; 1 and 3 go up and 7 and 9 go down, which
            // gives diagonals. Any other key clears the direction.
            moveX = keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM7 || gameAction == Canvas.LEFT ? -1
                    : keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM9 || gameAction == Canvas.RIGHT ? 1 : 0;
            moveY = keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3 || gameAction == Canvas.UP ? -1
                    : keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM9 || gameAction == Canvas.DOWN ? 1 : 0;
        }
    }

    public void keyReleased(int keyCode, int gameAction) {
        // Releasing any key stops movement, even if it is not the key being held.
        releaseKeys();
    }

    public void releaseKeys() {
        moveX = 0;
        moveY = 0;
    }

    /**
     * Moves the player where the mesh has floor; the goal finishes the round. A frame counts at
     * least 1 ms, as the averaged dt of frames faster than that is 0.
     */
    public void update(int dt) {
        if (moveX == 0 && moveY == 0) {
            return;
        }
        // At a SPEED of 0.02, a 50 ms frame moves 1 arena unit on each held axis.
        dt = Math.max(dt, 1);
        probe.set(position.x + moveX * SPEED * dt, position.y + moveY * SPEED * dt, 0);
        // The target is tested before the player moves. Where it has no face (-1), the player
        // stays put and cannot leave the floor. The new position takes the probe as it stands
        // after getGroundAt.
        int value = mesh.getGroundAt(findFace(probe), probe, normal);
        if (value != -1) {
            position.set(probe.x, probe.y, probe.z);
            // This is recomputed on every accepted move, so stepping off the goal clears finished.
            finished = value == GOAL;
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        drawView(g, true);
        drawMark(g);
        MenuRenderer.paint(g);
    }

    public void tick(int dt) {
        time += dt;
    }

    /**
     * The view over the menu backdrop, which shows where there is no floor; the mark blinks.
     */
    public void paintOverlay(Graphics g) {
        drawView(g, false);
        // / binds before &, so the mark is shown from 0 to 399 ms, hidden from 400 to 799 ms, and
        // so on.
        if ((time / 400 & 1) == 0) {
            drawMark(g);
        }
    }

    public void saveState() {
        try {
            // Three floats, then a boolean. restoreState reads them in the same order.
            DataOutputStream os = GameState.openOutput("Round");
            os.writeFloat(position.x);
            os.writeFloat(position.y);
            os.writeFloat(position.z);
            os.writeBoolean(finished);
            GameState.closeStore();
        } catch (Exception e) {
        }
    }

    public void restoreState() {
        try {
            DataInputStream is = GameState.openInput("Round");
            // With no saved round, position and finished keep their current values.
            if (is != null) {
                position.set(is.readFloat(), is.readFloat(), is.readFloat());
                finished = is.readBoolean();
            }
            // This releases the store that openInput opened, even when there was no record.
            GameState.closeStore();
        } catch (Exception e) {
        }
    }

    /**
     * The face under p, or -1 where there is none or the search fails.
     */
    private int findFace(Vector3 p) {
        try {
            return mesh.findFace(p);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Samples the mesh around the player, one pixel an arena unit: floor shaded by its height,
     * the goal, and no floor in black where gaps is set.
     */
    private void drawView(Graphics g, boolean gaps) {
        for (int y = 0; y < GameMIDlet.screenHeight; y += CELL) {
            for (int x = 0; x < GameMIDlet.screenWidth; x += CELL) {
                // Cell (x, y) samples the arena at the player plus (x - width/2, y - height/2), so
                // the player sits at the screen centre. On a 240-pixel-wide screen, cell x 0
                // samples 120 units to the left.
                probe.set(position.x + x - (GameMIDlet.screenWidth >> 1), position.y + y - (GameMIDlet.screenHeight >> 1), 0);
                int value = mesh.getGroundAt(findFace(probe), probe, normal);
                if (value == GOAL) {
                    g.setColor(0xF0C000);
                } else if (value != -1) {
                    // Each unit of height adds 4 to the green byte, and the cast truncates toward
                    // zero. For example, z 10 gives 0x206020 + 0x2800 = 0x208820. From z 40 up,
                    // the sum carries into red.
                    g.setColor(0x206020 + ((int) probe.z * 4 << 8));
                } else if (gaps) {
                    g.setColor(0x000000);
                } else {
                    // Without gaps, cells with no floor are left unpainted so the backdrop shows
                    // through.
                    continue;
                }
                g.fillRect(x, y, CELL, CELL);
            }
        }
    }

    private void drawMark(Graphics g) {
        g.setColor(0xFF2020);
        // This is a 10-pixel disc at the screen centre, where drawView places the player.
        g.fillArc((GameMIDlet.screenWidth >> 1) - 5, (GameMIDlet.screenHeight >> 1) - 5, 10, 10, 0, 360);
    }
}
