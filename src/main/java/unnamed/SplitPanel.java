/*
 * Splits rows between two embedded TablePanels, even rows to the left one and odd rows to the
 * right one, each given the same number of slots. The constructor divides the y-to-y2 span in two
 * with a 2-pixel gap. paintArea clears the background, places the panels in the left and right
 * halves of the width it is given with their page bars hidden, and then draws red lines for the
 * layout's cell marks. Keys and activation states are sent to both panels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 分成两栏的数据显示面板，偶数行显示在左栏，奇数行显示在右栏。
 */
public final class SplitPanel extends app.Pane {

    private app.TablePanel leftPanel;     // 左列表/上表
    private app.TablePanel rightPanel;    // 右列表/下表
    
    public SplitPanel(int x, int y, int x2, int y2) {
        super(x, y, x2, y2);
        // Each half gets (height - 2) / 2 rows of pixels, so a 2-pixel gap separates the two
        // tables; e.g. y=0, y2=102 gives halfHeight=50, left 0..50, right 52..102.
        int halfHeight = (y2 - y - 2) / 2;
        leftPanel = new app.TablePanel(x, y, x2, y + halfHeight);
        rightPanel = new app.TablePanel(x, y2 - halfHeight, x2, y2);
        // Both halves are embedded without their own scroll bars, so they paint as parts of this
        // panel.
        leftPanel.setEmbedded(true);
        rightPanel.setEmbedded(true);
        leftPanel.setScrollBarVisible(false);    // 不显示滚动条
        rightPanel.setScrollBarVisible(false);    // 不显示滚动条
    }
    
    /**
     * 划分数据
     * @param data 各行数据
     * @param colColor 各单元格的颜色，为null时全部用白色
     */
    public final void setData(String data[][], int colColor[][]) {
        // A null data array leaves both halves showing their previous data.
        if (data != null) {
            int rowCount = 0;
            int colCount = 0;
            rowCount = data.length;
            if (rowCount > 0) {
                colCount = data[0].length;
            }
            // Missing colors are filled with white for every cell; if data has no rows colColor
            // stays null, which is fine because the copy loop below then never runs.
            if (colColor == null) {
                colColor = null;
                if (rowCount > 0) {
                    colColor = new int[rowCount][colCount];
                    for (int i = 0; i < rowCount; ++i) {
                        for (int j = 0; j < colCount; ++j) {
                            colColor[i][j] = 0xffffff;
                        }
                    }
                }
            }
            
            // 划分数据
            String leftData[][] = new String[(rowCount + 1) / 2][colCount];
            String rightData[][] = new String[(rowCount + 1) / 2][colCount];
            int leftColor[][] = new int[(rowCount + 1) / 2][colCount];
            int rightColor[][] = new int[(rowCount + 1) / 2][colCount];
            
            for (int i = 0; i < rowCount; i++) {
                if (i % 2 == 0) {
                    // Row i goes to slot i / 2 of its half, so row 4 lands in left slot 2 and row
                    // 3 in right slot 1.
                    System.arraycopy(data[i], 0, leftData[i / 2], 0, colCount);
                    System.arraycopy(colColor[i], 0, leftColor[i / 2], 0, colCount);
                } else {
                    System.arraycopy(data[i], 0, rightData[i / 2], 0, colCount);
                    System.arraycopy(colColor[i], 0, rightColor[i / 2], 0, colCount);
                }
            }
            leftPanel.setData(leftData, leftColor);
            rightPanel.setData(rightData, rightColor);
        }
    }
    
    public final void paint(Graphics g) {
        // Paints from below the title bar down to the panel's bottom.
        paintArea(g, left, top + app.AppConfig.getTitleHeight(), right, bottom, false);
    }
    
    public final void paintArea(Graphics g, int x, int y, int x2, int y2,
            boolean showSelection) {
        // Leaves a 2-pixel gutter between the halves; e.g. x=0, x2=240 gives w=119, so the halves
        // are 0..119 and 121..240.
        int w = (x2 - x - 2) / 2;
        
        // 清空背景
        g.setColor(0x000000);
        // The cleared background reaches below y2 by the footer height plus the bottom margin.
        g.fillRect(x, y, x2 - x, y2 - y + app.AppConfig.getFooterHeight() + app.AppConfig.getBottomMargin());
        
        if (leftPanel != null) {
            // Page bars are hidden just before each half paints.
            leftPanel.pageBarVisible = false;
            leftPanel.paintArea(g, x, y, x + w, y2, showSelection);
        }
        if (rightPanel != null) {
            rightPanel.pageBarVisible = false;
            rightPanel.paintArea(g, x2 - w, y, x2, y2, showSelection);
        }
        
        app.PageCanvas.drawOverlay(g, overlay);
        
        
        TableLayout format = null;
        // 绘制单元格标记
        if ((format = getFormat()) != null) {
            // Each mark holds a 1-based cell number in its high 16 bits and an edge flag in its
            // low 16 bits.
            int marks[] = format.cellMarks;
            int halfW = (x2 - x);
            halfW = halfW / 2;
            for (int i = 0; i < marks.length; i++) {
                int mark = marks[i];
                // Example: a mark of 0x00050100 gives cell 4 and edge 0x100; cell 4 is even, so it
                // is drawn in the left half on row 2 as a bottom line.
                int col = (mark >> 16) - 1;
                int edge = mark & 0xffff;
                boolean leftCol = (col % 2 == 0);
                int row = col/2;
                // Both halves are offset by the left panel's top row, and marks on rows scrolled
                // above it are skipped.
                row = row - leftPanel.getTopRow();
                
                if (row >= 0) {
                    int xPos = leftCol ? x : (x2 - halfW);
                    // Each row takes rowHeight plus one pixel of separator.
                    int yPos  = y + row * (rowHeight + 1);
                    
                    // The loop stops at the first mark below y2, so marks listed after it are not
                    // drawn.
                    if (yPos > y2) {
                        break;
                    }
                    g.setColor(0xff0000);
                    // Only the four edge values 0x1, 0x10, 0x100 and 0x1000 draw a line; any other
                    // value draws nothing.
                    switch (edge) {
                    case 0x1:
                        // 右边竖线
                        g.drawLine(xPos + halfW - 1, yPos, xPos + halfW - 1, yPos + rowHeight);
                        break;
                    case 0x10:
                        // 左边竖线
                        g.drawLine(xPos, yPos, xPos, yPos + rowHeight);
                        break;
                    case 0x100:
                        // 下边横线
                        g.drawLine(xPos, yPos + rowHeight, xPos + halfW - 1, yPos + rowHeight);
                        break;
                    case 0x1000:
                        // 上边横线
                        g.drawLine(xPos, yPos, xPos + halfW, yPos);
                        break;
                    }
                }
            }
        }
    }
    
    public final boolean onKeyPress(int keyCode) {
        // 基类处理一些公共的
        return super.onKeyPress(keyCode);
    }
    
    /**
     * Both panels get every key, with no short-circuit, so they stay in step; the key counts as
     * handled if either one used it.
     */
    public final boolean handleKey(int keyCode) {
        boolean left = false;
        boolean right = false;
        if (leftPanel != null) {
            left = leftPanel.handleKey(keyCode);
        }
        if (rightPanel != null) {
            right = rightPanel.handleKey(keyCode);
        }
        if (left || right) {
            return true;
        }
        return false;
    }
    
    public final void applyState(int state) {
        // States 1 and 2 change nothing; 4 sends the activate key and 8 the deactivate key to both
        // halves, and other values are ignored.
        switch (state) {
        case 1:
            break;
        case 2:
            break;
        case 4:
            leftPanel.handleKey(app.AppConfig.keyActivate);
            rightPanel.handleKey(app.AppConfig.keyActivate);
            break;
        case 8:
            leftPanel.handleKey(app.AppConfig.keyDeactivate);
            rightPanel.handleKey(app.AppConfig.keyDeactivate);
            break;
        }
    }
}
