import java.io.DataInputStream;

/**
 * Opens the binary class-path resources that are named by their id.
 */
public final class ResourceLoader {

    public static DataInputStream openStream(int id) {
        // The id is the whole resource name, with no extension, for example /12.
        return new DataInputStream(ResourceLoader.class.getResourceAsStream("/" + id));
    }
}
