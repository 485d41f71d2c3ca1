package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle: x, y, width and height. Used for widget bounds, list item bounds and hit areas;
 * contains() is half-open (x <= px < x + width).
 */
public class Cell {
  private int x;

  private int y;

  private int width;

  private int height;

  public Cell() {
  }

  public Cell(int x, int y, int width, int height) {
    setBounds(x, y, width, height);
  }

  public Cell(Cell other) {
    set(other);
  }

  public final int getX() {
    return x;
  }

  public final int getY() {
    return y;
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  public final void setX(int x) {
    this.x = x;
  }

  public final void setY(int y) {
    this.y = y;
  }

  public final void setWidth(int width) {
    this.width = width;
  }

  public final void setHeight(int height) {
    this.height = height;
  }

  public final void setBounds(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public final void set(Cell other) {
    setBounds(other.x, other.y, other.width, other.height);
  }

  public final int getRight() {
    return x + width;
  }

  public final int getBottom() {
    return y + height;
  }

  public boolean contains(int px, int py) {
    // Half-open: x 10 with width 5 contains 10 to 14, not 15.
    return px >= x && px < x + width && py >= y && py < y + height;
  }

  /** True when the rectangle meets the current clip of g. */
  public static boolean intersectsClip(Graphics g, int x, int y, int w, int h) {
    int cx = g.getClipX();
    int cy = g.getClipY();
    // Empty rectangles never meet the clip, and rectangles that only touch its edge do not count.
    return w > 0 && h > 0 && x < cx + g.getClipWidth() && cx < x + w && y < cy + g.getClipHeight() && cy < y + h;
  }

  /** Narrows the clip of g to the rectangle; true when some area is left to paint. */
  public static boolean clipTo(Graphics g, int x, int y, int w, int h) {
    // clipRect intersects with the current clip, so it only shrinks it; the caller restores the
    // clip if it needs to.
    g.clipRect(x, y, w, h);
    return g.getClipWidth() > 0 && g.getClipHeight() > 0;
  }
}
