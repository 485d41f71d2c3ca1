/*
 * Shows a list of names under a text input box and narrows it to the names whose key starts with
 * the typed text. setData loads display names and uppercase keys and pages the list. Text actions
 * from the input box, or a keypad screen, call filter, which collects matching names with their
 * original indexes and pages the result. paint lays items top to bottom in columns of
 * itemsPerColumn and adds columns to the right until the width runs out, starting at the index
 * pageStarts holds for pageIndex and recording each column's left edge. Keys and pointer clicks
 * move selectedIndex and pageIndex over that layout and report a chosen item by its index into the
 * unfiltered list.
 */
package unnamed;

import app.HexinMidlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 按关键字前缀过滤的列表面板，各项分栏竖排显示，可分页。
 */
public final class IndexSearchPanel extends app.TablePanel implements ActionListener {
    
    /**
     * Four rows of letter labels; the null cells at the end of the second and fourth rows leave
     * those slots empty.
     */
    private final static String ALPHABET_KEYS[][] = {
            {"A", "B", "C", "D", "E", "F", "G"},
            {"H", "I", "J", "K", "L", "M", null},
            {"N", "O", "P", "Q", "R", "S", "T"},
            {"U", "V", "W", "X", "Y", "Z", null}};
    
    /**
     * Half a line height, used both as the top padding of each column and as the extra spacing
     * added to the font height to get itemHeight.
     */
    private final static int halfGap = app.AppConfig.getLineHeight() / 2;
    private final static int columnGap = app.AppConfig.getColumnGap();
    
    /**
     * Computed as list height divided by itemHeight by both computePages and paint; key movement
     * and click hit testing depend on it matching the drawn layout.
     */
    private int itemsPerColumn = 0;     // 每栏显示的项数
    private int itemHeight = 0;     // 每一行的高度
    private Vector items = null;     // 显示的名称
    /**
     * Parallel to items, index for index; uppercased once here so filter only needs to uppercase
     * the prefix.
     */
    private Vector upperKeys = null;    // 索引关键字，都是大写，用于查找和过滤
    /**
     * 0 while the pager is hidden; while it is shown the list area is that much shorter.
     */
    private int pageBarHeight = 0;      // 分页条的高度
    private Cell spareArea = null;    // 未使用
    private Cell titleArea = null;    // 输入框区域
    private Cell listArea = null;     // 列表区域
 
    // 搜索结果
    private Vector filteredItems = null;     // 过滤的结果项，如果调用过filter()，items将作为原始项，过滤的结果存放在这里
    /**
     * Decimal strings of indexes into items, parallel to filteredItems; when nothing matches,
     * filteredItems holds only a message row and this stays empty.
     */
    private Vector filteredIndexes = null;  // 过滤项在items中的索引 
    
    private boolean hasPopup = false;
    private boolean filtering = false;  // 是否处于过滤状态
    private boolean pendingRedraw = false;
    
    private int pageIndex = 0;      // 当前页索引号，从0起
    private int pageCount = 0; // 一共有多少页，分页才有效
    
    // 点击数据定位，各页起始项索引
    private Hashtable pageStarts = new Hashtable();
    // 当前页各列左边的x位置
    private Vector columnLefts = new Vector();
    
    // 其他
    private int maxKeyLength = 0;   // 项中最长的关键字长度
    private TextInput inputBox = null;
    private String lastQuery = null;    // 上次输入的查询
    
    /**
     * Position in the list currently shown, filteredItems while filtering and items otherwise; -1
     * means nothing is selected.
     */
    private int selectedIndex = -1; // 当前光标位置
    /**
     * Read when Down or Right arrives with no selection; Math.max with 0 turns its -1 into 0.
     */
    private int savedIndex = -1;    // 保存的列表光标位置
    private int savedPage = -1;     // 保存的列表页码
    
    /**
     * -1 means no pending press; onPointerPressed sets the point so paint highlights the label
     * under it, and a click or applyState clears it.
     */
    private int touchX = -1;
    private int touchY = -1;

    /**
     * @see app.Pane#Pane(int, int, int, int)
     */
    public IndexSearchPanel(int top, int left, int bottom, int right) {
        // 定义自己
        super(0, 0, bottom, right);
        
        // 输入框区域
        titleArea = new Cell(area.getX() + 4,
                area.getY() + app.AppConfig.getTitleHeight() + 4, 
                area.getWidth() - 8, app.AppConfig.getLineHeight() + 4);
        
        // 列表区域
        listArea = new Cell(area.getX(),
                titleArea.getBottom(),
                area.getWidth(),
                area.getY() + area.getHeight() - titleArea.getBottom() - pageBarHeight);
    }
    
    /**
     * 绘制输入框和列表，第一次绘制时创建输入框。
     */
    public final void paint(Graphics g) {
        // update standard font
        g.setFont(app.AppConfig.getFont());
        // The whole screen is cleared and the overlay drawn before the input box and list, so
        // those are painted on top.
        g.setColor(app.AppConfig.theme.getBackgroundColor());
        g.fillRect(0, 0, app.AppConfig.screenWidth, app.AppConfig.screenHeight);
        app.PageCanvas.drawOverlay(g, overlay);
    
        // 第一次绘制，初始化
        if (inputBox == null) {
            // 创建输入框
            inputBox = new TextInput();
            // The input box is created lazily on the first paint, so until then handleKey skips it
            // and setData does not reset its text.
            inputBox.setBounds(
                    area.getX() + 4,
                    area.getY() + app.AppConfig.getTitleHeight() + 4,
                    area.getWidth() - 8,
                    app.AppConfig.getLineHeight() + 4);
            inputBox.setFlags(201326592);
            inputBox.setMode(3);
            inputBox.setInputLocked(false);
            inputBox.setFlags(app.AppConfig.inputStyle);
            inputBox.setSubmitReady(true);
            inputBox.markDirty(true);
            // Registers this panel so the box's actions arrive at onAction.
            inputBox.setActionListener(this);
        }

        // 绘制输入框
        Cell inputBoxCell = inputBox.getBounds();
        inputBox.paint(g, null, app.AppConfig.theme,
                inputBoxCell, true);
        
        // 刷新列表区域尺寸
        listArea.setBounds(area.getX(), inputBoxCell.getBottom(), area.getWidth(),
                area.getY() + area.getHeight() - inputBoxCell.getBottom() - pageBarHeight);
            
        // 重绘列表区域
        if (rowCount > 0) {
            Font fontStandard = g.getFont();
            int xDraw = listArea.getX() + 1;
            int limitX = listArea.getRight();
            int listTop = listArea.getY();
            int listHeight = listArea.getHeight();
            
            // Example: font height 16 and line height 20 give halfGap 10 and itemHeight 26, so a
            // 260-pixel list holds 10 items per column.
            itemHeight = fontStandard.getHeight() + halfGap;
            itemsPerColumn = listHeight / itemHeight;
            
            // 查询起始索引
            int startIndex = 0;
            try {
                // Integer.parseInt throws on a missing entry; in that case no list is drawn this
                // time and another repaint is requested.
                startIndex = Integer.parseInt((String) pageStarts.get("" + pageIndex));
            } catch (Exception ex) {
                HexinMidlet.GetUI().needsRepaint = true;
                return;
            }
            
            int yDraw = listTop + halfGap;
            int itemWidth = 0;
            int idx = 0;
        
            int itemCount = 0;
            if (filtering)
                itemCount = filteredItems.size();
            else
                itemCount = items.size();
            // The page ends where the next page starts, so a column moved to the next page is not
            // drawn cut off at the right edge.
            String nextStart = (String) pageStarts.get("" + (pageIndex + 1));
            // On the last page there is no next entry, so itemCount stays at the full list size.
            if (nextStart != null) {
                itemCount = Integer.parseInt(nextStart);
            }
        
            // Rebuilt on every paint so click positions always match the columns on screen.
            columnLefts.removeAllElements();
            columnLefts.addElement("" + xDraw);
            for (int i = startIndex; i < itemCount; ++i) {
                // 检查竖排换列，换列后重新计算yDraw
                if (itemWidth > 0 && i % itemsPerColumn == 0) {
                    xDraw += (itemWidth + columnGap);
                    // Once the next column would start at or past the right edge the remaining
                    // items are not drawn on this page.
                    if (xDraw >= limitX) {
                        break;
                    }
                    itemWidth = 0;
                    columnLefts.addElement("" + xDraw);
                    
                    yDraw = listTop + halfGap;
                }
        
                idx = i;
                String label;
                // 过滤状态，采用新的数组
                if (filtering) {
                    label = (String) filteredItems.elementAt(idx);
                } else {
                    label = (String) items.elementAt(idx);
                }
        
                // Tracks the widest label of the current column so the next column starts clear of
                // it.
                itemWidth = Math.max(itemWidth, fontStandard.stringWidth(label));
        
                // 点击反显
                if (touchX > xDraw && touchX < xDraw + itemWidth
                        && touchY > yDraw
                        && touchY < yDraw + itemHeight
                        || (idx == selectedIndex)) {
                    g.setColor(app.AppConfig.theme.getHighlightColor());
                    g.fillRect(xDraw - 1, yDraw - 1,
                            itemWidth + 2, fontStandard.getHeight() + 2);
                }
        
                g.setColor(app.AppConfig.theme.getTextColor());
                g.drawString(label, xDraw, yDraw, 
                        Graphics.TOP | Graphics.LEFT);
        
                yDraw += itemHeight;
            }
        
            // 绘制分页条
            if (pageBarVisible && pager != null) {
                pager.paint(g);
            }
        }
        
        // 设置需要重绘
        HexinMidlet.GetUI().needsRepaint = true;
    }
    
    public final boolean onKeyPress(int keyCode) {
        // 基类处理一些公共的
        return super.onKeyPress(keyCode);
    }
    
    /**
     * 处理按键：确认键选中当前项，其他键先交给输入框，输入框不处理的方向键用于移动光标。
     * @param keyCode 按键码
     * @return 是否处理了按键
     */
    public final boolean handleKey(int keyCode) {
        // Confirm reports the selected item by its index into items, mapping through
        // filteredIndexes while filtering; e.g. filtered entry 2 whose index string is "17"
        // reports 17.
        if (keyCode == app.AppConfig.keySelect 
                || keyCode == app.AppConfig.keyEnter) {
            int itemCount = 0;
            if (filtering)
                itemCount = filteredItems.size();
            else
                itemCount = items.size();
            // After a search with no match onAction sets selectedIndex to -1, so the message row
            // is never reported.
            if (selectedIndex >= 0 && selectedIndex < itemCount) {
                int idx = -1;
                if (filtering) {
                    String value = (String) filteredIndexes.elementAt(selectedIndex);
                    idx = Integer.parseInt(value);
                } else {
                    idx = selectedIndex;
                }
                HexinMidlet.GetUI().selectItem((short) idx);
            }
        } else if (inputBox != null && inputBox.isDirty()) {
            if (!inputBox.handleKeyRelease(keyCode)) {
                boolean handled = true;
                // Down counts filteredIndexes rather than filteredItems, so the message row of an
                // empty search gives 0 items and Down does nothing.
                if (keyCode == app.AppConfig.keyDown) {
                    int itemCount = 0;
                    if (filtering)
                        itemCount = filteredIndexes.size();
                    else
                        itemCount = items.size();
                    // With no selection the first Down only restores the saved position, or item 0
                    // on page 0, without moving further.
                    if (selectedIndex < 0 && itemCount > 0) {
                      selectedIndex = Math.max(savedIndex, 0);
                      pageIndex = Math.max(savedPage, 0);
                      invalidate();
                      return true;
                    }
                    if (selectedIndex >= 0 && selectedIndex < itemCount
                            - 1) {
                        selectedIndex++;
                        
                        int nextPageIndex = -1;
                        // nextPageIndex is the first item of the next page, or the last item on
                        // the last page; e.g. with page 1 starting at 30, moving from 29 to 30
                        // turns to page 1.
                        if (pageIndex == pageCount - 1) {
                            nextPageIndex = itemCount - 1;
                        } else {
                            String idxStr = (String) pageStarts.get("" + (pageIndex + 1));
                            nextPageIndex = Integer.parseInt(idxStr);
                        }
                        if (selectedIndex == nextPageIndex && pageIndex < pageCount - 1) {
                            pageIndex++;
                            if (pager != null) {
                                pager.onKey(app.AppConfig.keyDown);
                            }
                        }
                        invalidate();
                    }
                } else if (keyCode == app.AppConfig.keyUp) {
                    int itemCount = 0;
                    if (filtering)
                        itemCount = filteredItems.size();
                    else
                        itemCount = items.size();
                    if (selectedIndex >= 0) {
                        // 左边界
                        if (selectedIndex % itemsPerColumn == 0) {
                            if (selectedIndex > 0
                                    && selectedIndex <= itemCount - 1) {
                                selectedIndex--;
                                // 跳到上一页
                                String idxStr = (String) pageStarts.get("" + pageIndex);
                                int pageStart = Integer.parseInt(idxStr);
                                if (selectedIndex < pageStart) {
                                    pageIndex--;
                                    if (pager != null) {
                                        pager.onKey(app.AppConfig.keyUp);
                                    }
                                }
                                invalidate();
                            }
                        } else {
                            selectedIndex--;
                            invalidate();
                        }
                    }
                } else if (keyCode == app.AppConfig.keyRight) {
                    // Right jumps to the same row of the next column; with 10 items per column,
                    // item 25 of 32 would go to 35, so the key is left unhandled instead.
                    int itemCount = 0;
                    if (filtering)
                        itemCount = filteredIndexes.size();
                    else
                        itemCount = items.size();
                    if (selectedIndex < 0 && itemCount > 0) {
                        selectedIndex = Math.max(savedIndex, 0);
                        pageIndex = Math.max(savedPage, 0);
                        invalidate();
                        return true;
                    }
                    if (selectedIndex >= 0 && selectedIndex < itemCount
                            - 1) {
                        
                        int nextPageIndex = -1;
                        if (pageIndex == pageCount - 1) {
                            nextPageIndex = itemCount - 1;
                        } else {
                            String idxStr = (String) pageStarts.get("" + (pageIndex + 1));
                            nextPageIndex = Integer.parseInt(idxStr);
                        }

                        if (selectedIndex + itemsPerColumn >= itemCount) {
                            return false;
                        }
                        selectedIndex += itemsPerColumn;
                        
                        // Uses >= because the jump can pass the next page's first item rather than
                        // land on it.
                        if (selectedIndex >= nextPageIndex && pageIndex < pageCount - 1) {
                            pageIndex++;
                            if (pager != null) {
                                pager.onKey(app.AppConfig.keyDown);
                            }
                        }
                        invalidate();
                        
                    }
                } else if (keyCode == app.AppConfig.keyLeft) {
                    // Left needs a full column to step back over; on the first column of the list
                    // it does nothing.
                    if (selectedIndex > 0) {
                        if (selectedIndex
                                - itemsPerColumn >= 0) {
                            selectedIndex -= itemsPerColumn;
                            String idxStr = (String) pageStarts.get("" + pageIndex);
                            int pageStart = Integer.parseInt(idxStr);
                            if (selectedIndex < pageStart) {
                                pageIndex--;
                                if (pager != null) {
                                    pager.onKey(app.AppConfig.keyUp);
                                }
                            }
                            invalidate();
                        }
                    }
                } else {
                    handled = false;
                }
                return handled;
            } else {
                // 输入框已处理按键，输入清空时恢复完整列表
                String label = inputBox.getLabel(); // 查询的代码
                if ((label == null  || label.length() == 0)) {
                    if (lastQuery != null) {
                        if (computePages(items) > 1) {
                            pageBarHeight = app.AppConfig.theme.getPageBarHeight();
                            // 列表区域尺寸减少
                            if (!pageBarVisible) {
                                listArea.setHeight(listArea.getHeight() - pageBarHeight);
                            }
                            pageBarVisible = true;
                            // 取总共有多少页
                            pageCount = computePages(items);
                            int bounds[] = new int[] {area.getX(),
                                    area.getY()
                                            + area.getHeight()
                                            - pageBarHeight,
                                            area.getWidth(),
                                            pageBarHeight};
                            if (pager == null) {
                                pageIndex = 0;
                                pager = new Pager(bounds,
                                        pageCount, pageIndex, true, false);
                                pager.setPage(0);
                            } else {
                                // computePages has already set pageIndex to 0, so the pager
                                // restarts on the first page.
                                pager.reset(bounds, pageCount, pageIndex);
                            }
                        } else {
                            pageBarVisible = false;
                            pageBarHeight = 0;
                        }
        
                        // 清理缓存
                        lastQuery = null;
                        filtering = false;
                        // lastQuery is set only just before filter runs with a non-empty prefix,
                        // which creates these vectors, so they exist here.
                        filteredItems.removeAllElements();
                        filteredIndexes.removeAllElements();
                        selectedIndex = items.size() > 0 ? 0 : -1;
        
                        if (inputBox != null)
                            inputBox.setSubmitReady(true);
                        
                    }
                }
                // Any key the input box consumed repaints the panel.
                invalidate();
            }
        }
        return true;
    }

    protected final void onEnter() {
    }

    protected final void onLeave() {
    }
    
    public final boolean onPointerPressed(int x, int y) {
        super.onPointerPressed(x, y);

        // 列表点击要处理
        if (listArea.contains(x, y)) {
            // A press clears the key selection so only the label under the finger is highlighted
            // by the repaint.
            selectedIndex = -1;
            touchX = x;
            touchY = y;
            repaintArea(listArea.getX(), listArea.getY(), 
                    listArea.getWidth(), listArea.getHeight());
            return true;
        }
        return false;
    }
    
    public final boolean onPointerClick(int x, int y) {
        super.onPointerClick(x, y);

        // A click left of the pager label goes back a page, right of it goes forward; a click on
        // the label itself is not handled.
        if (pageCount > 1 && pager != null && pager.contains(x, y)) {
            // 翻页控件
            int left = pager.getLabelX();
            int right = left +  pager.getLabelWidth();
            if (x < left && pageIndex > 0) {
                pageIndex--;
            } else if (x > right && pageIndex >= 0 && pageIndex < pageCount - 1) {
                pageIndex++;
            } else {
                return false;
            }
            // 绘制下一页
            pager.setPage(pageIndex);
            repaintArea(listArea.getX(), listArea.getY(), 
                    listArea.getWidth(), listArea.getHeight() + pageBarHeight);
            return true;
        } else if (listArea.contains(x, y)) {
            // 列表绘制，按照列坐标定位
            int size = columnLefts.size();
            for (int i = 0; i < size; i++) {
                int colLeft = Integer.parseInt((String) columnLefts.elementAt(i));
                int colRight = 0;
                if (i == size - 1) {
                    colRight = listArea.getRight(); // 最后一列
                } else {
                    colRight = Integer.parseInt((String) columnLefts.elementAt(i + 1)) - columnGap;
                }
                if (x > colLeft && x < colRight) {
                    int columnIndex = i;
                    // Example: itemHeight 26 and a click 60 pixels below the list top give row 2;
                    // in column 1 with 10 items per column that is item 12 of the page, and with
                    // the page starting at 30 it is item 42.
                    int rowIndex = (y - listArea.getY()) / itemHeight;
                    int itemIndex = columnIndex * itemsPerColumn + rowIndex;
                    
                    try {
                        String idx = (String) pageStarts.get("" + pageIndex);
                        int pageStart = Integer.parseInt(idx);
                        int selIndex = -1;
                        if (filtering) {
                            // While filtering, the position is mapped back to an index into items;
                            // a position past the list throws, and the click then returns false
                            // without clearing the touch point.
                            String value = (String) filteredIndexes.elementAt(pageStart + itemIndex);
                            selIndex = Integer.parseInt(value);
                        } else {
                            selIndex = itemIndex + pageStart;
                        }
                        // Unfiltered positions past the end of items are dropped by this range
                        // check.
                        if (selIndex >= 0 && selIndex < items.size()) {
                            HexinMidlet.GetUI().selectItem((short) selIndex);
                        }

                    } catch (Exception ex) {
                        return false;
                    }
                    break;
                }
            }
            
            // Clearing the touch point lets the repaint drop the press highlight.
            touchX = -1;
            touchY = -1;
            repaintArea(listArea.getX(), listArea.getY(), 
                    listArea.getWidth(), listArea.getHeight());
            return true;
        }
        return false;
    }
    
    public final boolean onPointerDrag(int x, int y) {
        return super.onPointerDrag(x, y);
    }
    
    /**
     * Every state value has the same effect: the touch point is cleared and the panel repainted.
     */
    public final void applyState(int state) {
        touchX = -1;
        touchY = -1;
        invalidate();
    }
    
    /**
     * 设置初始项。
     * @param data 各项数据，每项第0个为显示的名称，第1个为关键字
     * @param colColor 未使用
     */
    public synchronized final void setData(String data[][], int colColor[][]) {
        
        // Loading new data clears any typed text and filter so the whole new list is shown.
        storeData(data);
        if (inputBox != null) {
            inputBox.setSubmitReady(true);
            inputBox.setText(null);
        }
        filtering = false;
        lastQuery = null;
        // items and upperKeys are created on the first call and emptied on later ones.
        int size = data.length;
        if (items == null) {
            items = new Vector(size);
            upperKeys = new Vector(size);
        } else {
            items.removeAllElements();
            upperKeys.removeAllElements();
        }
        rowCount = data.length;
        for (int i = 0; i < data.length; i++) {
            String row[] = data[i];
            items.addElement(row[0]);   // 显示的名字
            upperKeys.addElement(row[1].toUpperCase());
            // Keeps the largest key length seen.
            maxKeyLength = Math.max(maxKeyLength, row[1].length());
        }
        
        // A list needing more than one page gets a pager at the bottom and a list area shortened
        // by its height.
        if (computePages(items) > 1) {
            pageBarHeight = app.AppConfig.theme.getPageBarHeight();
            // 列表区域尺寸减少
            if (!pageBarVisible) {
                listArea.setHeight(listArea.getHeight() - pageBarHeight);
            }
            pageBarVisible = true;
            
            // 取总共有多少页
            pageCount = computePages(items);
            int bounds[] = new int[] {area.getX(),
                    area.getY()
                            + area.getHeight()
                            - pageBarHeight,
                            area.getWidth(), pageBarHeight};
            if (pager == null) {
                pageIndex = 0;
                pager = new Pager(bounds, pageCount, pageIndex, true, false);
                pager.setPage(0);
            } else {
                pager.reset(bounds, pageCount, pageIndex);
            }
        } else {
            pageBarVisible = false;
            pageBarHeight = 0;
        }
        // Selection starts on the first item.
        selectedIndex = 0;
    }
    
    /**
     * 计算列表的分页，并记录各页起始项的索引。
     * @param labels 要分页的项
     * @return 直接返回总共页数
     */
    private int computePages(Vector labels) {
        // Resets the page state first; a null or empty list leaves pageStarts empty and returns 0.
        pageIndex = 0;
        pageCount = 0;
        pageStarts.clear();
        if (labels != null && labels.size() > 0) {
            Font fontStandard = app.AppConfig.getFont();
            int limitX = listArea.getRight();
            int listHeight = listArea.getHeight();
            
            itemHeight = fontStandard.getHeight() + halfGap;
            // Derived from the current list area, so callers adjust the list height before
            // calling.
            itemsPerColumn = listHeight / itemHeight;
            int size = labels.size();
            if (itemsPerColumn < size) {
                pageStarts.put("" + pageCount, "0");
                int startX = area.getX();
                int itemWidth = 0;
                int startIndex = 0;
                for (int i = 0; i < size; i++) {
                    // 检查竖排换列
                    if (itemWidth > 0 && i % itemsPerColumn == 0) {
                        startX += itemWidth + app.AppConfig.getColumnGap();
                        itemWidth = 0;
                        startIndex = i;
                    }
                    String label = (String)labels.elementAt(i);
                    itemWidth = Math.max(itemWidth, fontStandard.stringWidth(label));
                    // 分页
                    if (startX + itemWidth > limitX) {
                        pageCount++;
                        // 跳到下一页
                        startX = area.getX();
                        pageStarts.put("" + pageCount, "" + startIndex);
                    }
                }
            } else {
                // Everything fits in one column: a single page starting at item 0.
                pageCount = 0;
                pageStarts.put("" + pageCount, "0");
            }
            // pageCount counted page breaks, so one more gives the number of pages; one break
            // means 2 pages.
            pageCount = pageCount + 1;
            return pageCount;
        }
        return pageCount;
    }
    
    /**
     * 过滤标签。将关键字以prefix开头的项加入结果表中。
     * @param prefix 过滤的关键字
     * @return 是否找到匹配项
     */
    private boolean filter(String prefix) {
        // An empty or null prefix leaves the list and filter state unchanged and reports no match.
        if (prefix == null || prefix.length() == 0) {
            return false;
        }
        // Uppercasing matches the uppercase keys stored by setData, so matching ignores letter
        // case.
        prefix = prefix.toUpperCase();
        String key = null;
        filtering = true;
        if (filteredItems == null) {
            filteredItems = new Vector();
            filteredIndexes = new Vector();
        } else {
            filteredItems.removeAllElements();
            filteredIndexes.removeAllElements();
        }
        // rowCount was set by setData to the number of items, so every key is checked once.
        for (int i = 0; i < rowCount; i++) {
            key = (String)upperKeys.elementAt(i);
            if (key.startsWith(prefix)) {
                filteredItems.addElement(items.elementAt(i));
                filteredIndexes.addElement("" + i);
            }
        }
        // 先恢复列表区域尺寸
        pageBarVisible = false;
        if (pageBarHeight > 0) {
            listArea.setHeight(listArea.getHeight() + pageBarHeight);
        }
        pageBarHeight = 0;
        boolean result = false;
        if (filteredItems.isEmpty()) {
            // A single message row is shown instead of an empty list, while filteredIndexes stays
            // empty.
            filteredItems.addElement("　对不起，未找到匹配项。");
            result = false;
        } else {
            result = true;
        }
        
        // The pager is reset here rather than created, so this branch expects one from an earlier
        // multi-page list.
        if (computePages(filteredItems) > 1) {
            pageBarVisible = true;
            pageBarHeight = app.AppConfig.theme.getPageBarHeight();
            // 列表区域尺寸减少
            listArea.setHeight(listArea.getHeight() - pageBarHeight);
            
            // 取总共有多少页
            pageCount = computePages(filteredItems);
            int bounds[] = new int[] {area.getX(),
                    area.getY()
                            + area.getHeight()
                            - pageBarHeight,
                            area.getWidth(), pageBarHeight};
            // Page 0 matches the pageIndex that computePages just set.
            pager.reset(bounds, pageCount, 0);
        }
        
        repaintArea(listArea.getX(), listArea.getY(), 
                listArea.getWidth(), listArea.getHeight());
        return result;
    }
    
    /**
     * 处理键盘和输入框的动作事件。
     * @param sender 发出事件的控件
     * @param actionType 事件类型
     * @return 是否处理了事件
     */
    public final boolean onAction(VisualComponent sender,
            int actionType) {
        if (sender == null) {
            return false;
        }
    
        boolean handled = false;
        // A keypad screen sending action type 5 filters directly with its text.
        if (sender instanceof app.KeypadScreen) {
            app.KeypadScreen keypad = (app.KeypadScreen)sender;
            switch (actionType) {
            case 5:
                filter(keypad.getInputText());
                handled = true;
                break;
            }
        } else if (sender == inputBox) {
            switch (actionType) {
            // Only a non-empty text that differs from the last query filters again, so repeating
            // the same action does no extra work.
            case 2: {
                // 输入了新的查询，过滤列表
                String label = inputBox.getLabel();
                if (label != null && label.length() > 0 && !label.equals(lastQuery)) {
                    lastQuery = label;
                    inputBox.setSubmitReady(false);
                    if (filter(lastQuery)) {
                        // computePages has reset pageIndex to 0 and page 0 starts at item 0, so a
                        // match selects the first item.
                        selectedIndex = Integer.parseInt((String) pageStarts.get("" + pageIndex));
                    } else {
                        selectedIndex = -1;
                    }
                    handled = true;
                }
                break;
            }
            // Action type 24 clears the selection only while the box is not submit-ready, which is
            // the state after a query was applied.
            case 24: {
                String label = inputBox.getLabel();
                if (label != null && label.length() > 0 && !inputBox.isSubmitReady()) {
                    selectedIndex = -1;
                    handled = true;
                    invalidate();
                }
                break;
            }
            }
        }
        return handled;
    }
}
