/*
 * Holds both the shared chart viewport and the per-pane indicator lines, plus the common base
 * behaviour of content pages. For a chart pane, setType picks the line layout, and calculate
 * rebuilds values from a RecordCurrent. updateRange then derives maxValue/minValue over the
 * visible points, and the paint methods map values to pixels through yOf and xOf. The static
 * viewport fields (count, start, visibleCount, scale, xPositions) are shared by every chart pane,
 * so the code that owns the viewport must fill them before painting. Content panes only use the
 * area, title, table-data and input-forwarding members.
 */
package app;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 面板。一个类两种用途：
 * <ul>
 * <li>分时、K线画面的图表区（上方主图、下方指标图）。静态成员是两个图表区共用的视窗：数据点数、光标、
 * 可见区起点、一屏点数、缩放级别和各点横坐标；实例成员是一个图表区的指标线、值域和画法。</li>
 * <li>内容面板的基类（表格、列表、文本等页面）：区域、标题、数据、选中行、按键和触屏的公共处理。</li>
 * </ul>
 * 四个整数的构造函数的参数顺序是 (top, left, bottom, right)，与 TouchRegion 相同。
 * <p>图表数值都是定点数，四位小数（价格 12.34 即 123400），与 RecordCurrent.data 一致。
 */
public class Pane extends TouchRegion {
    /** 没有值的点（指标线开头不够周期的部分） */
    public static final long NONE = 2147483647L;

    //两个图表区共用的视窗
    public static int count = 0;        //数据点数
    /**
     * The value is not range-checked in this class.
     */
    public static int cursor = 0;       //十字光标所在点
    public static int start = 0;        //可见区第一个点
    public static int visibleCount = 0; //一屏显示的点数
    public static int capacity = 0;     //预计的总点数(分时为全天分钟数)
    public static int scale = 1;        //缩放级别 0..3
    /**
     * barWidths and barSpacings are both indexed by scale, so scale must stay within 0..3 or
     * paintCandles, paintVolume and xOf will index past the end.
     */
    public static int[] barWidths = {1, 3, 5, 7};     //各缩放级别的K线宽度
    public static int[] barSpacings = {2, 4, 6, 9};   //各缩放级别的K线间距
    /**
     * For intraday types xPositions[i] is the x of point i itself. For other types xPositions[k]
     * is the left edge of the bar for point start+k (see xOf).
     */
    public static int[] xPositions = null;            //各可见点的横坐标

    /**
     * configure cycles through these, so line i gets LINE_COLORS[i % 6] and a seventh line reuses
     * the first color.
     */
    private static final int[] LINE_COLORS = {
        0xFFFFFF, 0xFFFF00, 0xFF00FF, 0x00FF00, 0x00FFFF, 0xFF8000
    };

    //图表区
    public int type = 0;                //指标类型
    /**
     * Missing points hold NONE, and the drawing and range code skips them.
     */
    public long[][] values = null;      //各指标线的值 [线][点]
    public int lineCount = 0;           //指标线条数
    public String[] titles = new String[0];
    public String secondTitle = null;
    public int[] colors = new int[0];
    /**
     * configure sets each MA line to its period and every other line to 1, so in practice only an
     * MA line with a non-positive period is hidden.
     */
    public int[] linePeriods = new int[0];  //各线的周期参数，<=0 不画
    public int digits = 4;              //数值的定点位数
    public int decimals = 2;            //显示的小数位数
    public long maxValue = 0L;
    public long minValue = 0L;
    public boolean overlay = false;     //图表区：叠加指标；内容面板：被遮盖（画半透明遮罩）

    //内容面板
    public int x;
    public int y;
    public int visibleRows;             //一屏的行数
    public int rowHeight;               //行高(不含1像素行间隔)
    public int titleBarY = 0;         //标题栏的绘制位置，交给 PageCanvas.paintTitleBarAt
    public String title = null;
    public boolean titleVisible = true;
    public char selection = '\0';       //选中行
    public int rowCount = 0;
    protected unnamed.TableLayout format = null;
    protected String note = null;
    protected String[] columnNames = null;
    protected String[][] tableData = null;
    protected int[][] tableColors = null;

    /**
     * 清空视窗，新数据整批载入前调用
     */
    public static void reset() {
        // visibleCount and scale are kept across a reset, so the zoom level survives reloading
        // data.
        count = 0;
        cursor = 0;
        start = 0;
        capacity = 0;
        xPositions = null;
    }

    /**
     * 图表区
     * @param owner 所在画布
     * @param bounds {x, y, 宽, 高}
     */
    public Pane(PageCanvas owner, int[] bounds) {
        // bounds is {x, y, w, h}, while the super constructor wants (top, left, bottom, right).
        // For example {10, 40, 200, 100} becomes top 40, left 10, bottom 140, right 210.
        super(bounds[1], bounds[0], bounds[1] + bounds[3], bounds[0] + bounds[2]);
        setCanvas(owner);
        this.x = left;
        this.y = top;
    }

    /**
     * 内容面板，参数顺序 (top, left, bottom, right)
     */
    public Pane(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
        this.x = left;
        this.y = top;
        this.rowHeight = AppConfig.getLineHeight();
        // The usable height excludes the title bar, and each row takes rowHeight plus a 1-pixel
        // gap. With height 200, title 20 and rowHeight 17: 180 / 18 gives 10 rows.
        int h = paneHeight() - AppConfig.getTitleHeight();
        this.visibleRows = h > 0 ? h / (rowHeight + 1) : 0;
    }

    // ------------------------------------------------------------------ 图表区

    public final int getType() {
        return type;
    }

    /**
     * 设置指标类型，决定线条数、名称、颜色和数值格式
     */
    public void setType(int t) {
        // The old values and range are dropped because the line count and meaning change with the
        // type.
        type = t;
        values = null;
        maxValue = 0L;
        minValue = 0L;
        secondTitle = null;
        digits = 4;
        decimals = 2;
        switch (t) {
        case 1:
        case 66:
        case 14:
            // These types show whole numbers; every other type keeps 2 decimals of the 4-digit
            // fixed-point value.
            decimals = 0;
            break;
        default:
            break;
        }
        // With a null record, server-driven types get zero lines here, and their real line count
        // only appears when calculate passes a record.
        configure(null);
    }

    public final void setFormat(int digits, int decimals) {
        this.digits = digits;
        this.decimals = decimals;
    }

    public final long[][] getValues() {
        return values;
    }

    public final boolean isRangeEmpty() {
        return maxValue <= minValue;
    }

    /**
     * 设置数据点数，保证每条线有足够的空间
     */
    public void setCount(int n) {
        if (n < 0) {
            n = 0;
        }
        // Only row 0 is length-checked, which relies on all rows being allocated together.
        // Reallocation discards existing values rather than copying them.
        if (values == null || values.length != lineCount ||
                (lineCount > 0 && values[0].length < n)) {
            values = new long[lineCount][n];
        }
    }

    /**
     * 按指标类型设置线条。本地计算的指标取 MainCanvas.techParams 中的周期参数，
     * 服务器下发的指标按数据中的指标列（见 lineColumns）决定线条数，名称取数据中的指标线名称。
     */
    private void configure(RecordCurrent record) {
        String[] names;
        int[] periods;
        switch (type) {
        case 17:
        case 1:
        case 66: {
            // Type 66 reads the same period table row as type 1, so both show identical MA
            // periods.
            periods = paramsOf(type == 17 ? 17 : 1);
            names = new String[periods.length];
            for (int i = 0; i < periods.length; i++) {
                names[i] = "MA" + periods[i];
            }
            break;
        }
        case 2:
            periods = paramsOf(2);
            names = new String[] {"DIF", "DEA", "MACD"};
            break;
        case 3:
            periods = paramsOf(3);
            names = new String[] {"K", "D", "J"};
            break;
        case 5:
        case 7:
        case 10: {
            periods = paramsOf(type);
            String name = type == 5 ? "RSI" : (type == 7 ? "WR" : "VR");
            names = new String[periods.length];
            for (int i = 0; i < periods.length; i++) {
                names[i] = name + periods[i];
            }
            break;
        }
        case 14:
            periods = null;
            names = new String[] {"VOL"};
            break;
        case 15:
            periods = null;
            names = new String[] {"价格", "均价"};
            break;
        case 16:
            periods = null;
            names = new String[] {"指数", "领先"};
            break;
        case 19:
            periods = null;
            names = new String[] {"值"};
            break;
        case 20:
            periods = null;
            names = new String[] {"值"};
            secondTitle = "次";
            break;
        default: {
            //服务器下发的指标：指标数据(40..52)和叠加指标(67)的第0、2列，其他为第7列起的附加列
            periods = null;
            // Type 67 takes its line names and columns from the overlay record attached to the
            // main record. When the record is null, lineColumns returns an empty array and no line
            // is configured.
            RecordCurrent src = type == 67 && record != null ? record.overlay : record;
            int[] cols = lineColumns(src);
            names = new String[cols.length];
            for (int i = 0; i < cols.length; i++) {
                // A missing or short titles array leaves the extra lines with empty names rather
                // than failing.
                names[i] = src.titles != null && i < src.titles.length ? src.titles[i] : "";
            }
            break;
        }
        }
        lineCount = names.length;
        titles = names;
        linePeriods = new int[lineCount];
        // There are at least two colors even with one line, because other code may read colors[1].
        colors = new int[Math.max(lineCount, 2)];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = LINE_COLORS[i % LINE_COLORS.length];
        }
        for (int i = 0; i < lineCount; i++) {
            // Only the MA types carry their real period into linePeriods. Indicators such as MACD,
            // KDJ and RSI always get 1, so they are always drawn.
            linePeriods[i] = periods != null && (type == 17 || type == 1 || type == 66) ? periods[i] : 1;
        }
        // A stale values array with the wrong number of rows is dropped so later indexing by line
        // cannot go out of bounds.
        if (values != null && values.length != lineCount) {
            values = null;
        }
    }

    /**
     * 某指标的周期参数
     */
    private static int[] paramsOf(int t) {
        // Each table row is laid out as {type, count, p0, p1, ...}. For example {5, 3, 6, 12, 24}
        // yields periods {6, 12, 24}. An unknown type yields an empty array, which means zero
        // lines.
        int[][] table = MainCanvas.techParams;
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == t) {
                int n = table[i][1];
                int[] periods = new int[n];
                for (int k = 0; k < n; k++) {
                    periods[k] = table[i][2 + k];
                }
                return periods;
            }
        }
        return new int[0];
    }

    /**
     * 计算指标线
     */
    public void calculate(RecordCurrent record) {
        configure(record);
        int n = record != null && record.data != null ? record.getCount() : 0;
        // Each calculate allocates fresh arrays sized to the record, so values never keep points
        // from a previous record.
        values = new long[lineCount][n];
        if (n == 0) {
            return;
        }
        long[][] data = record.data;
        switch (type) {
        case 17:
            for (int j = 0; j < lineCount; j++) {
                average(data, 2, linePeriods[j], values[j], n);
            }
            break;
        case 1:
        case 66:
            for (int j = 0; j < lineCount; j++) {
                average(data, 0, linePeriods[j], values[j], n);
            }
            break;
        case 2:
            calcMacd(data, n);
            break;
        case 3:
            calcKdj(data, n);
            break;
        case 5:
            for (int j = 0; j < lineCount; j++) {
                // paramsOf(5) is looked up again for each line; it returns the same periods
                // configure used, so index j lines up with the line names.
                calcRsi(data, n, paramsOf(5)[j], values[j]);
            }
            break;
        case 7:
            for (int j = 0; j < lineCount; j++) {
                calcWr(data, n, paramsOf(7)[j], values[j]);
            }
            break;
        case 10:
            for (int j = 0; j < lineCount; j++) {
                calcVr(data, n, paramsOf(10)[j], values[j]);
            }
            break;
        case 14:
            copyColumn(data, 0, values[0], n);
            break;
        case 15:
        case 16:
            //价格为0表示该分钟还没有数据
            copyColumn(data, 2, values[0], n);
            copyColumn(data, 3, values[1], n);
            // Both columns treat 0 as no data yet, so the line breaks instead of dropping to the
            // axis.
            for (int j = 0; j < 2; j++) {
                for (int i = 0; i < n; i++) {
                    if (values[j][i] == 0L) {
                        values[j][i] = NONE;
                    }
                }
            }
            break;
        case 19:
        case 20:
            copyColumn(data, 0, values[0], n);
            break;
        default: {
            RecordCurrent src = type == 67 ? record.overlay : record;
            int[] cols = lineColumns(src);
            for (int j = 0; j < lineCount && j < cols.length; j++) {
                // The copy is limited to the overlay's own length; any points beyond it are filled
                // with NONE by copyColumn.
                copyColumn(src.data, cols[j], values[j], Math.min(n, src.data.length));
            }
            break;
        }
        }
    }

    /**
     * 服务器指标线所在的数据列
     */
    private int[] lineColumns(RecordCurrent src) {
        if (src == null || src.data == null) {
            return new int[0];
        }
        // Columns 0 to 6 are the fixed record fields, so for example a record with 10 fields gives
        // extra indicator columns {7, 8, 9}.
        int columns = src.fieldCount();
        if ((type >= 40 && type <= 52) || type == 67) {
            //分时BBD(50/51)的数据包代替分时数据，第2、3列是价格和均价
            return columns > 2 && type != 50 && type != 51 ? new int[] {0, 2} : new int[] {0};
        }
        int[] cols = new int[Math.max(columns - 7, 0)];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = 7 + i;
        }
        return cols;
    }

    private static void copyColumn(long[][] data, int col, long[] out, int n) {
        for (int i = 0; i < n && i < out.length; i++) {
            // A null row or a row too short for col yields NONE rather than an exception.
            out[i] = data[i] != null && col < data[i].length ? data[i][col] : NONE;
        }
        // Slots past n are cleared to NONE so nothing from earlier data can be drawn.
        for (int i = n; i < out.length; i++) {
            out[i] = NONE;
        }
    }

    /** n日简单平均 */
    private static void average(long[][] data, int col, int period, long[] out, int n) {
        long sum = 0L;
        for (int i = 0; i < n; i++) {
            // This is a running window sum: add the new point and subtract the one that left the
            // window. With period 3 and inputs 10, 20, 30, 40 the output is NONE, NONE, 20, 30.
            sum += data[i][col];
            if (period > 0 && i >= period) {
                sum -= data[i - period][col];
            }
            // Integer division truncates the mean. A non-positive period makes the whole line
            // NONE.
            out[i] = period > 0 && i >= period - 1 ? sum / period : NONE;
        }
    }

    private void calcMacd(long[][] data, int n) {
        int[] params = paramsOf(2);
        int shortN = params.length > 0 ? params[0] : 12;
        int longN = params.length > 1 ? params[1] : 26;
        int midN = params.length > 2 ? params[2] : 9;
        // Both EMAs are seeded with the first close so DIF starts at 0. DEA starts at 0 and warms
        // up over the first points.
        long emaS = data[0][2];
        long emaL = data[0][2];
        long dea = 0L;
        for (int i = 0; i < n; i++) {
            long c = data[i][2];
            // Each EMA is computed as (2·close + (N−1)·prev) / (N+1), using integer arithmetic
            // that truncates at each step. With N = 12 the new value is (2c + 11·prev) / 13.
            emaS = (2 * c + (shortN - 1) * emaS) / (shortN + 1);
            emaL = (2 * c + (longN - 1) * emaL) / (longN + 1);
            long dif = emaS - emaL;
            dea = (2 * dif + (midN - 1) * dea) / (midN + 1);
            values[0][i] = dif;
            values[1][i] = dea;
            // The MACD histogram is twice DIF minus DEA; paint draws this third line as red or
            // green columns.
            values[2][i] = 2 * (dif - dea);
        }
    }

    private void calcKdj(long[][] data, int n) {
        int[] params = paramsOf(3);
        // Missing or non-positive parameters fall back to 9, 3, 3, which also keeps the divisions
        // by m1 and m2 safe.
        int period = params.length > 0 && params[0] > 0 ? params[0] : 9;
        int m1 = params.length > 1 && params[1] > 0 ? params[1] : 3;
        int m2 = params.length > 2 && params[2] > 0 ? params[2] : 3;
        // K and D start at 500000, which is 50 in the four-decimal fixed-point scale.
        long k = 500000L;
        long dv = 500000L;
        for (int i = 0; i < n; i++) {
            long hi = data[i][3];
            long lo = data[i][4];
            // The window is the current point plus up to period−1 earlier points, shrinking at the
            // start of the data.
            for (int j = Math.max(0, i - period + 1); j < i; j++) {
                hi = Math.max(hi, data[j][3]);
                lo = Math.min(lo, data[j][4]);
            }
            // RSV is the close's position between the window's low and high, scaled by 1000000.
            // For example, hi 120000, lo 100000 and close 110000 give 500000. A flat window reuses
            // the previous K, so K does not move.
            long rsv = hi > lo ? (data[i][2] - lo) * 1000000L / (hi - lo) : k;
            k = ((m1 - 1) * k + rsv) / m1;
            dv = ((m2 - 1) * dv + k) / m2;
            values[0][i] = k;
            values[1][i] = dv;
            // J is 3K − 2D and can go above 100 or below 0, since it is not clamped.
            values[2][i] = 3 * k - 2 * dv;
        }
    }

    private static void calcRsi(long[][] data, int n, int period, long[] out) {
        long up = 0L;
        long all = 0L;
        for (int i = 0; i < n; i++) {
            if (period <= 0 || i == 0) {
                out[i] = NONE;
                continue;
            }
            long diff = data[i][2] - data[i - 1][2];
            // Gains and absolute moves are both smoothed as (x + (N−1)·prev) / N, starting from 0.
            // RSI is their ratio, scaled by 1000000 to give a percentage.
            up = (Math.max(diff, 0L) + (period - 1) * up) / period;
            all = (Math.abs(diff) + (period - 1) * all) / period;
            // The first period points stay NONE while the averages warm up. A series with no
            // movement at all gives 0.
            out[i] = i < period ? NONE : (all > 0 ? up * 1000000L / all : 0L);
        }
    }

    private static void calcWr(long[][] data, int n, int period, long[] out) {
        for (int i = 0; i < n; i++) {
            // The first period−1 points lack a full window and stay NONE.
            if (period <= 0 || i < period - 1) {
                out[i] = NONE;
                continue;
            }
            long hi = data[i][3];
            long lo = data[i][4];
            for (int j = i - period + 1; j < i; j++) {
                hi = Math.max(hi, data[j][3]);
                lo = Math.min(lo, data[j][4]);
            }
            // The result is the distance of the close below the window high, as a share of the
            // high−low range scaled by 1000000. A flat window gives 0.
            out[i] = hi > lo ? (hi - data[i][2]) * 1000000L / (hi - lo) : 0L;
        }
    }

    private static void calcVr(long[][] data, int n, int period, long[] out) {
        for (int i = 0; i < n; i++) {
            // This needs i ≥ period, not period−1, because each point in the window compares
            // against the one before it (data[j−1]).
            if (period <= 0 || i < period) {
                out[i] = NONE;
                continue;
            }
            long upVol = 0L;
            long downVol = 0L;
            long flatVol = 0L;
            for (int j = i - period + 1; j <= i; j++) {
                long diff = data[j][2] - data[j - 1][2];
                if (diff > 0) {
                    upVol += data[j][0];
                } else if (diff < 0) {
                    downVol += data[j][0];
                } else {
                    flatVol += data[j][0];
                }
            }
            // Volume on unchanged points is split half to each side. If there is no down or flat
            // volume the ratio is undefined and the point stays NONE.
            long den = downVol + flatVol / 2;
            out[i] = den > 0 ? (upVol + flatVol / 2) * 1000000L / den : NONE;
        }
    }

    private static boolean isIntraday(int t) {
        return t == 14 || t == 15 || t == 16 || t == 50 || t == 51;
    }

    /** 可见区第一个点；MainCanvas.getVisibleStart() 把起点限制在数据范围内 */
    private int firstVisible() {
        // Intraday panes always draw from point 0 because their x positions cover the whole
        // session.
        return isIntraday(type) ? 0 : MainCanvas.getVisibleStart();
    }

    private int lastVisible(int n) {
        if (isIntraday(type)) {
            return n;
        }
        // The end is clamped to n so a viewport wider than the data does not read past it.
        return Math.min(start + visibleCount, n);
    }

    /**
     * 按可见区计算值域
     */
    public void updateRange(RecordCurrent record) {
        if (record == null || record.data == null || values == null) {
            return;
        }
        // count may be ahead of or behind the record, so the smaller of the two bounds the scan.
        int n = Math.min(count, record.getCount());
        int from = firstVisible();
        int to = lastVisible(n);
        long max = Long.MIN_VALUE;
        long min = Long.MAX_VALUE;
        long[][] data = record.data;
        for (int i = from; i < to; i++) {
            if (type == 17) {
                max = Math.max(max, data[i][3]);
                min = Math.min(min, data[i][4]);
            } else if (type == 1 || type == 66 || type == 14) {
                max = Math.max(max, data[i][0]);
                min = 0L;
            }
            for (int j = 0; j < lineCount && j < values.length; j++) {
                if (linePeriods[j] <= 0 || i >= values[j].length) {
                    continue;
                }
                long v = values[j][i];
                // Integer.MIN_VALUE is treated as a second no-value marker and is also left out of
                // the range.
                if (v == NONE || v == Integer.MIN_VALUE) {
                    continue;
                }
                max = Math.max(max, v);
                min = Math.min(min, v);
            }
        }
        // If no point contributed, max is still below min. The range becomes 0..0, which
        // isRangeEmpty reports, so the paint methods draw nothing.
        if (max < min) {
            maxValue = 0L;
            minValue = 0L;
            return;
        }
        if (type == 2 || type == 40 || type == 41 || type == 45 || type == 47) {
            // These types draw around a zero axis, so zero is forced into the range to keep the
            // axis on screen.
            max = Math.max(max, 0L);
            min = Math.min(min, 0L);
        }
        if (max == min) {
            // A flat range is widened by one unit on each side so yOf has a non-zero divisor and
            // the line sits in the middle.
            max += 1;
            min -= 1;
        }
        maxValue = max;
        minValue = min;
    }

    /** 数值对应的纵坐标 */
    private int yOf(long v) {
        // One pixel is kept clear at the top and bottom. For example top 0 and bottom 102 give h =
        // 100; with range 100..200, v = 150 maps to 1 + 50·100/100 = 51.
        int h = bottom - top - 2;
        long range = maxValue - minValue;
        if (range <= 0L || h <= 0) {
            return top + 1 + Math.max(h, 0) / 2;
        }
        // Out-of-range values are clamped to the edges rather than drawn outside the pane.
        if (v > maxValue) {
            v = maxValue;
        } else if (v < minValue) {
            v = minValue;
        }
        return top + 1 + (int) ((maxValue - v) * h / range);
    }

    /** 第i个点的横坐标（K线为柱中间） */
    private int xOf(int i) {
        if (xPositions == null) {
            // −1 means the point has no x, and every caller skips such points.
            return -1;
        }
        if (isIntraday(type)) {
            return i < xPositions.length ? xPositions[i] : -1;
        }
        int k = i - start;
        if (k < 0 || k >= xPositions.length) {
            return -1;
        }
        // Half the bar width is added so lines pass through the middle of the bars drawn by
        // paintCandles and paintVolume.
        return xPositions[k] + barWidths[scale] / 2;
    }

    /**
     * 画指标线
     */
    public void paint(Graphics g, RecordCurrent record, int from, int to) {
        if (type == 67 && record != null) {
            //叠加指标在切换时不单独计算，画时从附着的叠加数据取
            calculate(record);
            updateRange(record);
        }
        if (values == null || isRangeEmpty()) {
            return;
        }
        if (type == 14) {
            //分时成交量柱
            g.setColor(colors[0]);
            int base = bottom - 1;
            // Each volume point is a 1-pixel vertical line from its value down to the pane's
            // bottom row.
            for (int i = from; i < to && i < values[0].length; i++) {
                int px = xOf(i);
                if (px >= 0 && values[0][i] != NONE) {
                    g.drawLine(px, yOf(values[0][i]), px, base);
                }
            }
            return;
        }
        int firstLine = 0;
        if (type == 40 || type == 41 || type == 45 || type == 47) {
            firstLine = 1; //第一条线已画成柱
        }
        // Type 20 draws only its first line even if more lines are configured.
        int lines = type == 20 ? 1 : lineCount;
        for (int j = firstLine; j < lines && j < values.length; j++) {
            if (linePeriods[j] <= 0) {
                continue;
            }
            if (type == 2 && j == 2) {
                paintColumns(g, values[2], from, to, 0xFF0000, 0x00FF00);
                continue;
            }
            g.setColor(colors[j]);
            int lastX = -1;
            int lastY = 0;
            for (int i = from; i < to && i < values[j].length; i++) {
                long v = values[j][i];
                int px = xOf(i);
                if (v == NONE || v == Integer.MIN_VALUE || px < 0) {
                    // Resetting lastX breaks the polyline, so a gap or an off-screen point does
                    // not get joined to the next drawn point.
                    lastX = -1;
                    continue;
                }
                int py = yOf(v);
                if (lastX >= 0) {
                    g.drawLine(lastX, lastY, px, py);
                }
                lastX = px;
                lastY = py;
            }
        }
    }

    /** 以零轴为基准的柱 */
    private void paintColumns(Graphics g, long[] v, int from, int to, int upColor, int downColor) {
        // Columns grow from the y of zero. When zero is outside the range, yOf clamps it to the
        // nearest edge.
        int zero = yOf(0L);
        for (int i = from; i < to && i < v.length; i++) {
            if (v[i] == NONE || v[i] == Integer.MIN_VALUE) {
                continue;
            }
            int px = xOf(i);
            if (px < 0) {
                continue;
            }
            // Zero counts as a rise and takes upColor.
            g.setColor(v[i] >= 0L ? upColor : downColor);
            g.drawLine(px, zero, px, yOf(v[i]));
        }
    }

    /**
     * 画K线
     */
    public void paintCandles(Graphics g, RecordCurrent record, int from, int to) {
        if (record == null || record.data == null || isRangeEmpty() || xPositions == null) {
            return;
        }
        int w = barWidths[scale];
        // Column 5 is read as open, 2 as close, 3 as high and 4 as low. A rising or flat bar is
        // red and a falling bar is cyan.
        for (int i = from; i < to && i < record.data.length; i++) {
            int k = i - start;
            if (k < 0 || k >= xPositions.length) {
                continue;
            }
            long[] row = record.data[i];
            long open = row[5];
            long close = row[2];
            int left = xPositions[k];
            int mid = left + w / 2;
            int yOpen = yOf(open);
            int yClose = yOf(close);
            g.setColor(close >= open ? 0xFF0000 : 0x00FFFF);
            // The wick is drawn first so the body drawn over it hides the part between open and
            // close.
            g.drawLine(mid, yOf(row[3]), mid, yOf(row[4]));
            int yTop = Math.min(yOpen, yClose);
            int h = Math.abs(yOpen - yClose);
            if (close >= open) {
                // A rising bar is hollow: its interior is filled black, then outlined in red.
                // drawRect with width w−1 covers exactly w pixels.
                g.setColor(0);
                g.fillRect(left, yTop, w, h);
                g.setColor(0xFF0000);
                g.drawRect(left, yTop, w - 1, h);
            } else {
                // A falling bar is filled one pixel taller so that open equal to close still shows
                // as a line.
                g.fillRect(left, yTop, w, h + 1);
            }
        }
    }

    /**
     * 画成交量柱
     */
    public void paintVolume(Graphics g, RecordCurrent record, int from, int to) {
        if (record == null || record.data == null || isRangeEmpty() || xPositions == null) {
            return;
        }
        int w = barWidths[scale];
        int base = bottom - 1;
        for (int i = from; i < to && i < record.data.length; i++) {
            int k = i - start;
            if (k < 0 || k >= xPositions.length) {
                continue;
            }
            long[] row = record.data[i];
            // Column 0 is the bar height. A rise compares column 2 against column 5, the same test
            // as paintCandles, so both panes use the same color for each point.
            int yv = yOf(row[0]);
            boolean up = row[2] >= row[5];
            g.setColor(up ? 0xFF0000 : 0x00FFFF);
            if (up) {
                // A rising bar is an outline from the value down to base; a falling one is filled,
                // with +1 so it reaches base.
                g.drawRect(xPositions[k], yv, w - 1, base - yv);
            } else {
                g.fillRect(xPositions[k], yv, w, base - yv + 1);
            }
        }
    }

    /**
     * 第一条指标线画成以零轴为基准的柱，正值 upColor，负值 downColor
     */
    public void paintBars(Graphics g, RecordCurrent record, int from, int to, int upColor, int downColor) {
        if (values == null || values.length == 0 || isRangeEmpty()) {
            return;
        }
        paintColumns(g, values[0], from, to, upColor, downColor);
    }

    /**
     * 服务器指标(主力买卖)：第一条线画成柱，从 from 起画满一屏
     */
    public void paintIndicator(Graphics g, RecordCurrent record, int from) {
        if (record == null || values == null || values.length == 0 || isRangeEmpty()) {
            return;
        }
        // The end is capped at count so a short series is not read past its last point.
        paintColumns(g, values[0], from, Math.min(from + visibleCount, count), 0xFF0000, 0x00FF00);
    }

    /**
     * 服务器没有下发指标数值而给出说明文字时，在图表区中间显示该文字
     */
    public void paintOverlay(Graphics g, RecordCurrent record) {
        if (record == null || record.indicatorData == null) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.setFont(AppConfig.getFont());
        int cx = (left + right) / 2;
        // Subtracting the font height centers the text block vertically, because it is drawn
        // anchored at its top.
        int cy = (top + bottom - g.getFont().getHeight()) / 2;
        g.drawString(record.indicatorData, cx, cy, Graphics.TOP | Graphics.HCENTER);
    }

    // ------------------------------------------------------------------ 内容面板

    public final int paneWidth() {
        return right - left;
    }

    public final int paneHeight() {
        return bottom - top;
    }

    public unnamed.TableLayout getFormat() {
        return format;
    }

    /**
     * 设置页面布局描述（分栏数、单元格标记）
     */
    public void setFormat(unnamed.TableLayout f) {
        format = f;
    }

    public void setNote(String s) {
        note = s;
    }

    public void setTitle(String s) {
        title = s;
    }

    public void setTitleVisible(boolean visible) {
        titleVisible = visible;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public String[][] getTableData() {
        return tableData;
    }

    /**
     * 页面的行：第0行是列名，其后是各数据行（见 RecordCurrent.rows）
     */
    public void setRows(String[][] rows) {
        if (rows == null || rows.length == 0) {
            columnNames = null;
            tableData = null;
            return;
        }
        columnNames = rows[0];
        tableData = new String[rows.length - 1][];
        // The row arrays are shared, not cloned, so later changes to rows show in tableData. A
        // single header row leaves tableData empty rather than null.
        System.arraycopy(rows, 1, tableData, 0, tableData.length);
    }

    /**
     * 设置数据，缺省保存下来供 getTableData() 取用
     */
    public void setData(String[][] data, int[][] colors) {
        tableData = data;
        tableColors = colors;
        // rowCount follows data's length, but data is stored by reference.
        rowCount = data == null ? 0 : data.length;
    }

    public void refreshPanel() {
        repaint();
    }

    public void paint(Graphics g) {
        // Painting starts below the title bar, which PageCanvas draws separately.
        paintArea(g, left, top + AppConfig.getTitleHeight(), right, bottom, false);
        // overlay here means this pane is covered, and drawOverlay receives that flag.
        PageCanvas.drawOverlay(g, overlay);
    }

    /**
     * 画面板底色和标题行，(x, y) 左上角，(x2, y2) 右下角
     */
    public void paintArea(Graphics g, int x, int y, int x2, int y2, boolean withSelection) {
        g.setColor(AppConfig.theme.getBackgroundColor());
        // Both the fill width and height come from the corner coordinates, so x2 and y2 are
        // exclusive.
        g.fillRect(x, y, x2 - x, y2 - y);
        paintCaption(g, x, y, x2);
    }

    /**
     * 画正文区底色和标题行，再设好正文字体，返回正文起始的纵坐标
     */
    protected int paintBody(Graphics g, Font font) {
        g.setFont(font);
        int y0 = top + AppConfig.getTitleHeight();
        g.setColor(AppConfig.theme.getBackgroundColor());
        g.fillRect(left, y0, paneWidth(), bottom - y0);
        y0 = paintCaption(g, left, y0, right);
        // The font is set again because paintCaption switches to the shared caption font.
        g.setFont(font);
        return y0;
    }

    /**
     * 标题栏下方的标题行（setTitleVisible(true) 且有标题时），返回其下的纵坐标
     */
    protected int paintCaption(Graphics g, int x, int y, int x2) {
        if (!titleVisible || title == null) {
            return y;
        }
        g.setFont(AppConfig.getFont());
        g.setColor(AppConfig.theme.getTextColor());
        g.drawString(title, (x + x2) / 2, y, Graphics.TOP | Graphics.HCENTER);
        // A 1-pixel rule under the title uses the same gap as between rows, so the next content
        // starts at y + rowHeight + 1.
        g.drawLine(x, y + rowHeight, x2, y + rowHeight);
        return y + rowHeight + 1;
    }

    /**
     * 按键的公共处理，再交给 handleKey
     */
    public boolean onKeyPress(int keyCode) {
        return handleKey(keyCode);
    }

    public boolean handleKey(int keyCode) {
        // Subclasses override handleKey; returning false tells the caller the key was not handled.
        return false;
    }

    public boolean onKeyUp(int keyCode) {
        // A key release goes through the same path as a press, so handleKey receives both.
        return onKeyPress(keyCode);
    }

    public boolean onPointerDown(int x, int y) {
        return onPointerPressed(x, y);
    }

    public boolean onPointerUp(int x, int y) {
        return onPointerReleased(x, y);
    }

    public boolean onPointerDrag(int x, int y) {
        return onPointerDragged(x, y);
    }

    /**
     * 状态通知：1 显示，2 隐藏，4 取得焦点，8 失去焦点
     */
    public void applyState(int state) {
        // Only focus changes are forwarded, as the activate and deactivate key codes. States 1 and
        // 2 do nothing here.
        if (state == 4) {
            handleKey(AppConfig.keyActivate);
        } else if (state == 8) {
            handleKey(AppConfig.keyDeactivate);
        }
    }
}
