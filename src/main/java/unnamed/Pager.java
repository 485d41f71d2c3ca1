package unnamed;

import app.AppConfig;
import app.Theme;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one-line pager of a paged list, "< page/pages >": a tap left of the middle label goes back, a
 * tap right of it forward.
 */
public final class Pager {
  private int x;

  private int y;

  private int width;

  private int height;

  private int pageCount;

  private int pageIndex;

  /** Draw the arrows at both ends. */
  private boolean showArrows;

  /** onKey wraps from the last page to the first and back. */
  private boolean circular;

  /**
   * @param bounds {x, y, w, h}
   */
  public Pager(int[] bounds, int pageCount, int pageIndex, boolean showArrows, boolean circular) {
    this.showArrows = showArrows;
    this.circular = circular;
    reset(bounds, pageCount, pageIndex);
  }

  public final void reset(int[] bounds, int pageCount, int pageIndex) {
    x = bounds[0];
    y = bounds[1];
    width = bounds[2];
    height = bounds[3];
    this.pageCount = pageCount;
    setPage(pageIndex);
  }

  /**
   * Clamps into 0..pageCount-1; with pageCount 0 the index stays 0.
   */
  public final void setPage(int page) {
    if (page < 0)
      page = 0;
    else if (page >= pageCount)
      page = pageCount - 1;
    pageIndex = page < 0 ? 0 : page;
  }

  /** keyDown turns to the next page, keyUp to the previous one. */
  public final void onKey(int keyCode) {
    if (keyCode == AppConfig.keyDown) {
      // At the last page this wraps to 0 only when circular; otherwise nothing changes.
      if (pageIndex < pageCount - 1)
        pageIndex++;
      else if (circular)
        pageIndex = 0;
    } else if (keyCode == AppConfig.keyUp) {
      if (pageIndex > 0)
        pageIndex--;
      else if (circular && pageCount > 0)
        pageIndex = pageCount - 1;
    }
  }

  public final boolean contains(int px, int py) {
    // Right and bottom edges are excluded.
    return px >= x && px < x + width && py >= y && py < y + height;
  }

  private String label() {
    return (pageIndex + 1) + "/" + pageCount;
  }

  public final int getLabelWidth() {
    return Theme.getFont().stringWidth(label());
  }

  public final int getLabelX() {
    // Centres the label; e.g. width 100 and a 30-pixel label give x + 35.
    return x + (width - getLabelWidth()) / 2;
  }

  public final void paint(Graphics g) {
    Theme theme = AppConfig.theme;
    Font font = Theme.getFont();
    g.setFont(font);
    g.setColor(theme.getTitleColor());
    g.fillRect(x, y, width, height);
    g.setColor(theme.getTextColor());
    g.drawString(label(), getLabelX(), y + (height - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    if (showArrows && pageCount > 1) {
      int cy = y + height / 2;
      // Arrow half-size is a third of the height, e.g. 10 for a 30-pixel pager; tips sit half a
      // touch margin in from each edge.
      int half = height / 3;
      int margin = Metrics.touchMargin();
      // An arrow that cannot move is drawn in the right-label colour.
      g.setColor(pageIndex > 0 || circular ? theme.getTextColor() : theme.getRightLabelColor());
      g.fillTriangle(x + margin / 2 - half, cy, x + margin / 2 + half, cy - half, x + margin / 2 + half, cy + half);
      g.setColor(pageIndex < pageCount - 1 || circular ? theme.getTextColor() : theme.getRightLabelColor());
      g.fillTriangle(x + width - margin / 2 + half, cy, x + width - margin / 2 - half, cy - half,
          x + width - margin / 2 - half, cy + half);
    }
  }
}
