package unnamed;

import app.Theme;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The body of a ContentScreen grid: every row of the model over equal columns, each cell in its
 * own colour, with a line under each row.
 */
public final class GridBody extends VisualComponent {
  private ItemModel model;

  public GridBody() {
    model = null;
  }

  public final void setModel(ItemModel model) {
    this.model = model;
  }

  protected final void paintContent(Graphics g, Theme theme, int width, int height, boolean focused) {
    if (model == null)
      return;
    int rows = model.getRowCount();
    int cols = model.getColumnCount();
    // With no columns nothing is drawn; this also keeps the column division below from dividing by
    // zero.
    if (cols == 0)
      return;
    Font font = Theme.getFont();
    g.setFont(font);
    int rowH = theme.getRowHeight();
    // Centres the text vertically in its row: row height 20 and font height 14 give an offset of
    // 3.
    int textOffset = (rowH - font.getHeight()) / 2;
    int clipTop = g.getClipY();
    int clipBottom = clipTop + g.getClipHeight();
    for (int r = 0; r < rows; r++) {
      int y = r * rowH;
      // Rows outside the clip are skipped; the list shows only part of a long grid.
      if (y + rowH < clipTop || y > clipBottom)
        continue;
      for (int c = 0; c < cols; c++) {
        // Each column's edges come from c and c+1, so the widths add up to the full width: 100
        // over 3 columns gives widths 33, 33 and 34.
        int x = width * c / cols;
        int w = width * (c + 1) / cols - x;
        g.setColor(model.getColor(c, r));
        g.drawString(model.getCell(c, r).toString(), x + w / 2, y + textOffset, Graphics.HCENTER | Graphics.TOP);
      }
      g.setColor(theme.getBorderColor());
      // The line sits on the row's last pixel row, inside the row rather than on the next one.
      g.drawLine(0, y + rowH - 1, width, y + rowH - 1);
    }
  }

  protected final int[] measureContent(Theme theme, int maxWidth, int maxHeight) {
    int rows = model == null ? 0 : model.getRowCount();
    return new int[] { maxWidth, rows * theme.getRowHeight() };
  }
}
