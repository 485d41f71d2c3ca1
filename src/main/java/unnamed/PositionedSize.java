/*
 * Holds a mutable x, y position and a Dimension size. The no-argument form starts at 0, 0 with a
 * default Dimension, and the other builds the Dimension from w and h. Only x and y change
 * afterward, and getSize hands out the stored Dimension itself.
 */
package unnamed;

public final class PositionedSize {
  private int x;

  private int y;

  private Dimension size;

  public PositionedSize() {
    size = new Dimension();
  }

  public PositionedSize(int x, int y, int w, int h) {
    this.x = x;
    this.y = y;
    size = new Dimension(w, h);
  }

  public final Dimension getSize() {
    return size;
  }

  public final int getX() {
    return x;
  }

  public final int getY() {
    return y;
  }

  public final int getWidth() {
    return size.getHeight();
  }

  public final int getHeight() {
    return size.getWidth();
  }

  public final String toString() {
    return "x = " + x + " y = " + y + " size = " + size;
  }

  public final void setX(int x) {
    this.x = x;
  }

  public final void setY(int y) {
    this.y = y;
  }
}
