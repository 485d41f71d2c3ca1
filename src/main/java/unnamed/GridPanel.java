/*
 * Splits a table of rows into several side-by-side embedded TablePanel columns and paints them
 * next to each other. setData clears the old columns and fills missing cell colors with white. It
 * then hands each column one consecutive block of visibleRows rows. The number of columns comes
 * from the layout's columnCount, or 1 when there is no layout. paintArea clears the area to black,
 * moves every column's top to the paint origin, lets each column paint itself and then draws the
 * overlay, while setRow is forwarded only when there is exactly one column.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 网格式数据显示面板，数据按列数分成若干并排的列显示。
 */
public final class GridPanel extends app.Pane {

    /**
     * Filled left to right by setData; paintArea and setRow read it in that order.
     */
    private Vector columns = new Vector();      // 列，内容是TablePanel
    
    public GridPanel(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
    }
    
    /**
     * 划分数据
     * @param data 各行数据
     * @param colColor 各单元格的颜色，为null时全部用白色
     */
    public final void setData(String data[][], int colColor[][]) {
        // A null data array keeps the previous columns; only non-null data clears and rebuilds
        // them.
        if (data != null) {
        	columns.removeAllElements();
        	
            int rowCount = 0;
            int colCount = 0;
            rowCount = data.length;
            if (rowCount > 0) {
                // The cell count per row is taken from the first row, and every row is copied with
                // that many entries.
                colCount = data[0].length;
            }
            if (colColor == null) {
                colColor = null;
                // With no rows or no cells colColor stays null, which is harmless because the copy
                // loop below stops at once when start reaches rowCount.
                if (rowCount > 0 && colCount > 0) {
                    colColor = new int[rowCount][colCount];
                    for (int i = 0; i < rowCount; ++i) {
                        for (int j = 0; j < colCount; ++j) {
                            colColor[i][j] = 0xffffff;
                        }
                    }
                }
            }
            
            // 划分数据
            int columnCount = 1;        // 面板分列显示的列数
    		TableLayout format = getFormat();
            if (format != null) {
                columnCount = format.columnCount;
            }
            
            // Example: left=0, right=241, columnCount=3 gives colWidth=80, so the columns span
            // 0..80, 81..161 and 162..242, each new left one pixel past the previous right.
            int colWidth = (right - left - 1) / columnCount;
            int colLeft = left;
            int colRight = colLeft + colWidth;
            for (int i = 0; i < columnCount; i++) {
                // 创建列
                app.TablePanel column = new app.TablePanel(top, colLeft, bottom, colRight);
                
            	// 设置数据
            	String colData[][] = new String[visibleRows][colCount];
            	int columnColor[][] = new int[visibleRows][colCount];
            	// Column i starts at row i*visibleRows; with visibleRows=10 column 2 gets rows
            	// 20..29, and slots past rowCount stay null in colData and 0 in columnColor.
            	int start = i * visibleRows;
            	for (int k = 0; k < visibleRows && start < rowCount; ++k, ++start) {
            		System.arraycopy(data[start], 0, colData[k], 0, colCount);
            		System.arraycopy(colColor[start], 0, columnColor[k], 0, colCount);
            	}
            	column.setData(colData, columnColor);
            	
            	// 设置滚动条
            	column.setEmbedded(true);
            	column.setScrollBarVisible(false);
            	columns.addElement(column);
            	
            	// 移动到下一个列
            	colLeft = colRight + 1;
            	colRight = colLeft + colWidth;
            }
        }
    }
    
    /**
     * 设置某一行的数据，通常用于直接设置其中一行。
     * <p>只有GridPanel只有一列时才设置
     * @param values 该行的数据
     */
    public final void setRow(String values[]) {
    	// With several columns the row could belong to any of them, so the call does nothing
    	// unless exactly one column exists.
    	if (columns == null || columns.size() != 1) {
    		return;
    	}
    	if (values != null) {
    		app.TablePanel column = (app.TablePanel) columns.elementAt(0);
    		column.setRow(values);
    	}
    }
    
    public final void paint(Graphics g) {
    	// Paints from just below the title bar down to the full screen height.
    	paintArea(g, left, top + app.AppConfig.getTitleHeight(), right, app.AppConfig.screenHeight, false);
    }
    
    public final void paintArea(Graphics g, int x, int y, int x2, int y2,
            boolean showSelection) {
        // 清空背景
        g.setColor(0x000000);
        g.fillRect(x, y, x2 - x, y2 - y);
        
        app.TablePanel column;
        for (int i = 0; i < columns.size(); i++) {
        	column = (app.TablePanel) columns.elementAt(i);
        	// The column's stored top is overwritten with the paint origin, so later paints use
        	// this y too.
        	column.top = y;
        	column.paintArea(g, column.left, column.top, column.right, column.bottom, showSelection);
        }
        
        app.PageCanvas.drawOverlay(g, overlay);
    }
}
