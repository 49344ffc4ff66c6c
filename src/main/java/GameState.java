import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Shared game state: numbered values, the selected screen and the record store of the last
 * openInput or openOutput.
 */
public final class GameState {

    /**
     * Highlighted entry of the open list.
     */
    public static int selectedIndex;
    /**
     * True while the menu backdrop is drawn under the screens.
     */
    public static boolean overlayVisible;

    /**
     * Valid indexes are 0 to 31; any other index throws ArrayIndexOutOfBoundsException.
     */
    private static int[] values = new int[32];
    private static int screen;
    private static RecordStore store;
    private static ByteArrayOutputStream output;

    public static int getValue(int index) {
        return values[index];
    }

    public static void setValue(int index, int value) {
        values[index] = value;
    }

    public static int getScreen() {
        return screen;
    }

    public static void setScreen(int id) {
        screen = id;
    }

    /**
     * The first record of record store name, or null when there is none.
     */
    public static DataInputStream openInput(String name) {
        // Any pending output is written and the open store is closed before the new store is
        // opened.
        closeStore();
        try {
            store = RecordStore.openRecordStore(name, false);
            // Only record 1 is read. If the record cannot be read, store may stay open, so callers
            // still call closeStore.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The bytes written go to record store name when closeStore is called.
     */
    public static DataOutputStream openOutput(String name) throws Exception {
        closeStore();
        // The store is created when missing, and opening errors go to the caller.
        store = RecordStore.openRecordStore(name, true);
        output = new ByteArrayOutputStream();
        return new DataOutputStream(output);
    }

    public static void closeStore() {
        try {
            if (output != null) {
                byte[] data = output.toByteArray();
                // The first save adds record 1 and later saves overwrite it, so the store holds a
                // single record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // Cleared even after a failed write, so the next open starts fresh.
        store = null;
        output = null;
    }
}
