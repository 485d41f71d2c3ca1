/*
 * Turns one parsed block into either a table page or a time-share/K-line chart. parse lets
 * RecordTable fill the cells, column descriptions and extraData, then dataType selects buildTable
 * or buildChart, which read the tagged entries in extraData into the public fields. Chart cells
 * arrive as 16-bit pieces that buildChart joins into one long per field in data. append and
 * appendRange later merge update blocks into data, and grow pads new rows to the current field
 * count. Every method that changes state is synchronized on the instance.
 */
package app;

/**
 * 一个页面的数据：表格页("tb")的标题、列名、单元格、颜色，或分时/K线("cv")的数据点和附带信息。
 * <p>
 * 两种数据块的附加信息都在 RecordTable 的 extraData 中（列说明之后、数据行之前），是一串条目，
 * 每条以1字节标记开头，整数为小端，字符串为2字节字符数加UTF-16字符（0为null）；遇到不认识的标记即停止：
 * <pre>
 * "tb": 1 标题 str | 2 列名 u16个数+str... | 3 正文 str | 4 滚动位置 i16 x, i16 y
 *       | 5 页面布局 u16 分栏数, u16 个数+i32 单元格标记...(见 TableLayout)
 * "cv": 1 名称 str | 2 代码 str | 3 周期 i32 | 4 小数位数 i32 | 5 昨收 i32 | 6 最高 i32 | 7 最低 i32
 *       8 数据id i32 | 9 总点数 i32 | 10 标志 i32 (1 无成交量区, 2 多条分时线, 4 服务器指标, 8 叠加指标,
 *       0x10 付费内容, 0x20 除权日当天也复权) | 11 分钟刻度 u16个数+i16...(一天中的分钟数，末个为结束时刻的
 *       下一分钟) | 12 信息地雷日期 u16个数+i32... | 13 复权因子A u16个数+每个5个i32(日期,a1..a4)
 *       | 14 复权因子B u16个数+每个3个i32(日期,加数,比例) | 15 位置 i32
 *       | 16 指标说明 str：服务器不给指标数值时代替数值显示的文字（有此项时不画指标线、数值显示为--），
 *         正常的指标数据不要带此项 | 17 指标线名称 u16个数+str...
 * </pre>
 * "cv" 的每列(类型 &amp; 0x7000 == 0x4000)是某个字段的16位一段：类型低8位是字段号(即 data 的列号)，
 * 位8-10是段号(该段值左移16*段号)，位11表示该字段有符号(按字段总位数做符号扩展)。
 * K线字段：0 成交量，1 日期，2 收盘，3 最高，4 最低，5 开盘，6 流通股本；分时：0 成交量，1 时间 hhmm，
 * 2 价格，3 均价；服务器指标(标志4)和叠加指标(标志8)：0、2 为两条指标线，1 为日期；
 * 其他图表第7列起为附加的指标线。数值都是四位小数的定点数。
 */
public class RecordCurrent extends RecordTable {
    /**
     * Indexed by styleColor; a style outside 0..7 falls back to entry 0.
     */
    private static final int[] PALETTE = {
        0xFFFFFF, 0xFF0000, 0x00FF00, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0xC0C0C0, 0x5C77C4
    };

    //表格页
    private String title;
    private String body;
    public String[] headers;
    public String[][] cells;
    public int[][] columnColors;
    public int[] columnFlags;
    /** 页面的行：第0行为列名，其后为数据行 */
    public String[][] rows;
    public int scrollX;
    public int scrollY;
    /** 页面布局（分栏数、单元格标记），交给面板的 setFormat */
    public unnamed.TableLayout format;

    //分时、K线
    public long[][] data;
    /**
     * -1 means no tag 8 has been read; reset puts it back.
     */
    public long dataId = -1L;
    public String name;
    public String code;
    public long period;
    /**
     * Default used until a tag 4 entry sets it.
     */
    public int decimals = 2;
    public long preClose;
    public long high;
    public long low;
    /**
     * Total point count from tag 9, raised by buildChart, append and appendRange to at least the
     * number of rows held.
     */
    public int capacity;
    public int[] minutes;
    public boolean single;
    public boolean multiLine;
    public long[] markDates;
    public long[][] factorsA;
    public long[][] factorsB;
    public boolean isCompare;
    public boolean isOverlay;
    public boolean locked;
    public RecordCurrent overlay;
    public String indicatorData;
    public String[] titles;
    public int pendingCount;
    public long position;
    private boolean exDateAdjust;
    /**
     * Fields per data point: 7 until buildChart sets it; grow sizes the rows it creates with this
     * value.
     */
    private int width = 7;

    public RecordCurrent() {
        super();
    }

    /**
     * Restores the defaults set by the field initializers (dataId -1, decimals 2, width 7), so a
     * reused instance does not carry a previous page's values into the next parse.
     */
    public synchronized void reset() {
        super.reset();
        title = null;
        body = null;
        headers = null;
        cells = null;
        columnColors = null;
        columnFlags = null;
        rows = null;
        scrollX = 0;
        scrollY = 0;
        format = null;
        data = null;
        dataId = -1L;
        name = null;
        code = null;
        period = 0L;
        decimals = 2;
        preClose = 0L;
        high = 0L;
        low = 0L;
        capacity = 0;
        minutes = null;
        single = false;
        multiLine = false;
        markDates = null;
        factorsA = null;
        factorsB = null;
        isCompare = false;
        isOverlay = false;
        locked = false;
        overlay = null;
        indicatorData = null;
        titles = null;
        position = 0L;
        exDateAdjust = false;
        width = 7;
    }

    /**
     * The base parse must run first: it sets dataType, the cell arrays and extraData that the
     * builders read. Other data types get only the base parse, and the base result is returned
     * unchanged.
     */
    public synchronized int parse(byte[] buf, int pos) {
        int result = super.parse(buf, pos);
        if (dataType == 1) {
            buildTable();
        } else if (dataType == 2) {
            buildChart();
        }
        return result;
    }

    // ---------------------------------------------------------------- 表格页

    public final String getTitle() {
        return title;
    }

    public final String getBody() {
        return body;
    }

    private void buildTable() {
        // Row count is maxRow capped by the rows actually present; no cells or a negative maxRow
        // gives 0 rows.
        int n = stringCells == null || maxRow < 0 ? 0 : Math.min(maxRow, stringCells.length);
        int p = 0;
        byte[] e = extraData;
        while (e != null && p < e.length) {
            // Masked to 0..255; an unknown tag ends the loop, so any entries after it are ignored.
            int tag = e[p++] & 0xFF;
            if (tag == 1) {
                title = DataPacket.readStringAt(e, p);
                // skipString moves past the 2-byte length and 2 bytes per character: 3 characters
                // at p = 10 give p = 18.
                p = skipString(e, p);
            } else if (tag == 2) {
                int count = DataPacket.readInt(e, p, 2);
                p += 2;
                headers = new String[count];
                for (int i = 0; i < count; i++) {
                    headers[i] = DataPacket.readStringAt(e, p);
                    p = skipString(e, p);
                }
            } else if (tag == 3) {
                body = DataPacket.readStringAt(e, p);
                p = skipString(e, p);
            } else if (tag == 4) {
                // The short cast sign-extends the 16-bit value, so 0xFFFF becomes -1.
                scrollX = (short) DataPacket.readInt(e, p, 2);
                scrollY = (short) DataPacket.readInt(e, p + 2, 2);
                p += 4;
            } else if (tag == 5) {
                format = new unnamed.TableLayout();
                // A column count of 0 is stored as 1.
                format.columnCount = Math.max(DataPacket.readInt(e, p, 2), 1);
                int count = DataPacket.readInt(e, p + 2, 2);
                p += 4;
                format.cellMarks = new int[count];
                for (int i = 0; i < count; i++, p += 4) {
                    format.cellMarks[i] = DataPacket.readInt(e, p, 4);
                }
            } else {
                break;
            }
        }
        cells = new String[n][];
        columnColors = new int[n][];
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < n; i++) {
            cells[i] = stringCells[i];
            // One colour per column, looked up from the cell's flag value.
            columnColors[i] = new int[columnCount];
            for (int k = 0; k < columnCount; k++) {
                columnColors[i][k] = styleColor(cellFlags[i][k]);
                if (k > 0) {
                    text.append(' ');
                }
                // Cells are joined with single spaces and each row ends in a newline; this text
                // becomes the body only when no tag 3 entry was read.
                text.append(stringCells[i][k]);
            }
            text.append('\n');
        }
        if (body == null) {
            //没有正文时把各行作为正文
            body = text.toString();
        }
        columnFlags = new int[columnCount];
        for (int k = 0; k < columnCount; k++) {
            columnFlags[k] = columnAligns[k];
        }
        // Row 0 is the header row, or columnCount nulls when tag 2 was absent; the data rows are
        // the same arrays as in cells and stringCells, not copies.
        rows = new String[n + 1][];
        rows[0] = headers != null ? headers : new String[columnCount];
        System.arraycopy(cells, 0, rows, 1, n);
    }

    /**
     * 单元格样式(样式字节低4位)对应的颜色：0 白，1 红(涨)，2 绿(跌)，3 黄，4 青，5 紫，6 灰，7 蓝
     */
    static int styleColor(int style) {
        // For example, 2 gives 0x00FF00, while 9 or -1 gives 0xFFFFFF.
        return style >= 0 && style < PALETTE.length ? PALETTE[style] : PALETTE[0];
    }

    private static int skipString(byte[] e, int p) {
        return p + 2 + (DataPacket.readInt(e, p, 2) << 1);
    }

    // ---------------------------------------------------------------- 分时、K线

    private void buildChart() {
        int n = charCells == null || maxRow < 0 ? 0 : Math.min(maxRow, charCells.length);
        // At least 7 fields, so every row has slots 0..6 even when fewer field numbers occur.
        int fields = 7;
        for (int k = 0; k < columnCount; k++) {
            if ((columnTypes[k] & 0x7000) == 0x4000) {
                // Only chart columns count here; a column type of 0x4208 names field 8, making
                // fields at least 9.
                fields = Math.max(fields, (columnTypes[k] & 0xFF) + 1);
            }
        }
        width = fields;
        //各字段的总位数和是否有符号
        int[] bits = new int[fields];
        boolean[] signed = new boolean[fields];
        for (int k = 0; k < columnCount; k++) {
            if ((columnTypes[k] & 0x7000) != 0x4000) {
                continue;
            }
            int f = columnTypes[k] & 0xFF;
            // Bits 8-10 give the piece number; a field's width is the highest piece's offset plus
            // that column's size, e.g. piece 1 of 8 bits gives 24.
            int chunk = (columnTypes[k] >> 8) & 7;
            bits[f] = Math.max(bits[f], 16 * chunk + columnSizes[k]);
            // A field is treated as signed if any of its pieces has bit 11 set.
            signed[f] |= (columnTypes[k] & 0x800) != 0;
        }
        data = new long[n][fields];
        for (int i = 0; i < n; i++) {
            long[] row = data[i];
            for (int k = 0; k < columnCount; k++) {
                if ((columnTypes[k] & 0x7000) != 0x4000) {
                    continue;
                }
                int f = columnTypes[k] & 0xFF;
                int chunk = (columnTypes[k] >> 8) & 7;
                // Each piece is cut to 16 bits and shifted into place: piece 1 = 0x0012 and piece
                // 0 = 0x3456 give 0x123456.
                row[f] |= ((long) (charCells[i][k] & bitMaskFor(k) & 0xFFFF)) << (16 * chunk);
            }
            for (int f = 0; f < fields; f++) {
                // Sign extension by the field's own width: with 24 bits, 0xFFFFFE has bit 23 set
                // and becomes 0xFFFFFE - 0x1000000 = -2. Widths of 0 or 64 and more are left as
                // read.
                if (signed[f] && bits[f] > 0 && bits[f] < 64 && ((row[f] >> (bits[f] - 1)) & 1L) != 0L) {
                    row[f] -= 1L << bits[f];
                }
            }
        }
        // Runs after the rows are built so the check below can raise a tag 9 capacity that is
        // smaller than the rows present.
        readChartInfo();
        if (capacity < n) {
            capacity = n;
        }
        // Fallback built from field 1 of the first and last rows read as hhmm: 930 and 1500 give
        // {570, 901}, the end being the minute after the last one.
        if (minutes == null && n > 0) {
            //没有分钟刻度时取首尾两个时间
            minutes = new int[] {toMinutes(data[0][1]), toMinutes(data[n - 1][1]) + 1};
        }
    }

    private static int toMinutes(long hhmm) {
        // Only the last four digits count: 1130 gives 11 * 60 + 30 = 690.
        int t = (int) (hhmm % 10000L);
        return t / 100 * 60 + t % 100;
    }

    private void readChartInfo() {
        int p = 0;
        byte[] e = extraData;
        while (e != null && p < e.length) {
            // Same tag layout rule as the table page: the default case returns on an unknown tag.
            int tag = e[p++] & 0xFF;
            switch (tag) {
            case 1:
                name = DataPacket.readStringAt(e, p);
                p = skipString(e, p);
                break;
            case 2:
                code = DataPacket.readStringAt(e, p);
                p = skipString(e, p);
                break;
            case 3:
                period = DataPacket.readInt(e, p, 4);
                p += 4;
                break;
            case 4:
                decimals = DataPacket.readInt(e, p, 4);
                p += 4;
                break;
            case 5:
                preClose = DataPacket.readInt(e, p, 4);
                p += 4;
                break;
            case 6:
                high = DataPacket.readInt(e, p, 4);
                p += 4;
                break;
            case 7:
                low = DataPacket.readInt(e, p, 4);
                p += 4;
                break;
            case 8:
                dataId = DataPacket.readInt(e, p, 4);
                p += 4;
                break;
            case 9:
                capacity = DataPacket.readInt(e, p, 4);
                p += 4;
                break;
            case 10: {
                int chartFlags = DataPacket.readInt(e, p, 4);
                p += 4;
                // Bits 1, 2, 4, 8, 0x10 and 0x20 are decoded independently; other bits are
                // ignored.
                single = (chartFlags & 1) != 0;
                multiLine = (chartFlags & 2) != 0;
                isCompare = (chartFlags & 4) != 0;
                isOverlay = (chartFlags & 8) != 0;
                locked = (chartFlags & 0x10) != 0;
                exDateAdjust = (chartFlags & 0x20) != 0;
                break;
            }
            case 11: {
                int count = DataPacket.readInt(e, p, 2);
                p += 2;
                minutes = new int[count];
                for (int i = 0; i < count; i++, p += 2) {
                    // Minute marks are read as signed 16-bit values.
                    minutes[i] = (short) DataPacket.readInt(e, p, 2);
                }
                break;
            }
            case 12: {
                int count = DataPacket.readInt(e, p, 2);
                p += 2;
                markDates = new long[count];
                for (int i = 0; i < count; i++, p += 4) {
                    // The mask keeps the 32-bit value as unsigned inside the long.
                    markDates[i] = DataPacket.readInt(e, p, 4) & 0xFFFFFFFFL;
                }
                break;
            }
            case 13:
            case 14: {
                int count = DataPacket.readInt(e, p, 2);
                p += 2;
                int perEntry = tag == 13 ? 5 : 3;
                // Stored by column: factors[j][i] is value j of entry i, so for tag 14 factors[0]
                // holds the dates. Two tag 14 entries read 6 ints.
                long[][] factors = new long[perEntry][count];
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < perEntry; j++, p += 4) {
                        factors[j][i] = DataPacket.readInt(e, p, 4);
                    }
                }
                // An empty list is stored as null rather than as empty arrays.
                if (count == 0) {
                    factors = null;
                }
                if (tag == 13) {
                    factorsA = factors;
                } else {
                    factorsB = factors;
                }
                break;
            }
            case 15:
                position = DataPacket.readInt(e, p, 4);
                p += 4;
                break;
            case 16:
                indicatorData = DataPacket.readStringAt(e, p);
                p = skipString(e, p);
                break;
            case 17: {
                int count = DataPacket.readInt(e, p, 2);
                p += 2;
                titles = new String[count];
                for (int i = 0; i < count; i++) {
                    titles[i] = DataPacket.readStringAt(e, p);
                    p = skipString(e, p);
                }
                break;
            }
            default:
                return;
            }
        }
    }

    /** 数据点数 */
    public final int getCount() {
        // 0 both before any chart is built and after reset.
        return data == null ? 0 : data.length;
    }

    /** 每个数据点的字段数 */
    public final int fieldCount() {
        return width;
    }

    public final boolean adjustOnExDate() {
        return exDateAdjust;
    }

    /**
     * K线增量更新：日期相同的点替换，更晚的点追加
     */
    public synchronized void append(RecordCurrent src) {
        // Field 1 is the date; rows with date 0 are skipped, and merging a record into itself does
        // nothing.
        if (src == null || src.data == null || src == this) {
            return;
        }
        if (data == null) {
            data = new long[0][];
        }
        for (int i = 0; i < src.data.length; i++) {
            long[] row = src.data[i];
            if (row == null || row[1] == 0L) {
                continue;
            }
            // Scans back to the last row whose date is not later than the new one. With dates 1,
            // 3, 5: date 3 replaces row 1, date 6 is appended, and date 4 is neither stored nor
            // inserted.
            int k = data.length - 1;
            while (k >= 0 && data[k][1] > row[1]) {
                k--;
            }
            if (k >= 0 && data[k][1] == row[1]) {
                // The source row array itself is stored, so both records share it.
                data[k] = row;
            } else if (k == data.length - 1) {
                // grow adds one zero row; the new row is then put in the last slot.
                grow(data.length + 1);
                data[data.length - 1] = row;
            }
        }
        if (capacity < data.length) {
            capacity = data.length;
        }
    }

    /**
     * 分时增量更新：src 中从 start 起的点(至多 n 个)放到相同位置
     */
    public synchronized void appendRange(RecordCurrent src, int start, int n) {
        if (src == null || src.data == null || src == this || start < 0) {
            return;
        }
        // The copy stops at the end of src; n of 0 or less, or a start past src, returns before
        // anything changes.
        int end = Math.min(src.data.length, start + n);
        if (end <= start) {
            return;
        }
        // Rows between the old end and start are created as zero rows of width fields.
        if (data == null || data.length < end) {
            grow(end);
        }
        for (int i = start; i < end; i++) {
            data[i] = src.data[i];
        }
        // Zero or negative extremes from the update keep the current high and low.
        if (src.high > 0L) {
            high = src.high;
        }
        if (src.low > 0L) {
            low = src.low;
        }
        if (capacity < data.length) {
            capacity = data.length;
        }
    }

    /**
     * Keeps the first min(old, n) rows and fills only the slots beyond the old length with new
     * zero rows, so a smaller n truncates.
     */
    private void grow(int n) {
        long[][] grown = new long[n][];
        int old = data == null ? 0 : data.length;
        if (old > 0) {
            System.arraycopy(data, 0, grown, 0, Math.min(old, n));
        }
        for (int i = old; i < n; i++) {
            grown[i] = new long[width];
        }
        data = grown;
    }
}
