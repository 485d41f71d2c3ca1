/*
 * Shows a list page of checkable rows. setData rebuilds the rows, making one CheckItem per data
 * row and labelling it with that row's first string. Key events and pointer events go to the
 * ScrollableList below the title bar, with pointer coordinates made relative to the panel.
 * getSelection reports which rows are checked. scrollPage lets subclasses move the list by one
 * first-item height.
 */
package unnamed;

import app.AppConfig;
import app.HexinMidlet;
import app.PageCanvas;
import app.Pane;

import javax.microedition.lcdui.Graphics;

public class ListScreen extends Pane {


    /**
     * Protected so subclasses can add or inspect rows; every event handler here assumes it is
     * non-null.
     */
    protected ScrollableList panel;

    public ListScreen(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
        this.panel = new ScrollableList();
        // The list fills the pane below the title bar.
        this.panel.setBounds(left, top + AppConfig.getTitleHeight(), right - left, (bottom - top) - AppConfig.getTitleHeight());
        this.panel.setScrollStep(20);
    }

    public synchronized void paint(Graphics g) {
        g.setColor(AppConfig.theme.getBackgroundColor());
        // The background fill covers the pane plus the footer height.
        g.fillRect(this.x, this.top, this.paneWidth(), this.paneHeight() + AppConfig.getFooterHeight());
        this.panel.paint(g, HexinMidlet.GetUI(), AppConfig.theme, this.panel.bounds, false);
        PageCanvas.paintTitleBarAt(g, this.titleBarY);


    }

    /**
     * No containment test is made, so every press is forwarded after shifting into panel-local
     * coordinates.
     */
    public boolean onPointerDown(int x, int y) {
        x -= this.panel.getX();
        y -= this.panel.getY();
        return this.panel.handlePointerPress(x, y);
    }

    public boolean onPointerUp(int x, int y) {
        x -= this.panel.getX();
        y -= this.panel.getY();
        return this.panel.handlePointerRelease(x, y);
    }

    public boolean onPointerDrag(int x, int y) {
        return panel.handlePointerDrag(x - this.panel.getX(), y - this.panel.getY());
    }

    public boolean onKeyUp(int keycode) {
        return this.panel.handleKeyRelease(keycode);
    }

    public boolean onKeyDown(int keycode) {
        return this.panel.handleKeyPress(keycode);
    }

    // 按首项高度滚动一页，偏移量限制在可滚动范围内
    protected final void scrollPage(boolean up) {
        // With no panel or no rows there is nothing to measure, so the offset is left unchanged.
        if (this.panel == null || this.panel.getChildCount() <= 0) return;
        Cell[] items = this.panel.getItemBounds();
        // Content height is taken as the bottom edge of the last item's bound.
        int totalHeight = items[items.length - 1].getBottom();
        int panelHeight = this.panel.getHeight();
        // If all content fits in the panel, no scrolling is possible and the offset stays as it
        // is.
        if (totalHeight <= panelHeight) return;
        // Example: total 500 and panel 300 give maxOffset 200; with a first row 40 high, offset
        // 180 and up true, the new value 220 is clamped to 200, and offset 20 with up false gives
        // -20, clamped to 0.
        int maxOffset = totalHeight - panelHeight;
        int pageStep = this.panel.getChild(0).getHeight();
        int currentOffset = this.panel.getScrollOffset();
        int newOffset;
        if (!up) newOffset = currentOffset - pageStep;
        else newOffset = currentOffset + pageStep;
        if (newOffset < 0) newOffset = 0;
        else if (newOffset > maxOffset) newOffset = maxOffset;
        this.panel.setScrollOffset(newOffset);
    }

    public void setData(String[][] items, int[][] checkedList) {
        // A null array leaves the current rows in place; otherwise all children are removed and
        // rebuilt, so previous check states are lost.
        if (items == null) return;
        this.panel.removeAllChildren();
        for (int i = 0; i < items.length; i++) {
            CheckItem item = new CheckItem();
            item.setLabel(items[i][0]);
            this.panel.addChild(item);
        }

    }

    public String getSelection() {
        StringBuffer sb = new StringBuffer();
        // Walks from the last child to the first, so indices come out in descending order, e.g.
        // rows 0 and 2 checked give "2;0;"; non-CheckItem children are skipped but still count
        // toward indices.
        for (int i = this.panel.getChildCount() - 1; i >= 0; --i) {
            VisualComponent child = this.panel.getChild(i);
            if (child == null || !(child instanceof CheckItem)) continue;
            CheckItem item = (CheckItem) child;
            if (item.isChecked()) {
                sb.append(i + ";");
            }
        }
        return sb.toString();
    }
}
