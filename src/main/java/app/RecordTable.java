/*
 * Decodes one table block from a byte buffer into row-indexed cell arrays that persist across
 * calls, so successive blocks with different start rows fill one table. parse reads the header and
 * column descriptors and checks sizes against the buffer. It keeps any bytes before the data in
 * extraData, grows storage through ensureCapacity, then decodes the rows. Text tables fill
 * stringCells and cellFlags; bit-packed tables fill charCells. reset returns everything to the
 * empty state.
 */
package app;

/**
 * Parses binary "tb" (text) and "cv" (bit-packed) tables; each text cell is followed by a style byte.
 */
public class RecordTable {
    public DataSource dataSource;
    protected byte dataType;
    protected short versionMajor;
    protected short versionMinor;
    protected int rowCount;
    protected int startRow;
    protected long reserved;
    protected short dataOffset;
    protected short flags;
    protected short columnCount;
    /**
     * Per-column descriptors: type code (bits 0x7000 select the encoding), size in bytes for text
     * or in bits for packed columns, and alignment.
     */
    protected char[] columnTypes;
    protected int[] columnSizes;
    protected int[] columnAligns;
    /**
     * Cell storage is indexed by absolute row number, not by position in the block, so rows from
     * earlier blocks stay in place.
     */
    public String[][] stringCells;
    public int[][] cellFlags;
    public char[][] charCells;
    /**
     * Span of rows received so far; both are -2 after reset.
     */
    public int minRow;
    public int maxRow;
    public byte[] extraData;
    /**
     * lowMasks[n] keeps the low n bits of a byte and highMasks[n] clears them; index 8 keeps all
     * bits or none.
     */
    private static final byte[] lowMasks = {0, 1, 3, 7, 15, 31, 63, 127, -1};
    private static final byte[] highMasks = {-1, -2, -4, -8, -16, -32, -64, -128, 0};

    public RecordTable() {
        reset();
    }

    public final int getColumnCount() {
        return columnCount;
    }

    public final int getRowCount() {
        return rowCount;
    }

    public final int getStartRow() {
        return startRow;
    }

    /**
     * Reads a five-byte tag such as "tb1.2". The two letters pick the type (1 text, 2 packed),
     * followed by an ASCII digit, '.', and a digit. An unknown tag sets type 0. A missing dot or a
     * non-digit version also returns false but leaves dataType set.
     */
    public final boolean parseVersion(byte[] buf, int pos) {
        if (buf[pos] == 't' && buf[pos + 1] == 'b') {
            dataType = 1;
        } else if (buf[pos] == 'c' && buf[pos + 1] == 'v') {
            dataType = 2;
        } else {
            dataType = 0;
            return false;
        }
        pos += 2;
        versionMajor = (short) ((short) buf[pos++] - 48);
        if (buf[pos++] != 46) {
            return false;
        }
        versionMinor = (short) ((short) buf[pos] - 48);
        if (versionMajor < 0 || versionMinor < 0 || versionMajor > 9 || versionMinor > 9) {
            return false;
        }
        return true;
    }

    public final byte getDataType() {
        return dataType;
    }

    public synchronized void reset() {
        stringCells = null;
        cellFlags = null;
        charCells = null;
        minRow = -2;
        maxRow = -2;
        dataType = 0;
    }

    /**
     * Updates the row span and grows storage to at least startRow+rowCount rows, copying old rows
     * over. The span restarts when the new block's end is farther from minRow than the old span
     * plus the new rows. E.g. after reset (-2,-2), start 0 with 10 rows gives 12 against a limit
     * of 10, so the span becomes 0..10. A next block at 10 with 10 rows gives 20 against 20, so
     * the span widens to 0..20.
     */
    protected void ensureCapacity() {
        int i;
        String[][] tempStrings;
        int[][] tempFlags;
        int endRow = startRow + rowCount;
        int gapToOldTop = endRow > minRow ? endRow - minRow : minRow - endRow;
        if (gapToOldTop > maxRow - minRow + rowCount) {
            minRow = startRow;
            maxRow = startRow + rowCount;
        } else {
            minRow = startRow <= minRow ? startRow : minRow;
            maxRow = endRow > maxRow ? endRow : maxRow;
        }
        if (dataType == 1) {
            if (stringCells == null || cellFlags == null) {
                stringCells = new String[endRow][columnCount];
                cellFlags = new int[endRow][columnCount];
                return;
            }
            if (stringCells.length < endRow) {
                tempStrings = new String[endRow][columnCount];
                tempFlags = new int[endRow][columnCount];
                for (i = 0; i < stringCells.length; ++i) {
                    for (int k = 0; k < columnCount; ++k) {
                        tempStrings[i][k] = stringCells[i][k];
                        tempFlags[i][k] = cellFlags[i][k];
                    }
                }
                stringCells = tempStrings;
                cellFlags = tempFlags;
            }
        } else if (dataType == 2) {
            if (charCells == null) {
                charCells = new char[endRow][columnCount];
            } else if (charCells.length < endRow) {
                char[][] tempChars = new char[endRow][columnCount];
                for (i = 0; i < charCells.length; ++i) {
                    for (int k = 0; k < columnCount; ++k) {
                        tempChars[i][k] = charCells[i][k];
                    }
                }
                charCells = tempChars;
            }
        }
    }

    /**
     * Header from pos: five tag bytes and one skipped byte; row count, an unread int and start row
     * (4 bytes each); data offset, flags and column count (2 bytes each); then 4 bytes per column
     * (2 type, 1 size, 1 align). The data offset counts from the block start. step records the
     * phase reached, for the error dialog.
     */
    public synchronized int parse(byte[] buf, int pos) {
        int step = 0;
        try {
            int start = pos;
            step = 1;
            if (!this.parseVersion(buf, pos)) {
                return 0;
            }
            pos += 6;
            step = 2;
            rowCount = DataPacket.readInt(buf, pos, 4);
            pos += 4;
            // field read but not used
            DataPacket.readInt(buf, pos, 4);
            pos += 4;
            startRow = DataPacket.readInt(buf, pos, 4);
            pos += 4;
            dataOffset = (short) DataPacket.readInt(buf, pos, 2);
            pos += 2;
            flags = (short) DataPacket.readInt(buf, pos, 2);
            pos += 2;
            columnCount = (short) DataPacket.readInt(buf, pos, 2);
            pos += 2;
            step = 3;
            int i;
            // A start row of -1 means the block continues after the last row received.
            if (startRow == -1) {
                startRow = maxRow;
            }
            // Rejects negative counts or offset, a start row whose end would overflow int, a
            // column table running past the buffer, and a data offset beyond it.
            if (rowCount < 0 || columnCount < 0 || dataOffset < 0
                    || startRow > Integer.MAX_VALUE - rowCount
                    || pos + columnCount * 4 > buf.length
                    || start + dataOffset > buf.length) {
                return 0;
            }
            columnTypes = new char[columnCount];
            columnSizes = new int[columnCount];
            columnAligns = new int[columnCount];
            step = 4;
            for (i = 0; i < columnCount; ++i) {
                columnTypes[i] = (char) DataPacket.readInt(buf, pos, 2);
                pos += 2;
                columnSizes[i] = DataPacket.readInt(buf, pos, 1);
                pos += 1;
                columnAligns[i] = DataPacket.readInt(buf, pos, 1);
                pos += 1;
            }
            if (!rowsFit(buf, start + dataOffset)) {
                return 0;
            }
            step = 5;
            // Bytes between the column table and the data offset are kept as extraData; if there
            // are none, extraData is cleared.
            if ((i = start + dataOffset - pos) > 0) {
                extraData = new byte[i];
                System.arraycopy(buf, pos, extraData, 0, i);
            } else {
                extraData = null;
            }
            step = 6;
            // Must run before decoding, since the decoders write straight to absolute row indexes.
            ensureCapacity();

            step = 7;
            if (dataType == 1) {
                step = 8;
                decodeStrings(buf, start + dataOffset);
            } else if (dataType == 2) {
                step = 9;
                // Packed values are read least significant bit first and continue across byte
                // boundaries; only 0x4000 columns take bits. E.g. at bitOffset 6 with a 4-bit
                // column, the top two bits of the current byte become value bits 0-1 and the low
                // two bits of the next become bits 2-3, leaving bitOffset 2 one byte later.
                int bitOffset = 0;
                int bytePos = start + dataOffset;
                for (int row = startRow; row < startRow + rowCount; ++row) {
                    for (int k = 0; k < columnCount; ++k) {
                        switch (columnTypes[k] & 0x7000) {
                            case 16384: {
                                int readPos = bytePos;
                                int shLeft = bitOffset;
                                int shRight = 0;
                                int size = columnSizes[k];
                                int value = 0;
                                while (size > 0) {
                                    int take = 8 - shLeft < size ? 8 - shLeft : size;
                                    int item;
                                    // The byte is sign-extended when masked, so when bit 7 is kept
                                    // the result is negative; adding 256 brings it back to 0..255.
                                    if ((item = buf[readPos] & highMasks[shLeft] & lowMasks[shLeft + take]) < 0) {
                                        item += 256;
                                    }
                                    value = shLeft > shRight ? value + (item >> shLeft - shRight) : value + (item << shRight - shLeft);
                                    size -= take;
                                    shRight += take;
                                    ++readPos;
                                    shLeft = 0;
                                }
                                charCells[row][k] = (char) value;
                                bitOffset += columnSizes[k];
                                while (bitOffset >= 8) {
                                    bitOffset -= 8;
                                    ++bytePos;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, such as an index past the arrays, ends parsing and shows an error
            // dialog whose title carries the step number and whose text includes the exception.
            HexinMidlet.GetUI().showConfirm("\u5f02\u5e383-" + step, "\u6570\u636e\u5904\u7406\u51fa\u9519,请退出程序重试！" + ex.toString());
        }
        return 0;
    }

    /**
     * Decodes rowCount text-table rows from pos. Each cell is a value followed by a style byte:
     * the low nibble goes to cellFlags and the high nibble picks a unit suffix. Type 0 is
     * fixed-width text of columnSizes bytes (two per char), 0x1000 a 4-byte number rescaled by
     * formatValue, 0x2000 a 4-byte and 0x3000 a 2-byte integer shown as is. Any other type
     * consumes no bytes and yields an empty string.
     */
    protected final void decodeStrings(byte[] buf, int pos) {
        StringBuffer sb = new StringBuffer();
        for (int i = startRow; i < startRow + rowCount; ++i) {
            for (int k = 0; k < columnCount; ++k) {
                sb.setLength(0);
                int unit = 0;
                String cellText;
                byte styleByte;
                switch (columnTypes[k] & 0x7000) {
                    case 0: {
                        cellText = DataPacket.readString(buf, pos, columnSizes[k] / 2);
                        pos += columnSizes[k];
                        if (cellText != null) {
                            sb.append(cellText.trim());
                        } else {
                            sb.append("--");
                        }
                        styleByte = buf[pos++];
                        cellFlags[i][k] = styleByte & 0xF;
                        // Text in ten-thousand or hundred-million units is rescaled only when the
                        // trimmed text is numeric; otherwise the unit is kept as sent.
                        if ((unit = styleByte & 0xF0) == 64 || unit == 48) {
                            if (isNumeric(sb.toString().trim(), true)) {
                                unit = formatValue(sb, styleByte);
                            } else {
                                unit = styleByte & 0xF0;
                            }
                        } else {
                            unit = styleByte & 0xF0;
                        }
                        break;
                    }
                    case 4096: {
                        int value = DataPacket.readInt(buf, pos, 4);
                        pos += 4;
                        // Integer.MIN_VALUE marks a missing value and prints as "--".
                        if (value == Integer.MIN_VALUE) {
                            sb.append("--");
                        } else {
                            sb = StringUtil.appendNumber(value, sb);
                        }
                        styleByte = buf[pos++];
                        cellFlags[i][k] = styleByte & 0xF;
                        unit = formatValue(sb, styleByte);
                        break;
                    }
                    case 8192: {
                        int value = DataPacket.readInt(buf, pos, 4);
                        pos += 4;
                        sb.append(value);
                        styleByte = buf[pos++];
                        cellFlags[i][k] = styleByte & 0xF;
                        unit = styleByte & 0xF0;
                        break;
                    }
                    case 12288: {
                        int value = DataPacket.readInt(buf, pos, 2);
                        pos += 2;
                        sb.append(value);
                        styleByte = buf[pos++];
                        cellFlags[i][k] = styleByte & 0xF;
                        unit = styleByte & 0xF0;
                        break;
                    }
                }
                // Unit codes: 16 adds 万手, 32 '%', 48 亿 and 64 万; 0 and other codes add nothing.
                switch (unit) {
                    case 16: {
                        sb.append("\u4e07\u624b");
                        break;
                    }
                    case 32: {
                        sb.append('%');
                        break;
                    }
                    case 48: {
                        sb.append('\u4ebf');
                        break;
                    }
                    case 64: {
                        sb.append('\u4e07');
                    }
                }
                stringCells[i][k] = sb.toString();
            }
        }
    }

    /**
     * Rewrites a numeric value in sb compactly and returns the unit for its suffix. The value
     * becomes hundredths, scaled by 10^4 for unit 64 or 10^8 for 48. It is shown in 亿 from 1亿, in
     * 万 from 10万, with one rounded decimal below 100 of that unit, and left unchanged below 10万.
     * E.g. "12.34" with unit 64 is 12,340,000 hundredths; adding 50,000 and dividing by 10^6 gives
     * 12, and the remainder gives tenth 3, so the result is "12.3" with unit 64. "--" and
     * non-numeric text pass through.
     */
    private int formatValue(StringBuffer sb, byte styleByte) {
        int unit = styleByte & 240;
        String value = sb.toString();
        if (!"--".equals(value) && isNumeric(value, true)) {
            sb.setLength(0);
            if (value.startsWith("-")) {
                value = value.substring(1);
                sb.append("-");
            }
            int dot;
            if ((dot = value.indexOf(".")) > 0) {
                String intPart = value.substring(0, dot);
                String fracPart = value.substring(dot + 1);
                long hundredths = Long.parseLong(intPart) * 100L + Long.parseLong(fracPart);
                switch (unit) {
                    case 64: {
                        hundredths *= 10000L;
                        break;
                    }
                    case 48: {
                        hundredths *= 100000000L;
                        break;
                    }
                }
                if (hundredths >= 1000000000000L) {
                    hundredths += 5000000000L;
                    sb.append(hundredths / 10000000000L);
                    unit = 48;
                } else if (hundredths >= 10000000000L) {
                    hundredths += 500000000L;
                    sb.append(hundredths / 10000000000L);
                    long tenths = hundredths % 10000000000L / 1000000000L;
                    // A zero tenth is left off, so 1.04亿 prints as "1" with unit 48.
                    if (tenths > 0L) {
                        sb.append(".");
                        sb.append(tenths);
                    }
                    unit = 48;
                } else if (hundredths >= 100000000L) {
                    hundredths += 500000L;
                    sb.append(hundredths / 1000000L);
                    unit = 64;
                } else if (hundredths >= 10000000L) {
                    hundredths += 50000L;
                    sb.append(hundredths / 1000000L);
                    long tenths = hundredths % 1000000L / 100000L;
                    if (tenths > 0L) {
                        sb.append(".");
                        sb.append(tenths);
                    }
                    unit = 64;
                } else {
                    sb.append(value);
                }
            } else {
                long hundredths = Long.parseLong(value) * 100L;
                switch (unit) {
                    case 64: {
                        hundredths *= 10000L;
                        break;
                    }
                    case 48: {
                        hundredths *= 100000000L;
                    }
                }
                if (hundredths >= 1000000000000L) {
                    hundredths += 5000000000L;
                    sb.append(hundredths / 10000000000L);
                    unit = 48;
                } else if (hundredths >= 10000000000L) {
                    hundredths += 500000000L;
                    sb.append(hundredths / 10000000000L);
                    long tenths = hundredths % 10000000000L / 1000000000L;
                    if (tenths > 0L) {
                        sb.append(".");
                        sb.append(tenths);
                    }
                    unit = 48;
                } else if (hundredths >= 100000000L) {
                    hundredths += 500000L;
                    sb.append(hundredths / 1000000L);
                    unit = 64;
                } else if (hundredths >= 10000000L) {
                    hundredths += 50000L;
                    sb.append(hundredths / 1000000L);
                    long tenths = hundredths % 1000000L / 100000L;
                    if (tenths > 0L) {
                        sb.append(".");
                        sb.append(tenths);
                    }
                    unit = 64;
                } else {
                    sb.append(value);
                }
            }
        }
        return unit;
    }

    /**
     * Checks that rowCount rows fit in the bytes after dataStart, counting bits per row. Text
     * cells take 8 bits per byte plus a style byte, 0x1000 and 0x2000 cells 40 bits, 0x3000 cells
     * 24, and packed cells their size in bits. E.g. an 8-byte text column plus a 0x1000 column
     * need 72+40=112 bits, so 10 rows need 140 bytes. Longs keep the product from overflowing, and
     * a table with no counted columns passes.
     */
    private boolean rowsFit(byte[] buf, int dataStart) {
        long rowBits = 0L;
        for (int k = 0; k < columnCount; ++k) {
            int type = columnTypes[k] & 0x7000;
            if (dataType == 1) {
                if (type == 0) {
                    rowBits += (columnSizes[k] + 1) * 8L;
                } else if (type == 4096 || type == 8192) {
                    rowBits += 40L;
                } else if (type == 12288) {
                    rowBits += 24L;
                }
            } else if (dataType == 2 && type == 16384) {
                rowBits += columnSizes[k];
            }
        }
        return rowBits == 0L || (long) rowCount * rowBits <= (long) (buf.length - dataStart) * 8L;
    }

    /**
     * Accepts an optional leading minus followed only by digits and dots; null or empty gives
     * false.
     */
    private static boolean isNumeric(String str, boolean flag) {
        if (str == null || str.length() == 0) {
            return false;
        }
        if (str.startsWith("-")) {
            str = str.substring(1);
        }
        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            if ((ch < '0' || ch > '9') && ch != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds an int with the column's size in low one-bits. E.g. size 12 gives 255 after the loop,
     * shifted by 4 to 4080, plus lowMasks[4]=15, so 4095.
     */
    public final int bitMaskFor(int column) {
        int bits = columnSizes[column];
        int mask = 0;
        while (bits >= 8) {
            mask = (mask << 8) + 255;
            bits -= 8;
        }
        mask <<= bits;
        return mask + (char) lowMasks[bits];
    }
}
