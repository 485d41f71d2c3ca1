/*
 * Table page that stores headers, column flags and cells; refresh puts a selection at or past the
 * row count back to row 0 and redraws.
 */
package unnamed;

/**
 * 表格页：表头加各行数据，选中行可进入下一页。
 */
public class TableView extends app.TablePanel {

    public TableView(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
    }

    /**
     * 设置表头、单元格、单元格颜色和各列对齐方式
     */
    public void setTable(String[] headers, String[][] cells, int[][] colors, int[] flags) {
        this.headers = headers;
        this.columnFlags = flags;
        setData(cells, colors);
    }

    public void refresh() {
        if (selection >= rowCount) {
            selection = '\0';
        }
        invalidate();
    }
}
