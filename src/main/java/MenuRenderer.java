import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one list and dialog widget: at most one list or dialog is open, in the rectangle it was
 * opened with. The highlighted row of a list is GameState.selectedIndex.
 */
public final class MenuRenderer {

    /**
     * Height of a list row.
     */
    static final int ROW_HEIGHT = 24;
    private static final int ARROW = 12;
    private static final int MARGIN = 4;

    /**
     * True while a dialog is open.
     */
    public static boolean dialogActive;
    /**
     * The arguments of the last openList or openDialog, and the text of the last setText.
     */
    public static Image lastImage;
    public static String lastTitle;
    public static int lastStyle;
    public static int lastX;
    public static int lastY;
    public static int lastWidth;
    public static int lastHeight;
    public static String lastText;

    private static Font font;
    private static boolean listActive;
    private static String[] items;
    private static int[] itemFlags;
    private static String[] lines;
    /**
     * First row of the list, or first line of the dialog, in view.
     */
    private static int top;

    public static void init(Canvas context) {
        // The font sets line height and wrap width, so init must run before setText, paint, or
        // scrolling a dialog.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static void openList(int count, Image image, String title, int style, int x, int y, int w, int h, Object last) {
        keep(image, title, style, x, y, w, h);
        // Rows that are never set stay null, and paint draws every visible row.
        items = new String[count];
        itemFlags = new int[count];
        listActive = true;
        dialogActive = false;
    }

    /**
     * Flags 1 draw the row as locked.
     */
    public static void setItem(int index, Image image, String text, int flags) {
        items[index] = text;
        itemFlags[index] = flags;
    }

    public static void openDialog(Image image, String title, int style, int x, int y, int w, int h, Object last) {
        keep(image, title, style, x, y, w, h);
        // The dialog shows no text until setText is called.
        lines = new String[0];
        dialogActive = true;
        listActive = false;
    }

    public static void restoreDialog(Image image, String title, int style, int x, int y, int w, int h) {
        openDialog(image, title, style, x, y, w, h, null);
    }

    /**
     * Sets the dialog's text, wrapped to its width, from its first line.
     */
    public static void setText(String text) {
        lastText = text;
        Vector wrapped = new Vector();
        String line = "";
        int start = 0;
        // Words are split on single spaces only, so a doubled space adds an empty word. A word
        // wider than the box stays whole on its own line.
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(start, end);
            // The limit is the box width minus a 4-pixel margin on each side, so a 200-pixel-wide
            // dialog wraps at 192.
            if (line.length() > 0 && font.stringWidth(line + " " + word) > lastWidth - 2 * MARGIN) {
                wrapped.addElement(line);
                line = word;
            } else {
                line = line.length() > 0 ? line + " " + word : word;
            }
            // Adding 1 skips the space. At the last word this passes the length and ends the loop.
            start = end + 1;
        }
        if (line.length() > 0) {
            wrapped.addElement(line);
        }
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        top = 0;
    }

    /**
     * After a step of n in a list, brings the highlighted row into view; in a dialog, moves the
     * text n lines. Returns whether the view moved.
     */
    public static boolean scroll(int n) {
        int old = top;
        if (dialogActive) {
            // top is clamped to 0..lines.length - shown(). For example, 20 lines with 6 shown
            // gives 0 to 14. Text shorter than the box stays at 0.
            top = Math.max(0, Math.min(top + n, lines.length - shown()));
        } else if (listActive) {
            // In a list, n is not used. The caller moves selectedIndex first, and top then moves
            // the least needed to keep that row in view.
            if (GameState.selectedIndex < top) {
                top = GameState.selectedIndex;
            } else if (GameState.selectedIndex >= top + shown()) {
                top = GameState.selectedIndex - shown() + 1;
            }
        }
        // For a dialog, false at the end of the text is what lets DOWN close it in GameLogic.
        return top != old;
    }

    /**
     * The row under the point; -3 on the upward arrow, -2 on the downward one, -4 elsewhere
     * inside and -1 outside or with nothing open.
     */
    public static int hitTest(int x, int y) {
        if (!listActive && !dialogActive || x < lastX || y < lastY || x >= lastX + lastWidth
                || y >= lastY + lastHeight) {
            return -1;
        }
        if (listActive) {
            // The 12-pixel arrow bands, at the top and bottom, exist only when the rows do not all
            // fit.
            boolean arrows = items.length > shown();
            if (arrows && y < lastY + ARROW) {
                return -3;
            }
            if (arrows && y >= lastY + lastHeight - ARROW) {
                return -2;
            }
            // Example: a box at y 50 with arrows and a tap at y 100 gives (100 - 50 - 12) / 24 =
            // 1, which is item top + 1.
            int row = (y - lastY - (arrows ? ARROW : 0)) / ROW_HEIGHT;
            if (row < shown() && top + row < items.length) {
                return top + row;
            }
        }
        // A dialog, or list space below the last row, gives -4.
        return -4;
    }

    public static void close() {
        listActive = false;
        dialogActive = false;
    }

    public static void paint(Graphics g) {
        if (!listActive && !dialogActive) {
            return;
        }
        // Drawing is clipped to the box, and this clip is still set after return.
        g.setClip(lastX, lastY, lastWidth, lastHeight);
        g.setFont(font);
        if (dialogActive) {
            if (lastImage != null) {
                // The image is drawn at its own size from the top-left corner; with no image, a
                // plain fill is used instead.
                g.drawImage(lastImage, lastX, lastY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0x203060);
                g.fillRect(lastX, lastY, lastWidth, lastHeight);
            }
            g.setColor(0xFFFFFF);
            for (int i = 0; i < shown() && top + i < lines.length; i++) {
                g.drawString(lines[top + i], lastX + MARGIN, lastY + MARGIN + i * font.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        boolean arrows = items.length > shown();
        int rowsY = lastY + (arrows ? ARROW : 0);
        g.setColor(0x203060);
        g.fillRect(lastX, lastY, lastWidth, lastHeight);
        for (int i = 0; i < shown() && top + i < items.length; i++) {
            int row = top + i;
            if (row == GameState.selectedIndex) {
                g.setColor(0xF0A000);
                g.fillRect(lastX, rowsY + i * ROW_HEIGHT, lastWidth, ROW_HEIGHT);
            }
            // Any flag other than 1 draws the row as normal.
            g.setColor(itemFlags[row] == 1 ? 0x808080 : 0xFFFFFF);
            // - binds before >>, so with a 16-pixel font the text starts (24 - 16) / 2 = 4 pixels
            // down.
            g.drawString(items[row], lastX + (lastWidth >> 1), rowsY + i * ROW_HEIGHT + (ROW_HEIGHT - font.getHeight() >> 1),
                    Graphics.TOP | Graphics.HCENTER);
        }
        if (arrows) {
            int cx = lastX + (lastWidth >> 1);
            int bottom = lastY + lastHeight;
            g.setColor(0xFFFFFF);
            // Each triangle is 12 pixels wide and sits 2 pixels inside its 12-pixel band.
            g.fillTriangle(cx, lastY + 2, cx - 6, lastY + ARROW - 2, cx + 6, lastY + ARROW - 2);
            g.fillTriangle(cx, bottom - 2, cx - 6, bottom - ARROW + 2, cx + 6, bottom - ARROW + 2);
        }
    }

    private static void keep(Image image, String title, int style, int x, int y, int w, int h) {
        lastImage = image;
        lastTitle = title;
        lastStyle = style;
        lastX = x;
        lastY = y;
        lastWidth = w;
        lastHeight = h;
        // Opening a list or dialog always scrolls back to the top.
        top = 0;
    }

    /**
     * Rows of the list, or lines of the dialog, that fit at once.
     */
    private static int shown() {
        if (dialogActive) {
            // Example: a height of 200 with a 16-pixel font shows (200 - 8) / 16 = 12 lines.
            return (lastHeight - 2 * MARGIN) / font.getHeight();
        }
        // If every row fits, there are no arrows. Otherwise both bands are taken first: a height
        // of 120 shows (120 - 24) / 24 = 4 rows.
        if (items.length * ROW_HEIGHT <= lastHeight) {
            return items.length;
        }
        return (lastHeight - 2 * ARROW) / ROW_HEIGHT;
    }
}
