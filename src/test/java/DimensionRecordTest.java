/*
 * Checks that DimensionRecord.read takes id, width and height as three two-byte big-endian values
 * from six bytes, so the bytes 0, 100 give width 100.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class DimensionRecordTest {

    @Test
    public void readsWidthAndHeightAfterTheBaseFields() {
        DimensionRecord record = new DimensionRecord();
        record.read(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 7, 0, 100, 0, 50 })));
        assertEquals(7, record.id);
        assertEquals(100, record.width);
        assertEquals(50, record.height);
    }
}
