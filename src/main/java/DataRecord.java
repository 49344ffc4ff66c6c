import java.io.DataInputStream;

/**
 * Base of the records read from data streams: the id, then the fields of the subclass.
 */
public class DataRecord {

    public int id;

    public void read(DataInputStream io) {
        try {
            // The id is a signed 16-bit value, so ids above 32767 read as negative.
            id = io.readShort();
        } catch (Exception ex) {
        }
    }
}
