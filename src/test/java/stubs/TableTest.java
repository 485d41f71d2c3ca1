package stubs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.RecordTable;

/**
 * RecordTable.parse on "tb" and "cv" blocks as the stand-in server builds them (QuoteServer.table and curve), so
 * client and server are held to one layout (network.md 4.7). In package stubs to reach the server's builders.
 */
public class TableTest {
    private static Object[] cell(Object value, int style) {
        return new Object[] {value, Integer.valueOf(style)};
    }

    private static byte[] quoteTable() {
        // text cells: "600000" NUL-padded in 16 bytes, "平安银行" filling its 8, "" shown as "--"
        QuoteServer.Column[] cols = {
            new QuoteServer.Column("代码", QuoteServer.CELL_TEXT, 16, 0),
            new QuoteServer.Column("量", QuoteServer.CELL_INT, 4, 2),
            new QuoteServer.Column("笔", 0x3000, 2, 2),
            new QuoteServer.Column("额", QuoteServer.CELL_NUMBER, 4, 2),
            new QuoteServer.Column("名称", QuoteServer.CELL_TEXT, 8, 0),
        };
        List<Object[]> rows = new ArrayList<Object[]>();
        rows.add(new Object[] {cell("600000", QuoteServer.STYLE_UP),
            cell(Integer.valueOf(1234), QuoteServer.UNIT_PERCENT | QuoteServer.STYLE_UP), cell(Integer.valueOf(250), 0),
            cell(Long.valueOf(56789), QuoteServer.UNIT_WAN), cell("", 0)});
        rows.add(new Object[] {cell("000001", QuoteServer.STYLE_DOWN), cell(Integer.valueOf(0), QuoteServer.STYLE_DOWN),
            cell(Integer.valueOf(7), 0), cell(Long.valueOf(1234), QuoteServer.UNIT_WAN), cell("平安银行", 0)});
        return QuoteServer.table("报价", cols, rows, 2, null, 0);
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

    @Test
    public void blocksThatDoNotFitOrAreNotTablesAreRefused() {
        byte[] whole = quoteTable();
        RecordTable t = new RecordTable();
        t.parse(Arrays.copyOf(whole, whole.length - 3), 0);
        assertNull(t.stringCells);
        byte[] magic = whole.clone();
        magic[0] = 'x';
        t.parse(magic, 0);
        assertNull(t.stringCells);
        assertEquals(0, t.getDataType());
        byte[] curve = QuoteServer.curve(new byte[0], new QuoteServer.Field[] {new QuoteServer.Field(2, false)},
                Arrays.asList(new long[] {1}, new long[] {2}), 0);
        t.parse(Arrays.copyOf(curve, curve.length - 1), 0);
        assertNull(t.charCells);
    }

    @Test
    public void cvWordsCrossByteBoundariesAndALaterBlockAppends() {
        QuoteServer.Field[] fields = {new QuoteServer.Field(3, true), new QuoteServer.Field(1, false),
            new QuoteServer.Field(2, false)};
        List<long[]> rows = Arrays.asList(new long[] {0x123456789AL, 0xBEEF, 0x00C0FFEEL},
                new long[] {-5, 1, 0x10000}, new long[] {7, 0x8001, 3}, new long[] {-1, 0xFFFF, 0xFFFFFFFFL});
        RecordTable t = new RecordTable();
        t.parse(QuoteServer.curve(new byte[] {9}, fields, rows.subList(0, 2), 0), 0);
        assertEquals(2, t.getDataType());
        assertEquals(2, t.charCells.length);
        // a server append: the next block starts at row 2 and the rows held before stay
        t.parse(QuoteServer.curve(new byte[] {9}, fields, rows, 2), 0);
        char[][] want = {
            {0x789A, 0x3456, 0x0012, 0xBEEF, 0xFFEE, 0x00C0},
            {0xFFFB, 0xFFFF, 0xFFFF, 0x0001, 0x0000, 0x0001},
            {0x0007, 0x0000, 0x0000, 0x8001, 0x0003, 0x0000},
            {0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF},
        };
        assertEquals(4, t.charCells.length);
        for (int r = 0; r < 4; r++) {
            assertArrayEquals("row " + r, want[r], t.charCells[r]);
        }
    }

    @Test
    public void cvFieldsOfOddWidthsArePackedLowBitFirst() {
        int[] sizes = {3, 7, 11, 5};
        int[][] rows = {{5, 100, 1500, 17}, {2, 127, 2047, 30}, {7, 1, 1024, 0}};
        Wire.Out out = new Wire.Out();
        out.raw(new byte[] {'c', 'v', '1', '.', '0', 0});
        out.i32(rows.length).i32(rows.length).i32(0);
        out.u16(24 + sizes.length * 4).u16(0).u16(sizes.length);
        for (int k = 0; k < sizes.length; k++) {
            out.u16(0x4000 | k).u8(sizes[k]).u8(0);
        }
        long acc = 0;
        int held = 0;
        for (int[] row : rows) {
            for (int k = 0; k < sizes.length; k++) {
                acc |= (long) row[k] << held;
                held += sizes[k];
                while (held >= 8) {
                    out.u8((int) acc & 0xFF);
                    acc >>>= 8;
                    held -= 8;
                }
            }
        }
        if (held > 0) {
            out.u8((int) acc & 0xFF);
        }
        RecordTable t = new RecordTable();
        t.parse(out.toByteArray(), 0);
        for (int r = 0; r < rows.length; r++) {
            for (int k = 0; k < sizes.length; k++) {
                assertEquals("row " + r + " column " + k, rows[r][k], t.charCells[r][k]);
            }
        }
    }
}
