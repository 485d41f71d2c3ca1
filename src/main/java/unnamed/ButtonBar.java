package unnamed;

import app.AppConfig;
import app.Theme;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A horizontal row of buttons between left and right, each as tall as the strip and as wide as the
 * others, with the given spacing. Pointer events (screen coordinates) go to the button under the
 * point; left/right move the key focus and select presses the focused button. Buttons report
 * through their own ActionListener.
 */
public final class ButtonBar extends VisualComponent {
  private Vector buttons;

  private int spacing;

  private int focusIndex;

  private int pressIndex;

  public ButtonBar(int top, int left, int bottom, int right) {
    buttons = new Vector();
    spacing = 0;
    focusIndex = -1;
    pressIndex = -1;
    // The arguments come as edges (top, left, bottom, right) and are turned into x, y, width and
    // height.
    setBounds(left, top, right - left, bottom - top);
  }

  public final void setSpacing(int spacing) {
    this.spacing = spacing;
    layout();
  }

  public final void addChild(Button button) {
    buttons.addElement(button);
    layout();
  }

  public final int getChildCount() {
    return buttons.size();
  }

  public final Button getChild(int index) {
    if (index < 0 || index >= buttons.size())
      return null;
    return (Button) buttons.elementAt(index);
  }

  private void layout() {
    int n = buttons.size();
    if (n == 0)
      return;
    // Integer division leaves the remainder unused at the right edge. For example width 100,
    // spacing 4 and 3 buttons give 30 px each and 2 px spare.
    int w = (getWidth() - spacing * (n - 1)) / n;
    int x = getX();
    for (int i = 0; i < n; i++) {
      getChild(i).setBounds(x, getY(), w, getHeight());
      x += w + spacing;
    }
  }

  public final boolean isHit(int x, int y) {
    return containsPoint(x, y);
  }

  private int findButtonAt(int x, int y) {
    for (int i = 0; i < buttons.size(); i++) {
      if (getChild(i).containsPoint(x, y))
        return i;
    }
    return -1;
  }

  public final void paint(Graphics g) {
    for (int i = 0; i < buttons.size(); i++) {
      Button button = getChild(i);
      button.setHighlighted(i == focusIndex);
      button.paint(g);
    }
  }

  public final boolean handlePointerPress(int x, int y) {
    // -1 when the press misses every button; getChild(-1) returns null, so later drag and release
    // events do nothing.
    pressIndex = findButtonAt(x, y);
    Button button = getChild(pressIndex);
    if (button == null)
      return false;
    return button.handlePointerPress(x, y);
  }

  public final boolean handlePointerDrag(int x, int y) {
    Button button = getChild(pressIndex);
    // Leaving the pressed button lets it go without firing.
    if (button != null && !button.containsPoint(x, y) && button.isSelected()) {
      button.setSelected(false);
      return true;
    }
    return false;
  }

  public final boolean handlePointerRelease(int x, int y) {
    Button button = getChild(pressIndex);
    // Cleared before delivery so a second release without a press reaches no button.
    pressIndex = -1;
    if (button == null || !button.containsPoint(x, y)) {
      if (button != null)
        button.setSelected(false);
      return false;
    }
    return button.handlePointerRelease(x, y);
  }

  public final boolean handleKeyPress(int keyCode) {
    // Left and right are consumed on press, but the focus only moves on release.
    if (keyCode == AppConfig.keyLeft || keyCode == AppConfig.keyRight)
      return buttons.size() > 0;
    Button button = getChild(focusIndex);
    return button != null && button.handleKeyPress(keyCode);
  }

  public final boolean handleKeyRelease(int keyCode) {
    int n = buttons.size();
    if (n == 0)
      return false;
    if (keyCode == AppConfig.keyLeft) {
      // Wraps around. With no focus (-1), left picks the last button and right picks the first.
      focusIndex = focusIndex <= 0 ? n - 1 : focusIndex - 1;
      return true;
    } else if (keyCode == AppConfig.keyRight) {
      focusIndex = (focusIndex < 0 || focusIndex >= n - 1) ? 0 : focusIndex + 1;
      return true;
    }
    Button button = getChild(focusIndex);
    return button != null && button.handleKeyRelease(keyCode);
  }

  protected final void paintContent(Graphics g, Theme theme, int width, int height, boolean focused) {
    // The buttons keep screen coordinates; undo the translation to this strip's origin.
    g.translate(-getX(), -getY());
    paint(g);
    g.translate(getX(), getY());
  }

  protected final int[] measureContent(Theme theme, int maxWidth, int maxHeight) {
    // Takes all the width offered; the height stays as constructed.
    return new int[] { maxWidth, getHeight() };
  }
}
