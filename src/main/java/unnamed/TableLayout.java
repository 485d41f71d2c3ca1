package unnamed;

/**
 * Layout descriptor of a table page: how many side-by-side columns the rows are split into, and
 * the cell edge marks ((cell << 16) | edge, cell 1-based, edge 0x1 right, 0x10 left, 0x100 bottom,
 * 0x1000 top; ascending).
 */
public final class TableLayout {
  /**
   * Starts as one column, so rows are not split until a layout says otherwise.
   */
  public int columnCount = 1;

  /**
   * Empty rather than null, so the marks can be scanned without a null check.
   */
  public int[] cellMarks = new int[0];

  public TableLayout() {
  }
}
