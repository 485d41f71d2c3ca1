/*
 * Tests DataPacket's little-endian codec in both its stream and array forms. It covers integers of
 * widths 1, 2 and 4, strings and byte arrays that carry a 2-byte count, and the body-length field
 * that a request buffer holds at offset 12. Each integer case is written both ways and read back
 * both ways.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.Test;

/** The little-endian codec shared by packets and records (design.md section 4), and the request length field. */
public class CodecTest {
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    @Test
    public void integersAreLittleEndianWidths1And2ZeroExtended4Signed() throws Exception {
        // Widths 1 and 2 read back zero-extended: -2 written in 2 bytes is FE FF, which reads back
        // as 0xFFFE (65534); width 4 keeps the sign.
        int[][] cases = {
            // value, width, wire bytes..., value read back
            {0x7F, 1, 0x7F, 0x7F},
            {-1, 1, 0xFF, 0xFF},
            {0x1234, 2, 0x34, 0x12, 0x1234},
            {-2, 2, 0xFE, 0xFF, 0xFFFE},
            {0x12345678, 4, 0x78, 0x56, 0x34, 0x12, 0x12345678},
            {-123456789, 4, 0xEB, 0x32, 0xA4, 0xF8, -123456789},
            {Integer.MIN_VALUE, 4, 0, 0, 0, 0x80, Integer.MIN_VALUE},
        };
        for (int[] c : cases) {
            int n = c[1];
            int[] wire = new int[n];
            System.arraycopy(c, 2, wire, 0, n);
            int back = c[2 + n];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataPacket.writeInt(out, c[0], n);
            // Three spare leading bytes make the array write and read prove that offset 3 is
            // honoured.
            byte[] arr = new byte[n + 3];
            DataPacket.writeInt(c[0], arr, 3, n);
            String what = c[0] + " in " + n;
            assertArrayEquals(what, bytes(wire), out.toByteArray());
            for (int i = 0; i < n; i++) {
                assertEquals(what, (byte) wire[i], arr[3 + i]);
            }
            assertEquals(what, back, DataPacket.readInt(new ByteArrayInputStream(out.toByteArray()), n));
            assertEquals(what, back, DataPacket.readInt(arr, 3, n));
        }
    }

    /**
     * Three bytes are not enough for a 4-byte read, so the read must throw instead of returning a
     * partial value.
     */
    @Test(expected = EOFException.class)
    public void aShortStreamIsAnErrorNotAValue() throws Exception {
        DataPacket.readInt(new ByteArrayInputStream(bytes(1, 2, 3)), 4);
    }

    @Test
    public void stringsAreCountedUtf16NullAndEmptyBothReadAsNull() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataPacket.writeString(out, "A\u4e2d");
        DataPacket.writeString(out, null);
        DataPacket.writeString(out, "");
        DataPacket.writeBytes(out, null);
        DataPacket.writeBytes(out, bytes(9, 8));
        DataPacket.writeString(out, "z");
        byte[] b = out.toByteArray();
        assertArrayEquals(bytes(2, 0, 0x41, 0, 0x2D, 0x4E, 0, 0, 0, 0, 0, 0, 2, 0, 9, 8, 1, 0, 0x7A, 0), b);

        ByteArrayInputStream in = new ByteArrayInputStream(b);
        assertEquals("A\u4e2d", DataPacket.readString(in));
        assertNull(DataPacket.readString(in));
        assertNull(DataPacket.readString(in));
        // The byte-array entries are read as bare counts; the skip then steps over the 2 payload
        // bytes 9,8.
        assertEquals(0, DataPacket.readInt(in, 2));
        assertEquals(2, DataPacket.readInt(in, 2));
        in.skip(2);
        assertEquals("z", DataPacket.readString(in));

        // the array form reads the same layout in place
        assertEquals("A\u4e2d", DataPacket.readStringAt(b, 0));
        assertNull(DataPacket.readStringAt(b, 6));
        assertEquals("z", DataPacket.readStringAt(b, 16));
    }

    @Test
    public void aRequestCarriesItsBodyLengthAtOffset12() {
        DataPacket p = DataPacket.create();
        DataPacket.writeInt(p, 20, 2);
        DataPacket.writeInt(p, 7, 4);
        DataPacket.writeInt(p, 0x00010003, 4);
        DataPacket.writeInt(p, 3, 2);
        DataPacket.writeInt(p, 0, 4);
        DataPacket.writeInt(p, -1, 4);
        DataPacket.writeString(p, "a=1");
        byte[] b = p.getBuffer();
        // The header takes 20 bytes at offsets 0, 2, 6, 10, 12 and 16. The field written as 0 at
        // offset 12 now holds 8, the body length: a 2-byte count plus the 3 UTF-16 chars of "a=1".
        assertEquals(8, DataPacket.readInt(b, 12, 4));
        // the rest of the header is left as written, and storing again changes nothing
        assertEquals(0x00010003, DataPacket.readInt(b, 6, 4));
        assertEquals(-1, DataPacket.readInt(b, 16, 4));
        assertEquals(8, DataPacket.readInt(p.getBuffer(), 12, 4));
        assertEquals(28, p.size());
    }
}
