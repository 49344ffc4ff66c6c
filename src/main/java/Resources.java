import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The resource packs (one language each, listed in /packs.txt, pack i in /pack<i>.txt as lines of
 * "id text") and the images, /<id>.png.
 */
public final class Resources {

    private static String[] packNames;
    /**
     * The pack that load made current, -1 for none.
     */
    private static int savedPack = -1;
    private static Hashtable strings;

    /**
     * Reads the pack list and makes the saved pack (value 2) current.
     */
    public static void load() {
        packNames = readLines("/packs.txt");
        // An index past the list loads no pack, so getString returns "" and savedPack stays -1.
        if (GameState.getValue(2) < packNames.length) {
            selectPack(GameState.getValue(2));
            // Only load sets savedPack; calling selectPack on its own does not change
            // getPackIndex.
            savedPack = GameState.getValue(2);
        }
    }

    public static String[] getPackNames() {
        return packNames;
    }

    public static int getPackIndex() {
        return savedPack;
    }

    public static void selectPack(int index) {
        String[] lines = readLines("/pack" + index + ".txt");
        strings = new Hashtable();
        for (int i = 0; i < lines.length; i++) {
            int space = lines[i].indexOf(' ');
            // Blank lines and lines with no space after a non-empty id are skipped. An id that is
            // not an integer makes parseInt throw out of selectPack.
            if (space > 0) {
                // When an id repeats, the text from its last line is kept.
                strings.put(new Integer(Integer.parseInt(lines[i].substring(0, space))), lines[i].substring(space + 1));
            }
        }
    }

    /**
     * The string of the current pack, or "" when it has none.
     */
    public static String getString(int id) {
        Object text = strings == null ? null : strings.get(new Integer(id));
        return text == null ? "" : (String) text;
    }

    public static Image getImage(int id) {
        try {
            return Image.createImage("/" + id + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public static void unload() {
        strings = null;
        packNames = null;
        savedPack = -1;
    }

    private static String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            // If the resource is missing, the reader fails and the catch keeps only the lines read
            // so far, which is none.
            InputStreamReader in = new InputStreamReader(Resources.class.getResourceAsStream(name), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    // Lines are split on \n and trimmed, so \r\n endings also work. Blank lines
                    // are kept as "".
                    lines.addElement(line.toString().trim());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            // A last line with no trailing \n is kept, but an empty one is not.
            if (line.length() > 0) {
                lines.addElement(line.toString().trim());
            }
            in.close();
        } catch (Exception e) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
