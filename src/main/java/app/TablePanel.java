/*
 * Draws a table of string rows with per-cell colours, an optional header row, a highlighted
 * selection, a scroll bar and an optional page bar, and moves the selection from keys and touches.
 * setData and setRow store rows and call measureColumns, which caches the column names and natural
 * widths once per data change. Each paint then spreads those widths over the current width into
 * columnX and records pageRows, rowsTop, rowsLeft and rowsRight. The key and pointer handlers read
 * these recorded values, so touches map to rows only after a paint. Select or Enter, or a tap on
 * the already selected row, passes the row to the UI's selectItem.
 */
package app;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 表格面板：标题、列名、各行数据和颜色、选中行、上下滚动、分页条和滚动条。
 * 构造参数顺序 (top, left, bottom, right)。
 */
public class TablePanel extends Pane implements TableView {
    /**
     * Built as (x, y, width, height), unlike the (top, left, bottom, right) order of the
     * constructor.
     */
    public unnamed.Cell area;               //面板区域
    public boolean pageBarVisible = false;  //是否显示分页条
    public unnamed.Pager pager = null; //分页条
    protected String[] headers = null;      //列名，为null时不画表头
    protected int[] columnFlags = null;     //各列对齐：0 左，1 居中，2 右
    private int topRow = 0;                 //第一个可见行
    private boolean embedded = false;       //嵌在其他面板中（不画底色）
    private boolean scrollBarVisible = true;
    private boolean active = true;          //有焦点时画选中行
    private int pageRows = 0;               //上次绘制时一屏的行数
    private int rowsTop = 0;                //上次绘制时第一行的纵坐标
    private int rowsLeft = 0;
    private int rowsRight = 0;
    private String[] names = null;          //列名（见 namesOf），设数据时与 widths 一起算
    private int[] widths = new int[0];      //各列最宽的列名或单元格加列间距，设数据时算
    /**
     * Holds cols + 1 entries, so column k spans columnX[k] up to columnX[k + 1].
     */
    private int[] columnX = new int[1];     //上次绘制时各列左边的横坐标，末项为最后一列的右边

    public TablePanel(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
        area = new unnamed.Cell(left, top, right - left, bottom - top);
        // Until the first paint computes it, paging and showSelection use the pane's visibleRows.
        pageRows = visibleRows;
    }

    // ---------------------------------------------------------------- TableView

    public void paint(int[] bounds, Graphics g) {
        // bounds is read as x, y, right edge, bottom edge, in the order paintArea takes them.
        paintArea(g, bounds[0], bounds[1], bounds[2], bounds[3], true);
    }

    public void setData(String[][] data, int[][] colors) {
        storeData(data);
        tableColors = colors;
        measureColumns();
        //刷新数据时保留选中行和滚动位置
        if (selection >= rowCount) {
            selection = '\0';
        }
        if (topRow >= rowCount) {
            topRow = 0;
        }
        invalidate();
    }

    public void setSelected(int index) {
        if (index < 0 || index >= rowCount) {
            return;
        }
        selection = (char) index;
        showSelection();
    }

    public int getSelected() {
        return selection;
    }

    public int getCount() {
        return rowCount;
    }

    public void setOffset(int offset) {
        // Only negative offsets are clamped; the paint loop stops at shownRows, so an offset past
        // the end draws no rows.
        topRow = offset < 0 ? 0 : offset;
    }

    // ---------------------------------------------------------------- 数据

    /**
     * 只保存数据，不重设颜色和滚动位置
     */
    public void storeData(String[][] data) {
        tableData = data;
        // A null table counts as zero rows.
        rowCount = data == null ? 0 : data.length;
    }

    /**
     * 用新数据替换选中行
     */
    public void setRow(String[] values) {
        // Only replaces a row that exists; widths are measured again because the new cells may be
        // wider.
        if (tableData != null && selection < tableData.length) {
            tableData[selection] = values;
            measureColumns();
            invalidate();
        }
    }

    public void setEmbedded(boolean on) {
        embedded = on;
    }

    public void setScrollBarVisible(boolean visible) {
        scrollBarVisible = visible;
    }

    public int getTopRow() {
        return topRow;
    }

    public void invalidate() {
        repaint();
    }

    public void repaintArea(int x, int y, int w, int h) {
        repaintRegion(x, y, w, h);
    }

    // ---------------------------------------------------------------- 绘制

    public void paint(Graphics g) {
        int y0 = top + AppConfig.getTitleHeight();
        if (!embedded) {
            g.setColor(AppConfig.theme.getBackgroundColor());
            g.fillRect(left, y0, right - left, bottom - y0);
        }
        // paintCaption returns the y just below the caption, where the table starts.
        y0 = paintCaption(g, left, y0, right);
        paintArea(g, left, y0, right, bottom, true);
        // Drawn last so the overlay sits above the table.
        PageCanvas.drawOverlay(g, overlay);
    }

    /**
     * 在 (x, y)-(x2, y2) 中画表格，withSelection 为 true 时画选中行
     */
    public void paintArea(Graphics g, int x, int y, int x2, int y2, boolean withSelection) {
        Theme theme = AppConfig.theme;
        Font font = AppConfig.getFont();
        g.setFont(font);
        if (!embedded) {
            g.setColor(theme.getBackgroundColor());
            g.fillRect(x, y, x2 - x, y2 - y);
        }
        int[] w = widths;
        int cols = w.length;
        int rowTop = y;
        // Reserves one row plus a 1-pixel separator for the header, but only when there are names
        // and at least one column.
        if (names != null && cols > 0) {
            rowTop += rowHeight + 1;
        }
        int limit = y2;
        if (pageBarVisible && pager != null) {
            limit -= theme.getPageBarHeight();
        }
        // Each row takes rowHeight plus a 1-pixel gap; with limit 200, rowTop 40 and rowHeight 15
        // this gives 160 / 16 = 10 rows, and never fewer than 1.
        pageRows = Math.max((limit - rowTop) / (rowHeight + 1), 1);
        rowsTop = rowTop;
        rowsLeft = x;
        rowsRight = x2;
        // The bar appears only when rows overflow the page, and it takes the rightmost 3 pixels
        // away from the text.
        boolean bar = scrollBarVisible && rowCount > pageRows;
        int textRight = bar ? x2 - 3 : x2;
        layoutColumns(w, x, textRight);
        // rowTop was moved down only when a header is drawn.
        if (rowTop > y) {
            g.setColor(theme.getTextColor());
            paintRow(g, names, null, y, textRight);
            g.drawLine(x, rowTop - 1, x2, rowTop - 1);
        }
        int n = shownRows();
        for (int r = topRow; r < n && r - topRow < pageRows; r++) {
            int ry = rowTop + (r - topRow) * (rowHeight + 1);
            if (withSelection && active && r == selection) {
                g.setColor(theme.getHighlightColor());
                g.fillRect(x, ry, textRight - x, rowHeight + 1);
            }
            // A null row still gets the highlight but no text.
            if (tableData[r] != null) {
                int[] c = tableColors != null && r < tableColors.length ? tableColors[r] : null;
                paintRow(g, tableData[r], c, ry, textRight);
            }
        }
        if (bar) {
            int h = limit - rowTop;
            // Knob height is proportional to the visible share, at least 4 pixels: h 160, pageRows
            // 10, rowCount 40 gives 40. With topRow 15 it sits at rowTop + 120 * 15 / 30 = rowTop
            // + 60, and at topRow 30 it reaches the bottom.
            int knob = Math.max(h * pageRows / rowCount, 4);
            int pos = rowTop + (h - knob) * topRow / Math.max(rowCount - pageRows, 1);
            g.setColor(theme.getTextColor());
            g.drawLine(x2 - 2, rowTop, x2 - 2, limit - 1);
            g.fillRect(x2 - 3, pos, 3, knob);
        }
        if (pageBarVisible && pager != null) {
            pager.paint(g);
        }
    }

    /** 列名：setTable 给的表头，否则页面第0行(setRows)的列名；没有列名时为 null */
    private String[] namesOf() {
        // Returns null when every name is null, so an all-null header row draws no header.
        String[] names = headers != null ? headers : columnNames;
        for (int k = 0; names != null && k < names.length; k++) {
            if (names[k] != null) {
                return names;
            }
        }
        return null;
    }

    private int columnCountOf() {
        // Takes the larger of the name count and the length of the first non-null data row; later
        // rows do not widen the count.
        int n = names != null ? names.length : 0;
        for (int r = 0; r < shownRows(); r++) {
            if (tableData[r] != null) {
                n = Math.max(n, tableData[r].length);
                break;
            }
        }
        return n;
    }

    /** 有数据的行数 */
    private int shownRows() {
        // Guards against rowCount exceeding the stored array.
        return tableData == null ? 0 : Math.min(rowCount, tableData.length);
    }

    /**
     * 设数据时算一次列名和各列宽：该列最宽的列名或单元格加列间距
     */
    private void measureColumns() {
        Font font = AppConfig.getFont();
        names = namesOf();
        int cols = columnCountOf();
        int[] w = new int[cols];
        for (int k = 0; k < cols; k++) {
            // Starts from the header text width, widens to the widest cell in that column, then
            // adds the gap.
            w[k] = names != null && k < names.length && names[k] != null ? font.stringWidth(names[k]) : 0;
            for (int r = 0; r < shownRows(); r++) {
                String[] cells = tableData[r];
                if (cells != null && k < cells.length && cells[k] != null) {
                    w[k] = Math.max(w[k], font.stringWidth(cells[k]));
                }
            }
            w[k] += AppConfig.getColumnGap();
        }
        widths = w;
    }

    /**
     * 按 measureColumns 的列宽排列各列，有余的宽度平分给各列
     */
    private void layoutColumns(int[] w, int x, int x2) {
        int cols = w.length;
        int sum = 0;
        for (int k = 0; k < cols; k++) {
            sum += w[k];
        }
        // Spare width is split evenly: widths 30, 40, 50 in 150 pixels give extra 10 each, so
        // columnX is x, x+40, x+90, x+150. Any remainder of the division is left unused; if the
        // columns overflow, extra stays 0.
        int extra = cols > 0 && sum < x2 - x ? (x2 - x - sum) / cols : 0;
        if (columnX.length != cols + 1) {
            columnX = new int[cols + 1];
        }
        columnX[0] = x;
        for (int k = 0; k < cols; k++) {
            columnX[k + 1] = columnX[k] + w[k] + extra;
        }
    }

    /** 按 layoutColumns 的列宽画一行，超出 x2 的部分截去 */
    private void paintRow(Graphics g, String[] cells, int[] colors, int y, int x2) {
        int cols = columnX.length - 1;
        int textColor = AppConfig.theme.getTextColor();
        for (int k = 0; k < cols && k < cells.length; k++) {
            // Columns starting at or past the text edge are not drawn at all.
            if (columnX[k] >= x2) {
                break;
            }
            String s = cells[k];
            if (s == null) {
                continue;
            }
            if (colors != null) {
                int c = k < colors.length ? colors[k] : 0;
                //小于16的是表格数据中的单元格样式，其余为颜色值
                g.setColor(c == 0 ? textColor : (c < 16 ? RecordCurrent.styleColor(c) : c));
            } else {
                g.setColor(textColor);
            }
            int cx = columnX[k];
            int w = Math.min(columnX[k + 1], x2) - cx;
            // Without columnFlags the first column is left aligned and the rest right aligned.
            int align = columnFlags != null && k < columnFlags.length ? columnFlags[k] : (k == 0 ? 0 : 2);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // The clip is narrowed to the cell so long text is cut at the column edge, then
            // restored so later drawing is unaffected.
            g.clipRect(cx, y, w, rowHeight + 1);
            if (align == 1) {
                g.drawString(s, cx + w / 2, y, Graphics.TOP | Graphics.HCENTER);
            } else if (align == 2) {
                g.drawString(s, cx + w - 1, y, Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawString(s, cx + 1, y, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    // ---------------------------------------------------------------- 按键、触屏

    private void showSelection() {
        // Scrolls just enough to show the selection: with topRow 10 and pageRows 10, selecting row
        // 20 sets topRow to 11.
        if (selection < topRow) {
            topRow = selection;
        } else if (selection >= topRow + pageRows) {
            topRow = selection - pageRows + 1;
        }
        invalidate();
    }

    public boolean handleKey(int keyCode) {
        // Focus keys are handled before the empty-table check so focus changes work with no rows.
        if (keyCode == AppConfig.keyActivate) {
            active = true;
            invalidate();
            return true;
        }
        if (keyCode == AppConfig.keyDeactivate) {
            active = false;
            invalidate();
            return true;
        }
        if (rowCount <= 0) {
            return false;
        }
        if (keyCode == AppConfig.keyUp) {
            // Returning false at the first or last row lets the caller handle the key.
            if (selection == 0) {
                return false;
            }
            selection--;
            showSelection();
            return true;
        }
        if (keyCode == AppConfig.keyDown) {
            if (selection >= rowCount - 1) {
                return false;
            }
            selection++;
            showSelection();
            return true;
        }
        if (keyCode == AppConfig.keyLeft || keyCode == AppConfig.keyRight) {
            int page = Math.max(pageRows, 1);
            // Left and Right move a page: with pageRows 10, row 5 of 40 and Right, sel becomes 15,
            // clamped into 0..rowCount-1.
            int sel = selection + (keyCode == AppConfig.keyLeft ? -page : page);
            if (sel < 0) {
                sel = 0;
            } else if (sel >= rowCount) {
                sel = rowCount - 1;
            }
            if (sel == selection) {
                return false;
            }
            // topRow moves by the same amount so the selection keeps its place on screen, clamped
            // so the last page stays full.
            topRow += sel - selection;
            if (topRow > rowCount - page) {
                topRow = rowCount - page;
            }
            if (topRow < 0) {
                topRow = 0;
            }
            selection = (char) sel;
            showSelection();
            return true;
        }
        if (keyCode == AppConfig.keySelect || keyCode == AppConfig.keyEnter) {
            HexinMidlet.GetUI().selectItem((short) selection);
            return true;
        }
        return false;
    }

    /** 触点所在的行，不在表格中为 -1 */
    private int rowAt(int px, int py) {
        // Uses the row area recorded by the last paint; the header and anything above rowsTop
        // miss.
        if (px < rowsLeft || px >= rowsRight || py < rowsTop) {
            return -1;
        }
        int r = topRow + (py - rowsTop) / (rowHeight + 1);
        // Touches below the last visible or last existing row return -1.
        if (r - topRow >= pageRows || r >= rowCount) {
            return -1;
        }
        return r;
    }

    public boolean onPointerPressed(int px, int py) {
        // The base pane sees every press first; only a hit on a row moves the selection.
        super.onPointerPressed(px, py);
        int r = rowAt(px, py);
        if (r < 0) {
            return false;
        }
        selection = (char) r;
        invalidate();
        return true;
    }

    /**
     * 单击：点在选中行上时选中该项
     */
    public boolean onPointerClick(int px, int py) {
        int r = rowAt(px, py);
        if (r < 0) {
            return false;
        }
        // A first tap only selects; a tap on the already selected row activates it.
        if (r == selection) {
            HexinMidlet.GetUI().selectItem((short) r);
        } else {
            selection = (char) r;
            invalidate();
        }
        return true;
    }

    public boolean onPointerUp(int px, int py) {
        // The release goes to the base pane before the click is handled.
        onPointerReleased(px, py);
        return onPointerClick(px, py);
    }

    protected void onEnter() {
        active = true;
        invalidate();
    }

    protected void onLeave() {
        active = false;
        invalidate();
    }

    public void applyState(int state) {
        // State 1 gives focus and 2 removes it; any other state goes to the base pane.
        if (state == 1) {
            onEnter();
        } else if (state == 2) {
            onLeave();
        } else {
            super.applyState(state);
        }
    }
}
