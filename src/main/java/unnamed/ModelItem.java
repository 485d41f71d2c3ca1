package unnamed;

import app.AppConfig;
import app.Theme;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A table view of an ItemModel: equal columns, one text per cell in the cell's colour. A cell of a
 * one-row model, or a row of a longer one, is chosen by the select key or a tap; the choice is
 * stored in the model, held (locked) until the owner consumes it, and reported as action 19.
 */
public final class ModelItem extends VisualComponent {
  private ItemModel model;

  private String caption;

  private int rowHeight;

  private int maxRows;

  private int minRows;

  private boolean editable;

  private boolean locked;

  private int cursor;

  public ModelItem(Cell cell, String caption) {
    setBoundsFrom(cell);
    this.caption = caption;
    // Starts from the theme's row height; setRowHeight may change it.
    rowHeight = Theme.rowHeight;
    maxRows = 0;
    minRows = 0;
    editable = true;
    locked = false;
    cursor = -1;
  }

  public final ItemModel getModel() {
    return model;
  }

  public final void setModel(ItemModel model) {
    this.model = model;
    // The cursor is reset since its position may not exist in the new model.
    cursor = -1;
  }

  /** The height of one row, in pixels. */
  public final void setRowHeight(int rowHeight) {
    // Non-positive heights are ignored, so the divisions by rowHeight never divide by zero.
    if (rowHeight > 0)
      this.rowHeight = rowHeight;
  }

  /** The most rows the item asks room for (0: all). */
  public final void setMaxRows(int rows) {
    maxRows = rows;
  }

  /** The fewest rows the item asks room for. */
  public final void setMinRows(int rows) {
    minRows = rows;
  }

  /** Whether cells or rows can be chosen. */
  public final void setEditable(boolean editable) {
    this.editable = editable;
  }

  /** Locked: a choice was made and not yet consumed; the chosen cell or row stays marked. */
  public final void setLocked(boolean locked) {
    this.locked = locked;
    repaint();
  }

  /**
   * With exactly one row, single cells are chosen with left and right; otherwise whole rows with
   * up and down.
   */
  private boolean cellMode() {
    return model != null && model.getRowCount() == 1;
  }

  /**
   * Out-of-range or non-editable choices are ignored. Otherwise the selection is stored, the item
   * locked, and action 19 fired after the repaint is requested.
   */
  private void choose(int row, int col) {
    if (!editable || model == null || row < 0 || row >= model.getRowCount() || col < 0
        || col >= model.getColumnCount())
      return;
    if (cellMode())
      model.setSelectedIndex(col);
    else
      model.setSelectedRow(row);
    locked = true;
    repaint();
    fireAction(19);
  }

  private int captionHeight() {
    // A non-empty caption takes one row at the top.
    return (caption != null && caption.length() > 0) ? rowHeight : 0;
  }

  public final boolean handleKeyPress(int keyCode) {
    // The press is claimed only for select with a cursor placed; the release does the choosing.
    return model != null && editable && keyCode == AppConfig.keySelect && cursor >= 0;
  }

  public final boolean handleKeyRelease(int keyCode) {
    if (model == null || !editable)
      return false;
    // The cursor runs from 0 to limit-1 and starts at -1, so the first forward key moves it to 0
    // and a back key does nothing.
    int limit = cellMode() ? model.getColumnCount() : model.getRowCount();
    int back = cellMode() ? AppConfig.keyLeft : AppConfig.keyUp;
    int next = cellMode() ? AppConfig.keyRight : AppConfig.keyDown;
    if (keyCode == AppConfig.keySelect) {
      if (cursor < 0)
        return false;
      if (cellMode())
        choose(0, cursor);
      else
        choose(cursor, 0);
      return true;
    } else if (keyCode == next && cursor < limit - 1) {
      cursor++;
      repaint();
      return true;
    } else if (keyCode == back && cursor > 0) {
      cursor--;
      repaint();
      return true;
    }
    return false;
  }

  public final boolean handlePointerRelease(int x, int y) {
    super.handlePointerRelease(x, y);
    if (model == null || model.getColumnCount() == 0 || getWidth() <= 0)
      return false;
    // Column from x, row from y below the caption: width 90 with 3 columns and x 45 give column 1;
    // caption 20, row height 20 and y 50 give row 1.
    int col = x * model.getColumnCount() / getWidth();
    int row = (y - captionHeight()) / rowHeight;
    // A tap on the caption chooses nothing and is not consumed.
    if (y < captionHeight())
      return false;
    // The cursor follows the tap before choose() checks the range.
    cursor = cellMode() ? col : row;
    choose(row, col);
    return true;
  }

  protected final void paintContent(Graphics g, Theme theme, int width, int height, boolean focused) {
    Font font = Theme.getFont();
    g.setFont(font);
    int top = 0;
    if (captionHeight() > 0) {
      g.setColor(theme.getTextColor());
      g.drawString(caption, 2, (rowHeight - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
      top = rowHeight;
    }
    if (model == null)
      return;
    int rows = model.getRowCount();
    int cols = model.getColumnCount();
    if (cols == 0)
      return;
    boolean cells = cellMode();
    int textOffset = (rowHeight - font.getHeight()) / 2;
    for (int r = 0; r < rows; r++) {
      int y = top + r * rowHeight;
      // Rows that start at or below the item's height are not drawn.
      if (y >= height)
        break;
      for (int c = 0; c < cols; c++) {
        int x = width * c / cols;
        int w = width * (c + 1) / cols - x;
        // The chosen cell or row is filled only while locked.
        boolean chosen = locked && (cells ? model.getSelectedIndex() == c : model.getSelectedRow() == r);
        if (chosen) {
          g.setColor(theme.getHighlightColor());
          g.fillRect(x, y, w, rowHeight);
        }
        // The focus frame is one pixel smaller so drawRect stays within the cell.
        if (focused && (cells ? cursor == c : cursor == r)) {
          g.setColor(theme.getHighlightColor());
          g.drawRect(x, y, w - 1, rowHeight - 1);
        }
        g.setColor(model.getColor(c, r));
        g.drawString(model.getCell(c, r).toString(), x + w / 2, y + textOffset, Graphics.HCENTER | Graphics.TOP);
      }
    }
  }

  protected final int[] measureContent(Theme theme, int maxWidth, int maxHeight) {
    int rows = model == null ? 0 : model.getRowCount();
    // The cap comes before the minimum, so minRows wins when larger: 10 rows with max 5 and min 3
    // ask for 5; 1 row with min 3 asks for 3.
    if (maxRows > 0 && rows > maxRows)
      rows = maxRows;
    if (rows < minRows)
      rows = minRows;
    return new int[] { maxWidth, captionHeight() + rows * rowHeight };
  }
}
