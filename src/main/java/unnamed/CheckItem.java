/*
 * A focusable check row, drawn as a filled box with the label to its right, plus a
 * three-pixel-thick tick when checked. Releasing the select key, or any pointer release on the
 * item, flips the state, fires action 23 and repaints. Both the box size and the row height come
 * from the theme font height, so painting and measuring agree.
 */
package unnamed;

import app.Theme;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A check row with one label: a box and the label, toggled by the select key or a tap; every
 * toggle fires action 23.
 */
public final class CheckItem extends VisualComponent {
  private String label;

  private boolean checked;

  public CheckItem() {
    label = null;
    checked = false;
  }

  public final void setLabel(String label) {
    this.label = label;
  }

  public final boolean isChecked() {
    return checked;
  }

  public final void setChecked(boolean checked) {
    this.checked = checked;
  }

  private static int getCheckSize(Theme theme) {
    // Multiplying before dividing keeps integer precision: font height 16 and check percent 75
    // give 16 * 75 / 100 = 12 pixels.
    return Theme.getFont().getHeight() * theme.getCheckPercent() / 100;
  }

  public final boolean handleKeyRelease(int keyCode) {
    // Only the select key is consumed; any other key returns false and is left unhandled here.
    if (keyCode == app.AppConfig.keySelect) {
      toggle();
      repaint();
      return true;
    }
    return false;
  }

  public final boolean handlePointerPress(int x, int y) {
    // A press only repaints; the toggle waits for the release so one tap flips the state once.
    repaint();
    super.handlePointerPress(x, y);
    return true;
  }

  public final boolean handlePointerRelease(int x, int y) {
    // There is no hit test: every release on the item toggles, wherever it lands.
    toggle();
    repaint();
    super.handlePointerRelease(x, y);
    return true;
  }

  private void toggle() {
    checked = !checked;
    fireAction(23);
  }

  protected final void paintContent(Graphics g, Theme theme, int width, int height, boolean focused) {
    int checkSize = getCheckSize(theme);
    // This centres the box: row height 16 and box 12 give boxY 2.
    int boxY = (height - checkSize) / 2;
    if (focused) {
      g.setColor(theme.getHighlightColor());
      g.fillRect(0, 0, width, height);
    }
    g.setColor(theme.getBoxColor());
    g.fillRect(1, boxY + 1, checkSize - 2, checkSize - 2);
    if (checked) {
      g.setColor(theme.getCheckColor());
      int midX = checkSize / 2;
      int lowY = boxY + checkSize - 3;
      for (int i = 0; i < 3; i++) {
        // Each pass offsets both strokes by -1, 0 or +1 to make a three-pixel tick. With box 12
        // and boxY 2, midX is 6 and lowY is 11, so strokes run from (3,7..9) to (6,10..12) and on
        // to (9,4..6).
        g.drawLine(3, boxY + checkSize / 2 + i - 1, midX, lowY + i - 1);
        g.drawLine(midX, lowY + i - 1, checkSize - 3, boxY + 3 + i - 1);
      }
    }
    if (label != null) {
      Font font = Theme.getFont();
      g.setFont(font);
      g.setColor(theme.getTextColor());
      g.drawString(label, checkSize + 2, (height - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    }
  }

  protected final int[] measureContent(Theme theme, int maxWidth, int maxHeight) {
    int rowH = Math.max(getCheckSize(theme), Theme.getFont().getHeight());
    // Odd heights round up to even: 13 becomes 14, 14 stays 14.
    return new int[] { maxWidth, rowH + rowH % 2 };
  }
}
