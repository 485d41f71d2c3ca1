/*
 * A list screen of check-box rows built from a string table, with an OK/Cancel button bar just
 * above the footer. OK, from button 1 or the left soft key, passes the checked rows' second column
 * to the selection listener. Cancel, from button 2 or the right soft key, only clears
 * PageCanvas.inputPending. Pointer events go to the bar when they hit it, and otherwise to the
 * panel in panel coordinates. Key presses go to the panel.
 */
package unnamed;

import app.HexinMidlet;

import javax.microedition.lcdui.Graphics;

public final class RecommendPanel extends ListScreen implements ActionListener {

    /**
     * Index i holds the text for action id i + 1, which the constructor loop relies on.
     */
    private static final String[] BUTTON_TEXTS = {"确定", "取消"};
    private ButtonBar itemList = null;
    private String[][] data;
    private SelectionListener callback;

    public final void setListener(SelectionListener listener) {
        callback = listener;
    }

    public RecommendPanel(int x, int y, int width, int height) {
        // The screen always starts at 0,0; x and y are not passed on.
        super(0, 0, width, height);
        this.setTitle("好友推荐");
        int barW = app.AppConfig.screenWidth;
        int barH = app.AppConfig.getBarHeight();
        // The bar spans the screen width and ends at the top of the footer.
        int barY = app.AppConfig.screenHeight - app.AppConfig.getFooterHeight() - barH;
        itemList = new ButtonBar(barY, 0, barY + barH, barW);

        int i = 0;
        for (int id = 1; id <= 2; id++, i++) {
            Button btn = new Button(BUTTON_TEXTS[i], id);
            btn.setActionListener(this);
            itemList.addChild(btn);
        }
    }

    public final synchronized void paint(Graphics g) {
        g.setColor(app.AppConfig.theme.getBackgroundColor());
        // The fill extends one bar height past the screen height so the bar area is cleared too.
        g.fillRect(x, y, getWidth(), getHeight() + app.AppConfig.getBarHeight());
        panel.paint(g, HexinMidlet.GetUI(), app.AppConfig.theme, panel.bounds, false);
        app.PageCanvas.paintStatusBar(g, title);
        if (itemList != null) {
            itemList.paint(g);
        }
    }

    public final void setData(String[][] data, int[][] colors) {
        // A null table keeps the current rows. Each row needs at least two columns: column 0 goes
        // to the top text and column 1 to the bottom text.
        if (data != null) {
            this.data = data;
            panel.removeAllChildren();

            for (int i = 0; i < this.data.length; i++) {
                CheckBoxItem checkBoxItem = new CheckBoxItem();
                checkBoxItem.setTopText(this.data[i][0]);
                checkBoxItem.setBottomText(this.data[i][1]);
                panel.addChild(checkBoxItem);
            }
        }
    }

    /**
     * The selection is column 1 of each checked row, not its index as in ListScreen, joined with ';'
     * and in reverse order. Child index i must match data row i.
     */
    public final String getSelection() {
        StringBuffer result = new StringBuffer();

        for (int i = panel.getChildCount() - 1; i >= 0; i--) {
            VisualComponent child = panel.getChild(i);
            if (child != null && child instanceof CheckBoxItem) {
                CheckBoxItem checkBoxItem = (CheckBoxItem) child;
                if (checkBoxItem.isChecked()) {
                    result.append(data[i][1]).append(";");
                }
            }
        }

        return result.toString();
    }

    public final boolean onAction(VisualComponent source, int actionId) {
        if (source instanceof Button) {
            switch (actionId) {
                case 1:
                    String checked = getSelection();
                    if (callback != null) {
                        callback.onSelected(checked);
                    }
                    return true;
                case 2:
                    // Cancel only clears the flag; the panel stays as it is.
                    app.PageCanvas.inputPending = false;
                    return true;
            }
        }

        return false;
    }

    public final boolean onPointerDown(int x, int y) {
        // A point in the bar is consumed even when the bar does not handle it; the panel is
        // refreshed only when it does.
        if (itemList != null && itemList.isHit(x, y)) {
            boolean handled = itemList.handlePointerPress(x, y);
            if (handled) {
                refreshPanel();
            }
            return true;
        } else {
            // Translates to the panel's own coordinates before forwarding.
            x -= panel.getX();
            y -= panel.getY();
            return panel.handlePointerPress(x, y);
        }
    }

    public final boolean onPointerUp(int x, int y) {
        if (itemList != null && itemList.isHit(x, y)) {
            boolean handled = itemList.handlePointerRelease(x, y);
            if (handled) {
                refreshPanel();
            }
            return true;
        } else {
            x -= panel.getX();
            y -= panel.getY();
            return panel.handlePointerRelease(x, y);
        }
    }

    public final boolean onPointerDrag(int x, int y) {
        if (itemList != null && itemList.isHit(x, y)) {
            boolean handled = itemList.handlePointerDrag(x, y);
            if (handled) {
                refreshPanel();
            }
        }

        // Panel coordinates are relative to the panel, as for press and release.
        return panel.handlePointerDrag(x - panel.getX(), y - panel.getY());
    }

    public final boolean onKeyDown(int keyCode) {
        // Key presses reach only the panel. The bar's buttons are stood in for by the soft keys in
        // onKeyUp.
        return panel.handleKeyPress(keyCode);
    }

    public final boolean onKeyUp(int keyCode) {
        // The left soft key acts like button 1, and the right like button 2.
        if (keyCode == app.AppConfig.keySoftLeft) {
            String checked = getSelection();
            if (callback != null) {
                callback.onSelected(checked);
            }
            return true;
        } else if (keyCode == app.AppConfig.keySoftRight) {
            app.PageCanvas.inputPending = false;
            return true;
        } else {
            return panel.handleKeyRelease(keyCode);
        }
    }
}
