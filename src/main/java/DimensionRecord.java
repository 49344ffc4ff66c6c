/*
 * Reads the base record fields, then width and height as two signed shorts; a failed read leaves
 * any field not yet read unchanged.
 */
import java.io.DataInputStream;

public class DimensionRecord extends DataRecord {

    public int width;
    public int height;

    public void read(DataInputStream io) {
        super.read(io);
        try {
            width = io.readShort();
            height = io.readShort();
        } catch (Exception ex) {
        }
    }
}
