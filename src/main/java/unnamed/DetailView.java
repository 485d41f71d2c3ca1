/*
 * Lists the rows from loadRows without their header row: a name at the left, then the values from
 * column scrollX onward, right-aligned across the remaining width. paint stores how many lines fit
 * below the body in pageLines, and handleKey uses it to stop scrolling down once the last row is
 * on screen. Each accepted key moves the view one row or one value column and calls refreshPanel.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.AppConfig;
import app.PageCanvas;

/**
 * 明细页：每行第一项为名称，其余各项依次靠右排开；上下键按行、左右键按列滚动。
 */
public class DetailView extends app.Pane {
    private String[][] items = null;
    private int scrollX = 0;    //第一个显示的数值列
    private int scrollY = 0;    //第一个显示的行
    private int pageLines = 1;

    public DetailView(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
    }

    public void setScroll(int x, int y) {
        // Only negative values are clamped; a scrollY past the end draws no rows until loadRows
        // resets it.
        scrollX = x < 0 ? 0 : x;
        scrollY = y < 0 ? 0 : y;
    }

    /**
     * 载入各行，第0行为列名，不显示
     */
    public void loadRows(String[][] rows) {
        if (rows == null || rows.length <= 1) {
            items = null;
        } else {
            items = new String[rows.length - 1][];
            // The row arrays are shared with the caller, not copied; only the references move.
            System.arraycopy(rows, 1, items, 0, items.length);
        }
        // scrollY survives a reload unless it is past the new end; scrollX is never reset here.
        if (items == null || scrollY >= items.length) {
            scrollY = 0;
        }
        refreshPanel();
    }

    public void paint(Graphics g) {
        Font font = AppConfig.getFont();
        int y0 = paintBody(g, font);
        int lineH = font.getHeight() + 1;
        // pageLines is at least 1 and stays 1 until the first paint. Example: 100 pixels below the
        // body with font height 15 gives lineH 16 and 6 lines.
        pageLines = Math.max((bottom - y0) / lineH, 1);
        g.setColor(AppConfig.theme.getTextColor());
        int y = y0 + 1;
        for (int i = scrollY; items != null && i < items.length && y + lineH <= bottom; i++, y += lineH) {
            String[] row = items[i];
            if (row == null || row.length == 0) {
                continue;
            }
            int x = left + 2;
            if (row[0] != null) {
                g.drawString(row[0], x, y, Graphics.TOP | Graphics.LEFT);
                x += font.stringWidth(row[0]) + 4;
            }
            int cols = row.length - 1 - scrollX;
            if (cols <= 0) {
                continue;
            }
            // Each visible value gets an equal share and is right-aligned at the end of it: x 50,
            // right 252 and 4 columns give w 50, so the values end at 100, 150, 200 and 250.
            int w = (right - 2 - x) / cols;
            for (int k = 0; k < cols; k++) {
                String s = row[1 + scrollX + k];
                if (s != null) {
                    g.drawString(s, x + (k + 1) * w, y, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
        PageCanvas.drawOverlay(g, overlay);
    }

    public boolean handleKey(int keyCode) {
        if (items == null) {
            return false;
        }
        if (keyCode == AppConfig.keyUp || keyCode == AppConfig.keyDown) {
            int line = scrollY + (keyCode == AppConfig.keyUp ? -1 : 1);
            // The limit lets the last page fill the view: 10 rows with pageLines 6 allow scrollY 0
            // to 4.
            int max = Math.max(items.length - pageLines, 0);
            if (line < 0 || line > max) {
                return false;
            }
            scrollY = line;
        } else if (keyCode == AppConfig.keyLeft || keyCode == AppConfig.keyRight) {
            int col = scrollX + (keyCode == AppConfig.keyLeft ? -1 : 1);
            int cols = 0;
            // The widest row sets the column range; one item is dropped from each length because
            // the first item is the name.
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    cols = Math.max(cols, items[i].length - 1);
                }
            }
            // At either end the key returns false and is not consumed.
            if (col < 0 || col >= cols) {
                return false;
            }
            scrollX = col;
        } else {
            return false;
        }
        refreshPanel();
        return true;
    }
}
