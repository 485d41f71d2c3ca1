package unnamed;

import app.AppConfig;
import app.HexinMidlet;
import app.PageCanvas;
import app.Pane;
import javax.microedition.lcdui.Graphics;

/**
 * The Level-2 order queue page (委买/委卖): the queue table and one TradeRow per side in a
 * scrolling list.
 *
 * Table columns: 0 time (HHMMSS), 1 price label, 2 lots of the side, 3 number of orders of the
 * side, 4 volume of one order, 5 flags of that order (low two bits 1: active). Each row is one
 * order; the rows of the bid side come first and share the label of row 0, the ask side follows.
 * The static accessors give TradeRow the table, its columns and the metrics.
 */
public final class OrderQueuePanel extends Pane {
  private ScrollableList panel;

  private String[][] table;

  private int timeColumn = 0;

  private int labelColumn = 1;

  private int lotColumn = 2;

  private int countColumn = 3;

  private int volumeColumn = 4;

  private int flagsColumn = 5;

  private int totalCount;

  private int lineHeight;

  public OrderQueuePanel(int top, int left, int bottom, int right) {
    super(top, left, bottom, right);
    panel = new ScrollableList();
    // The list sits below the title bar and takes the rest of the pane.
    panel.setBounds(left, top + AppConfig.getTitleHeight(), paneWidth(), paneHeight() - AppConfig.getTitleHeight());
    panel.setListener(HexinMidlet.GetUI());
    // Every row metric below derives from this; e.g. a 16-pixel font gives 18, bar height 16 and
    // detail offset 20.
    lineHeight = app.Theme.getFont().getHeight() + 2;
  }

  public final void setData(String[][] data, int[][] colors) {
    super.setData(data, colors);
    table = data;
    panel.removeAllChildren();
    // A null or empty table leaves the list empty.
    if (data == null || data.length == 0)
      return;
    // The bid side is every leading row with the label of row 0.
    int buyRows = 0;
    String buyLabel = data[0][labelColumn];
    // Example: labels B, B, S give buyRows 2; the ask side then loads one row starting at row 2.
    while (buyRows < data.length && equal(buyLabel, data[buyRows][labelColumn]))
      buyRows++;
    // Only the first row of each side is read, since the lots column holds the lots of the whole
    // side; without ask rows only the bid lots count.
    totalCount = lots(this, 0) + (buyRows < data.length ? lots(this, buyRows) : 0);
    TradeRow buy = new TradeRow(this, true);
    buy.loadRows(0, buyRows);
    panel.addChild(buy);
    if (buyRows < data.length) {
      TradeRow sell = new TradeRow(this, false);
      sell.loadRows(buyRows, data.length - buyRows);
      panel.addChild(sell);
    }
  }

  /**
   * Null-safe; two null labels count as equal.
   */
  private static boolean equal(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /** Lots of a table row; an empty cell counts as 0. */
  static int lots(OrderQueuePanel owner, int row) {
    // A non-numeric cell makes Integer.parseInt throw NumberFormatException.
    String cell = owner.table[row][owner.lotColumn];
    return (cell == null || cell.length() == 0) ? 0 : Integer.parseInt(cell);
  }

  public final void paint(Graphics g) {
    g.setColor(AppConfig.theme.getBackgroundColor());
    // Fills the footer strip as well as the pane.
    g.fillRect(x, top, paneWidth(), paneHeight() + AppConfig.getFooterHeight());
    if (title != null)
      PageCanvas.paintStatusBar(g, title);
    panel.paint(g, HexinMidlet.GetUI(), AppConfig.theme, panel.bounds, true);
    PageCanvas.paintTitleBarAt(g, titleBarY);
  }

  public final boolean onKeyDown(int key) {
    return panel.handleKeyPress(key);
  }

  public final boolean onKeyUp(int key) {
    return panel.handleKeyRelease(key);
  }

  public final boolean onPointerDown(int px, int py) {
    // Pointer coordinates are passed on relative to the list's origin.
    if (panel.containsPoint(px, py))
      return panel.handlePointerPress(px - panel.getX(), py - panel.getY());
    return false;
  }

  public final boolean onPointerUp(int px, int py) {
    if (panel.containsPoint(px, py))
      return panel.handlePointerRelease(px - panel.getX(), py - panel.getY());
    return false;
  }

  public final boolean onPointerDrag(int px, int py) {
    // Drags are passed on without a bounds check, so offsets may be negative or past the list, and
    // always count as handled.
    panel.handlePointerDrag(px - panel.getX(), py - panel.getY());
    return true;
  }

  /**
   * These accessors let TradeRow read the owner's private state.
   */
  static String[][] getTable(OrderQueuePanel owner) {
    return owner.table;
  }

  static int timeColumn(OrderQueuePanel owner) {
    return owner.timeColumn;
  }

  static int labelColumn(OrderQueuePanel owner) {
    return owner.labelColumn;
  }

  static int lotColumn(OrderQueuePanel owner) {
    return owner.lotColumn;
  }

  static int countColumn(OrderQueuePanel owner) {
    return owner.countColumn;
  }

  static int volumeColumn(OrderQueuePanel owner) {
    return owner.volumeColumn;
  }

  static int flagsColumn(OrderQueuePanel owner) {
    return owner.flagsColumn;
  }

  /** Lots of both sides together; the side bars are scaled by it. */
  static int totalCount(OrderQueuePanel owner) {
    return owner.totalCount;
  }

  /** Height of one text line of a TradeRow. */
  static int lineHeight(OrderQueuePanel owner) {
    return owner.lineHeight;
  }

  /** Distance between two detail rows. */
  static int rowStep(OrderQueuePanel owner) {
    return owner.lineHeight;
  }

  /** Height of one detail row, for the rows that fit. */
  static int rowHeight(OrderQueuePanel owner) {
    return owner.lineHeight;
  }

  /** Height of the highlight of the selected detail row. */
  static int highlightHeight(OrderQueuePanel owner) {
    return owner.lineHeight;
  }

  /** Height of the side label line. */
  static int headerHeight(OrderQueuePanel owner) {
    return owner.lineHeight;
  }

  /** From the top of the summary line to the top of the bar. */
  static int barGap(OrderQueuePanel owner) {
    return owner.lineHeight;
  }

  /** Height of the lots bar, frame included. */
  static int barHeight(OrderQueuePanel owner) {
    return owner.lineHeight - 2;
  }

  /** Height of the active-volume bar inside the lots bar. */
  static int volumeBarHeight(OrderQueuePanel owner) {
    return owner.lineHeight - 2;
  }

  /** From the top of the bar to the first detail row. */
  static int detailOffset(OrderQueuePanel owner) {
    return owner.lineHeight + 2;
  }
}
