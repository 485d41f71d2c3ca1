/*
 * Keeps a scrollable list of labels with optional icons and ids, filled either from a node table
 * or through setItems, and draws it as a bordered box on the canvas. layout sets the row height.
 * Unless setArea fixed the box, layout also sizes it to the widest label plus icon and places it
 * just above the footer. The shared fields selected and first hold the chosen row and the top
 * visible row; keys, taps and painting all read them. Releasing the select key hands the selected
 * id to the owning canvas.
 */
package app;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 画布上弹出的列表菜单: 选项菜单、主菜单、菜单页面和后台装载的条目列表
 */
public final class PopupMenu {
    /**
     * Receives selectItem when the select key is released on a non-empty menu.
     */
    private final PageCanvas owner;
    private String[] labels;
    private Image[] icons;
    private int[] ids;
    private int selected = 0;
    /**
     * Index of the topmost drawn row; ensureVisible keeps selected inside the window that starts
     * here.
     */
    private int first = 0;
    private int x, y, width, height;
    private int rowHeight;
    /**
     * When true, x, y, width and height come from setArea, and layout only updates the row height
     * and scrolling.
     */
    private boolean fixedArea = false;

    /**
     * 以节点表中 rootIndex 节点的子节点为菜单项,nodes 为 null 时菜单为空,由 setItems 填充
     */
    public PopupMenu(PageCanvas owner, Record[] nodes, int rootIndex) {
        this.owner = owner;
        // Children that are out of range or null are skipped, so labels and ids stay parallel and
        // may be shorter than the root's length. For example, root data {3, 9, 4} over 5 nodes
        // gives two items with ids 3 and 4.
        if (nodes != null && rootIndex >= 0 && rootIndex < nodes.length && nodes[rootIndex] != null) {
            Record root = nodes[rootIndex];
            int n = root.getLength();
            String[] tmpLabels = new String[n];
            int[] tmpIds = new int[n];
            int count = 0;
            for (int i = 0; i < n; i++) {
                int child = root.data[i];
                if (child < nodes.length && nodes[child] != null) {
                    tmpLabels[count] = nodes[child].name;
                    tmpIds[count] = child;
                    count++;
                }
            }
            labels = new String[count];
            ids = new int[count];
            System.arraycopy(tmpLabels, 0, labels, 0, count);
            System.arraycopy(tmpIds, 0, ids, 0, count);
            layout();
        }
    }

    /**
     * Clears ids, so getSelectedId reports the index until setItemIds runs. Layout is not
     * recomputed here, so layout must run before these items are painted with the right size.
     */
    public final void setItems(String[] labels, Image[] icons) {
        this.labels = labels;
        this.icons = icons;
        this.ids = null;
        this.selected = 0;
        this.first = 0;
    }

    /**
     * 菜单项对应的节点/页面 ID,未设置时为菜单项序号
     */
    public final void setItemIds(int[] ids) {
        this.ids = ids;
    }

    /**
     * 固定显示区域 {x, y, w, h}
     */
    public final void setArea(int[] area) {
        // A null or short array returns the menu to automatic placement.
        if (area == null || area.length < 4) {
            fixedArea = false;
        } else {
            fixedArea = true;
            x = area[0];
            y = area[1];
            width = area[2];
            height = area[3];
        }
        layout();
    }

    /**
     * 接收按键的对象: 菜单本身
     */
    public final Object getView() {
        return this;
    }

    public final int getCount() {
        return labels == null ? 0 : labels.length;
    }

    /**
     * 计算行高与弹出位置: 未指定区域时贴着软键栏左上方弹出
     */
    public final void layout() {
        Font font = AppConfig.getFont();
        // Adds 4 pixels of padding per row. Painting and hit testing both divide by this value.
        rowHeight = font.getHeight() + 4;
        int count = getCount();
        if (fixedArea) {
            ensureVisible();
            return;
        }
        int maxWidth = 0;
        for (int i = 0; i < count; i++) {
            if (labels[i] != null) {
                maxWidth = Math.max(maxWidth, font.stringWidth(labels[i]));
            }
        }
        int iconWidth = 0;
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                if (icons[i] != null) {
                    iconWidth = Math.max(iconWidth, icons[i].getWidth() + 2);
                }
            }
        }
        // For example, a widest label of 60 and a 16-pixel icon give iconWidth 18 and width 90,
        // capped at the screen width minus 4.
        width = Math.min(maxWidth + iconWidth + 12, AppConfig.screenWidth - 4);
        int bottom = AppConfig.screenHeight - AppConfig.getFooterHeight();
        int available = bottom - AppConfig.getTitleHeight();
        // With rowHeight 20 and 5 items this is 104, capped by the space between title and footer.
        // Setting y to bottom minus height puts the box's lower edge on the footer.
        height = Math.min(count * rowHeight + 4, available);
        x = 2;
        y = bottom - height;
        ensureVisible();
    }

    private int visibleRows() {
        // Guards against a zero row height and always reports at least one row. For example,
        // height 50 and rowHeight 20 give 2 rows.
        int rows = (height - 4) / (rowHeight <= 0 ? 1 : rowHeight);
        return rows <= 0 ? 1 : rows;
    }

    private void ensureVisible() {
        int rows = visibleRows();
        // For example, with 3 rows, first 0 and selected 4, first becomes 2, so rows 2 to 4 are
        // shown.
        if (selected < first) {
            first = selected;
        } else if (selected >= first + rows) {
            first = selected - rows + 1;
        }
        if (first < 0) {
            first = 0;
        }
    }

    private void move(int step) {
        int count = getCount();
        if (count <= 0) {
            return;
        }
        // Selection wraps: up from 0 goes to the last item, and down from the last goes to 0.
        selected += step;
        if (selected < 0) {
            selected = count - 1;
        } else if (selected >= count) {
            selected = 0;
        }
        ensureVisible();
    }

    /**
     * 处理按键: 上下移动选择,数字键直接选中对应项;
     * 选择、软键、清除键交给调用者处理,也返回 true
     */
    public final boolean handleKey(int key) {
        if (key == AppConfig.keyUp) {
            move(-1);
            return true;
        }
        if (key == AppConfig.keyDown) {
            move(1);
            return true;
        }
        // '1' selects index 0. A digit past the item count is still consumed but changes nothing.
        if (key >= '1' && key <= '9') {
            int index = key - '1';
            if (index < getCount()) {
                selected = index;
                ensureVisible();
            }
            return true;
        }
        // These keys return true as consumed even though the menu itself does nothing with them.
        return key == AppConfig.keySelect || key == AppConfig.keySoftLeft
                || key == AppConfig.keySoftRight || key == AppConfig.clearKey;
    }

    /**
     * Only up and down act on press; select is handled on release.
     */
    public final boolean onKeyPressed(int key) {
        if (key == AppConfig.keyUp || key == AppConfig.keyDown) {
            return handleKey(key);
        }
        return false;
    }

    /**
     * 松开选择键时选中当前项
     */
    public final boolean onKeyReleased(int key) {
        if (key == AppConfig.keySelect && getCount() > 0) {
            // The id is cast to short, so ids above 32767 wrap negative.
            owner.selectItem((short) getSelectedId());
            return true;
        }
        return key == AppConfig.keyUp || key == AppConfig.keyDown;
    }

    public final int getSelectedIndex() {
        return selected;
    }

    public final void setSelectedIndex(int index) {
        if (index >= 0 && index < getCount()) {
            selected = index;
            ensureVisible();
        }
    }

    public final int getSelectedId() {
        if (getCount() <= 0) {
            return -1;
        }
        // If ids is shorter than labels, the index is returned instead.
        if (ids != null && selected < ids.length) {
            return ids[selected];
        }
        return selected;
    }

    public final String getSelectedLabel() {
        if (getCount() <= 0) {
            return null;
        }
        return labels[selected];
    }

    public final boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /**
     * 触屏: 点中某项即选中它,返回是否点在菜单内
     */
    public final boolean pointerAt(int px, int py) {
        if (!contains(px, py)) {
            return false;
        }
        // The 2 is the top padding. For example, y 100, rowHeight 20, first 3 and a tap at py 145
        // give row 3 + 2 = 5.
        int row = first + (py - y - 2) / (rowHeight <= 0 ? 1 : rowHeight);
        if (row >= 0 && row < getCount()) {
            selected = row;
        }
        return true;
    }

    public final void paint(Graphics g) {
        Theme theme = AppConfig.theme;
        Font font = AppConfig.getFont();
        // Confines drawing to the box. The clip is reset to the full screen at the end, not to any
        // earlier clip.
        g.setClip(x, y, width, height);
        g.setColor(theme.getBorderColor());
        g.fillRect(x, y, width, height);
        g.setColor(theme.getBackgroundColor());
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setFont(font);
        int rows = visibleRows();
        int count = getCount();
        int ty = y + 2;
        // Only the visible window from first is drawn.
        for (int i = first; i < count && i < first + rows; i++) {
            if (i == selected) {
                g.setColor(theme.getHighlightColor());
                g.fillRect(x + 2, ty, width - 4, rowHeight);
            }
            int tx = x + 4;
            if (icons != null && i < icons.length && icons[i] != null) {
                g.drawImage(icons[i], tx, ty + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                tx += icons[i].getWidth() + 2;
            }
            g.setColor(theme.getTextColor());
            if (labels[i] != null) {
                g.drawString(labels[i], tx, ty + 2, Graphics.TOP | Graphics.LEFT);
            }
            ty += rowHeight;
        }
        if (count > rows) {
            // Scrollbar length is proportional to rows over count. For example, height 64, 3 rows
            // and 10 items give barHeight 18. At first 7, barY = y + 2 + 42 * 7 / 7 = y + 44, the
            // bottom.
            int barHeight = Math.max(4, (height - 4) * rows / count);
            int barY = y + 2 + (height - 4 - barHeight) * first / Math.max(1, count - rows);
            g.setColor(theme.getBorderColor());
            g.fillRect(x + width - 4, barY, 2, barHeight);
        }
        g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
    }
}
