package unnamed;

/**
 * A grid of texts with one colour (0xRRGGBB) per cell, indexed [row][col], plus the column names
 * and the current selection: a cell of a one-row grid or a row of a longer one.
 */
public final class ItemModel {
  private String[][] texts;

  private int[][] colors;

  private String[] columnNames;

  private int selectedIndex = -1;

  private int selectedRow = -1;

  public ItemModel() {
    // An empty grid: no rows, no columns.
    this(new String[0][0], new int[0][0], null);
  }

  /** extra: no view reads it; every caller passes null. */
  public ItemModel(String[][] texts, int[][] colors, Object extra) {
    // texts may be null here; the row and column counts then read as 0.
    this.texts = texts;
    this.colors = colors;
  }

  public final int getRowCount() {
    return texts == null ? 0 : texts.length;
  }

  /**
   * The column count comes from the first row only; cells missing from shorter rows read as "".
   */
  public final int getColumnCount() {
    if (texts == null || texts.length == 0 || texts[0] == null)
      return 0;
    return texts[0].length;
  }

  /** The text of a cell; an empty string for a missing one. */
  public final Object getCell(int col, int row) {
    String text = null;
    if (row >= 0 && row < getRowCount() && texts[row] != null && col >= 0 && col < texts[row].length)
      text = texts[row][col];
    return text == null ? "" : text;
  }

  /** The colour of a cell; white when none was given. */
  public final int getColor(int col, int row) {
    // colors may be null or smaller than texts; every missing entry reads as white.
    if (colors != null && row >= 0 && row < colors.length && colors[row] != null && col >= 0
        && col < colors[row].length)
      return colors[row][col];
    return 0xFFFFFF;
  }

  /** The selected cell of a one-row grid; -1 for none. */
  public final int getSelectedIndex() {
    return selectedIndex;
  }

  public final void setSelectedIndex(int index) {
    selectedIndex = index;
  }

  /** The selected row; -1 for none. */
  public final int getSelectedRow() {
    return selectedRow;
  }

  public final void setSelectedRow(int row) {
    selectedRow = row;
  }

  public final String[] getColumnNames() {
    return columnNames;
  }

  /** Sets the column names. */
  public final void setColumnNames(String[] names) {
    columnNames = names;
  }

  public final void setData(String[][] texts, int[][] colors) {
    // null texts become an empty grid; both selections are cleared because their indexes may not
    // fit the new data.
    this.texts = texts == null ? new String[0][0] : texts;
    this.colors = colors;
    selectedIndex = -1;
    selectedRow = -1;
  }
}
