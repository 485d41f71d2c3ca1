package stubs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import app.RecordTable;

/**
 * RecordTable.parse on "tb" and "cv" blocks laid out byte by byte (network.md 4.7). In package stubs for its
 * little-endian writer.
 */
public class TableTest {
    /** A block header: magic, rows here, rows in all, first row, then the columns as (type, size, align). */
    private static Wire.Out header(char kind, int rows, int[][] cols, int extraSize) {
        Wire.Out block = new Wire.Out();
        // Six bytes: "tb" or "cv", then "1.0" and a NUL.
        block.raw(new byte[] {(byte) kind, kind == 't' ? (byte) 'b' : (byte) 'v', '1', '.', '0', 0});
        block.i32(rows).i32(rows).i32(0);
        // Offset of the rows: the 24-byte fixed header, 4 bytes per column, then the extra data. 5
        // columns and no extra give 44.
        block.u16(24 + cols.length * 4 + extraSize).u16(0).u16(cols.length);
        for (int[] c : cols) {
            block.u16(c[0]).u8(c[1]).u8(c[2]);
        }
        return block;
    }

    private static byte[] quoteTable() {
        // columns: text 16 bytes, int 4, short 0x3000 2, number 4, text 8
        int[][] cols = {{0x0000, 16, 0}, {0x2000, 4, 2}, {0x3000, 2, 2}, {0x1000, 4, 2}, {0x0000, 8, 0}};
        Wire.Out extra = new Wire.Out();
        extra.u8(1).str("报价");
        Wire.Out out = header('t', 2, cols, extra.size());
        out.raw(extra.toByteArray());
        // text cells: "600000" NUL-padded in 16 bytes, "平安银行" filling its 8, "" shown as "--"
        out.fixedText("600000", 16).u8(1).i32(1234).u8(0x20 | 1).u16(250).u8(0).i32(56789).u8(0x40)
                .fixedText("", 8).u8(0);
        out.fixedText("000001", 16).u8(2).i32(0).u8(2).u16(7).u8(0).i32(1234).u8(0x40)
                .fixedText("平安银行", 8).u8(0);
        return out.toByteArray();
    }

    @Test
    public void tbCellsByTypeWithStyleAndUnit() {
        RecordTable t = new RecordTable();
        t.parse(quoteTable(), 0);
        assertEquals(1, t.getDataType());
        assertEquals(2, t.getRowCount());
        assertEquals(5, t.getColumnCount());
        assertArrayEquals(new String[] {"600000", "1234%", "250", "5.7亿", "--"}, t.stringCells[0]);
        assertArrayEquals(new String[] {"000001", "0", "7", "1234万", "平安银行"}, t.stringCells[1]);
        assertArrayEquals(new int[] {1, 1, 0, 0, 0}, t.cellFlags[0]);
        assertArrayEquals(new int[] {2, 2, 0, 0, 0}, t.cellFlags[1]);
        // what lies between the column list and the rows is kept for the page (title tag first)
        assertEquals(1, t.extraData[0]);
    }

    /** A "cv" block whose fields have these bit widths, packed low bit first across bytes. */
    private static byte[] curve(int[] sizes, int[][] rows) {
        int[][] cols = new int[sizes.length][];
        for (int k = 0; k < sizes.length; k++) {
            // The type is 0x4000 plus the index; the size byte is the width in bits.
            cols[k] = new int[] {0x4000 | k, sizes[k], 0};
        }
        Wire.Out out = header('c', rows.length, cols, 0);
        long acc = 0;
        int held = 0;
        for (int[] row : rows) {
            for (int k = 0; k < sizes.length; k++) {
                // Low bit first: widths 3 and 7 holding 5 and 100 give a first byte of 5 | (100 <<
                // 3 & 0xFF) = 0x25.
                acc |= (long) row[k] << held;
                held += sizes[k];
                while (held >= 8) {
                    out.u8((int) acc & 0xFF);
                    acc >>>= 8;
                    held -= 8;
                }
            }
        }
        // The last partial byte is written too.
        if (held > 0) {
            out.u8((int) acc & 0xFF);
        }
        return out.toByteArray();
    }

    @Test
    public void blocksThatDoNotFitOrAreNotTablesAreRefused() {
        byte[] whole = quoteTable();
        RecordTable t = new RecordTable();
        // A block 3 bytes short of its last row is refused whole.
        t.parse(Arrays.copyOf(whole, whole.length - 3), 0);
        assertNull(t.stringCells);
        byte[] magic = whole.clone();
        magic[0] = 'x';
        t.parse(magic, 0);
        assertNull(t.stringCells);
        // A wrong magic also leaves the data type at 0.
        assertEquals(0, t.getDataType());
        byte[] curve = curve(new int[] {16, 16}, new int[][] {{1, 2}, {3, 4}});
        t.parse(Arrays.copyOf(curve, curve.length - 1), 0);
        assertNull(t.charCells);
    }

    @Test
    public void cvFieldsOfOddWidthsArePackedLowBitFirst() {
        // 7, 127 and 2047 fill all of their 3, 7 and 11 bits, and fields cross byte borders, so a
        // bit lost there shows.
        int[][] rows = {{5, 100, 1500, 17}, {2, 127, 2047, 30}, {7, 1, 1024, 0}};
        RecordTable t = new RecordTable();
        t.parse(curve(new int[] {3, 7, 11, 5}, rows), 0);
        assertEquals(2, t.getDataType());
        for (int r = 0; r < rows.length; r++) {
            for (int k = 0; k < rows[r].length; k++) {
                assertEquals("row " + r + " column " + k, rows[r][k], t.charCells[r][k]);
            }
        }
    }
}
