/*
 * Shows a grid page: a scrolling panel sits below the title bar and holds a column header followed
 * by a grid body. Both children read from one shared ItemModel. setData fills the model, attaches
 * it to the header and the body, and then invalidates the panel. Key events go straight to the
 * panel. Pointer events are first shifted into panel-local coordinates. paint clears the
 * background, draws the panel, and then draws the title bar over it.
 */
package unnamed;

import app.AppConfig;
import app.HexinMidlet;
import app.PageCanvas;
import app.Pane;

import javax.microedition.lcdui.Graphics;

/**
 * 带滚动列表的网格页面
 */
public final class ContentScreen extends Pane {

    /**
     * 滚动区域
     */
    private ScrollableList panel;
    /**
     * The single model shared by header and body; column names set through setColumnNames are
     * stored here and reach the children once setData has attached the model.
     */
    private ItemModel model;
    private ColumnHeader header;
    private GridBody body;

    /**
     * 构造网格页面。
     * @param top 上边
     * @param left 左边
     * @param bottom 下边
     * @param right 右边
     */
    public ContentScreen(int top, int left, int bottom, int right) {
        // The pane always starts at 0,0; the top and left arguments are not used.
        super(0, 0, bottom, right);

        // The panel starts one title height down and is one title height shorter than the pane, so
        // the list fills the area under the title bar.
        Cell bound = new Cell(0,0 + AppConfig.getTitleHeight(), paneWidth(), paneHeight() - AppConfig.getTitleHeight());
        panel = new ScrollableList();
        panel.setBoundsFrom(bound);
        panel.setListener(HexinMidlet.GetUI());
        panel.clearPadding(0);
        panel.setGap(AppConfig.itemGap);

        this.header = new ColumnHeader();
        this.body = new GridBody();
        // add to Scrollable
        this.panel.addChild(this.header);
        // The header is added before the body, so it is the panel's first child and lays out above
        // the grid rows.
        this.panel.addChild(this.body);

        this.model = new ItemModel();
    }

    public final synchronized void paint(Graphics g) {
        g.setColor(AppConfig.theme.getBackgroundColor());
        // A missing status bar counts as hidden, so no bar height is added to the cleared area.
        boolean statusBarShown = HexinMidlet.GetUI().getStatusBar() == null ? false :
                HexinMidlet.GetUI().getStatusBar().isShown();
        // The background fill extends past the pane by the footer height, plus the bar height only
        // while the status bar is shown.
        g.fillRect(x,top,paneWidth(),paneHeight()
                + AppConfig.getFooterHeight()+(statusBarShown?AppConfig.getBarHeight():0));
        panel.paint(g,HexinMidlet.GetUI(), AppConfig.theme, this.panel.bounds,true);
        // The title bar is painted after the panel, so scrolled content never covers it.
        PageCanvas.paintTitleBarAt(g, this.titleBarY);

    }

    public final boolean onKeyDown(int key) {
        return panel.handleKeyPress(key);
    }

    public final boolean onKeyUp(int key) {
        return panel.handleKeyRelease(key);
    }

    /**
     * 拖动设备（触屏机型）的处理。
     * @param x 水平坐标
     * @param y 竖直坐标
     * @return 总是返回 true
     */
    public final boolean onPointerDrag(int x, int y) {
        // Drags are converted and forwarded without a bounds check, and true is always returned,
        // so a drag that leaves the panel still scrolls it.
        x -= this.panel.getX();
        y -= this.panel.getY();
        panel.handlePointerDrag(x, y);
        return true;
    }

    /**
     * 按住设备（触屏机型）的处理。
     * @param x 水平坐标
     * @param y 竖直坐标
     * @return 按住事件是否已被处理
     */
    public final boolean onPointerDown(int x, int y) {
        // A press outside the panel returns false untouched, letting the caller handle it.
        if (panel.containsPoint(x, y)) {
            x -= this.panel.getX();
            y -= this.panel.getY();
            return panel.handlePointerPress(x, y);
        }
        return false;
    }

    /**
     * 单击设备（触屏机型）的处理。
     * @param x 水平坐标
     * @param y 竖直坐标
     * @return 单击事件是否已被处理
     */
    public final boolean onPointerUp(int x, int y) {
        // Same containment rule as press: only releases inside the panel reach it, in panel-local
        // coordinates.
        if (panel.containsPoint(x, y)) {
            x -= this.panel.getX();
            y -= this.panel.getY();
            return panel.handlePointerRelease(x, y);
        }

        return false;
    }

    public final void setColumnNames(String[] names) {
        model.setColumnNames(names);
    }

    public final void setData(String[][] data, int[][] types) {
        // The model is filled before it is attached, so header and body see complete data when
        // they next lay out.
        model.setData(data, types);
        this.header.setModel(model);
        this.body.setModel(model);
        this.panel.invalidate();
    }

}
