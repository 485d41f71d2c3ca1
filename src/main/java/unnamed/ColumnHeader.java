/*
 * Paints a title-coloured strip holding one centred name per equal column, taken from the
 * ItemModel. It measures as one theme row high when there are names and zero otherwise, so a model
 * without names takes no space.
 */
package unnamed;

import app.Theme;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The header strip of a ContentScreen grid: the model's column names over equal columns.
 */
public final class ColumnHeader extends VisualComponent {
  private ItemModel model;

  public ColumnHeader() {
    model = null;
  }

  public final void setModel(ItemModel model) {
    this.model = model;
  }

  protected final void paintContent(Graphics g, Theme theme, int width, int height, boolean focused) {
    String[] names = model == null ? null : model.getColumnNames();
    if (names == null || names.length == 0)
      return;
    Font font = Theme.getFont();
    g.setFont(font);
    g.setColor(theme.getTitleColor());
    g.fillRect(0, 0, width, height);
    g.setColor(theme.getLeftLabelColor());
    int y = (height - font.getHeight()) / 2;
    for (int c = 0; c < names.length; c++) {
      // Edges come from width * c / n, which spreads the remainder over the columns: width 100 and
      // 3 names give x 0, 33, 66 and widths 33, 33, 34, the same split GridBody uses.
      int x = width * c / names.length;
      int w = width * (c + 1) / names.length - x;
      // A null name leaves its column blank.
      if (names[c] != null)
        g.drawString(names[c], x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
    }
  }

  protected final int[] measureContent(Theme theme, int maxWidth, int maxHeight) {
    String[] names = model == null ? null : model.getColumnNames();
    int h = (names == null || names.length == 0) ? 0 : theme.getRowHeight();
    return new int[] { maxWidth, h };
  }
}
