/*
 * Rebuilds the table as one column holding the first item of each row, capped at rowCount rows,
 * and passes it to setData.
 */
package unnamed;

/**
 * 列表页：每行显示数据行的第一项，选中行可进入下一页。
 */
public class ListView extends app.TablePanel {

    public ListView(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
        setScrollBarVisible(true);
    }

    /**
     * 按 setRows 设置的各行重建列表
     */
    public void refresh() {
        String[][] rows = getTableData();
        int n = rows == null ? 0 : Math.min(rows.length, rowCount);
        String[][] items = new String[n][1];
        for (int i = 0; i < n; i++) {
            // A null or empty row gives a null entry.
            items[i][0] = rows[i] != null && rows[i].length > 0 ? rows[i][0] : null;
        }
        if (columnNames != null && columnNames.length > 1) {
            columnNames = new String[] {columnNames[0]}; //表头与各行一样只有第一项
        }
        setData(items, null); //选中行仍在列表中时保留
    }
}
