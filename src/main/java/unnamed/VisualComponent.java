/*
 * Base of the drawable widgets: it keeps the bounds it was last painted at, the theme taken from
 * AppConfig, the visibility, selection and highlight flags, the parent RegionListener and an
 * ActionListener. paintAt saves the Graphics state, moves the origin to the component and clips to
 * it, lets the subclass draw in local coordinates through paintContent, and then restores
 * everything. Pointer drags fill a short history whose first and last points become a direction
 * for handleDirection. A disabled component neither paints nor reports repaint regions.
 */
package unnamed;

import app.AppConfig;
import app.Theme;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class VisualComponent {
  /**
   * Compared with the squared move length, so a move must exceed 4 pixels to count.
   */
  private static final int FALLBACK_MIN_DISTANCE = 16;
  private static final int DIRECTION_NONE = -1;

  private boolean enabled;

  private RegionListener listener;

  private ActionListener actionListener;

  private int minDistance;

  /**
   * Starts at -1 and is only stored and returned here.
   */
  protected int flags;

  protected boolean changed;

  private boolean visible;

  private boolean selected;

  private boolean highlighted;

  public Cell bounds;

  protected Theme theme;

  /**
   * Drag samples as (x, y) pairs, filled up to historySize before a swipe is judged.
   */
  private int[][] history;

  private short historyCount;

  private int historySize;

  private int verticalAnchor;

  private int horizontalAnchor;

  public VisualComponent() {
    horizontalAnchor = Graphics.LEFT;
    verticalAnchor = Graphics.TOP;
    minDistance = FALLBACK_MIN_DISTANCE;
    selected = false;
    highlighted = false;
    history = new int[historySize = 4][2];
    historyCount = 0;
    flags = -1;
    changed = false;
    enabled = true;
    visible = true;
    bounds = new Cell();
    theme = AppConfig.theme;
  }

  public final boolean isHighlighted() {
    return highlighted;
  }

  public final void setHighlighted(boolean on) {
    highlighted = on;
  }

  public final boolean isSelected() {
    return selected;
  }

  public final void setSelected(boolean on) {
    selected = on;
  }

  public final boolean isVisible() {
    return visible;
  }

  public final void setVisible(boolean on) {
    visible = on;
  }

  public final boolean isDirty() {
    return changed;
  }

  public final void markDirty(boolean b) {
    changed = true;
  }

  public final int getAlignment() {
    return horizontalAnchor;
  }

  /**
   * Only HCENTER, LEFT and RIGHT are kept; any other anchor falls back to LEFT.
   */
  public final void setAlignment(int anchor) {
    switch (anchor) {
      case Graphics.HCENTER:
      case Graphics.LEFT:
      case Graphics.RIGHT:
        horizontalAnchor = anchor;
        break;
      default:
        horizontalAnchor = Graphics.LEFT;
        break;
    }
  }

  public final int getVerticalAnchor() {
    return verticalAnchor;
  }

  public final int getX() {
    return bounds.getX();
  }

  public final int getY() {
    return bounds.getY();
  }

  public int getWidth() {
    return bounds.getWidth();
  }

  public int getHeight() {
    return bounds.getHeight();
  }

  public boolean containsPoint(int x, int y) {
    return bounds.contains(x, y);
  }

  public final void setBounds(int x, int y, int w, int h) {
    bounds.setBounds(x, y, w, h);
  }

  public final Cell getBounds() {
    return bounds;
  }

  public final void setFlags(int i) {
    flags = i;
  }

  public final int getFlags() {
    return flags;
  }

  public final void paint(Graphics g, RegionListener listener, Theme theme, Cell bounds, boolean focused) {
    paintAt(g, listener, theme, bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(), focused);
  }

  /**
   * Does nothing when disabled or outside the clip. Otherwise the drawn rectangle overwrites
   * bounds and the listener, so later pointer math, repaint and containsPoint use where it was
   * last drawn; setClip restores the clip afterward because clipRect can only narrow it.
   */
  public final void paintAt(Graphics g, RegionListener listener, Theme theme, int x, int y, int w, int h, boolean focused) {
    if (enabled && Cell.intersectsClip(g, x, y, w, h)) {
      this.listener = listener;
      bounds.setX(x);
      bounds.setY(y);
      bounds.setWidth(w);
      bounds.setHeight(h);
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int saveColor = g.getColor();
      int saveStroke = g.getStrokeStyle();
      Font saveFont = g.getFont();
      g.translate(x, y);
      g.clipRect(0, 0, w, h);
      g.setStrokeStyle(Graphics.SOLID);
      paintContent(g, theme, w, h, focused);
      g.translate(-x, -y);
      g.setClip(clipX, clipY, clipW, clipH);
      g.setColor(saveColor);
      g.setFont(saveFont);
      g.setStrokeStyle(saveStroke);
    }
  }

  protected abstract void paintContent(Graphics g, Theme theme, int w, int h, boolean focused);

  /**
   * A subclass result that is not a two-element array is rejected with a RuntimeException.
   */
  public final int[] getPrefContentSize(Theme theme, int maxWidth, int maxHeight) {
    int[] result = measureContent(theme, maxWidth, maxHeight);
    if (result == null || result.length != 2)
      throw new RuntimeException("getPrefContentSize mast retrun 2 values");
    return result;
  }

  protected abstract int[] measureContent(Theme theme, int maxWidth, int maxHeight);

  public void setHint(String hint) {
  }

  public String getLabel() {
    return null;
  }

  public boolean handleKeyPress(int keyCode) {
    return false;
  }

  public boolean handleKeyRelease(int keyCode) {
    return false;
  }

  /**
   * A zero height means the component has never been sized, so no region is sent.
   */
  public void repaint() {
    if (enabled && bounds.getHeight() > 0)
      notifyRegionChanged(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
  }

  public void notifyRegionChanged(int x, int y, int w, int h) {
    if (enabled && listener != null && bounds.getHeight() > 0)
      listener.onRegionChanged(x, y, w, h);
  }

  /**
   * Casts itself, so a call on anything but a TextInput throws ClassCastException.
   */
  public int getTextLength() {
    return ((TextInput) this).getTextLength();
  }

  public int getSubmitLength() {
    return ((TextInput) this).getSubmitLength();
  }

  public boolean handlePointerPress(int x, int y) {
    clearHistory();
    return false;
  }

  /**
   * A full history is cleared first, so each run of four samples is judged once. The fourth drag
   * of a run calls handleDirection with the move from the first point to the fourth. Returns false
   * so that callers may still act.
   */
  public boolean handlePointerDrag(int x, int y) {
    if (historyCount >= historySize)
      clearHistory();
    // a swipe is judged once the drag history is full
    boolean trigger;
    if (historyCount == historySize - 1)
      trigger = true;
    else
      trigger = false;
    history[historyCount][0] = x;
    history[historyCount][1] = y;
    historyCount++;
    if (trigger)
      handleDirection(
          directionOf(history[historySize - 1][0] - history[0][0], history[historySize - 1][1] - history[0][1]));
    return false;
  }

  public boolean handlePointerRelease(int x, int y) {
    clearHistory();
    return false;
  }

  private void clearHistory() {
    for (int i = 0; i < history.length; i++) {
      history[i][0] = history[i][1] = 0;
    }
    historyCount = 0;
  }

  // 1 right, 2 left, 4 down, 8 up; 0 when the move is too short
  protected final int directionOf(int dx, int dy) {
    // The squared length avoids a square root: dx 3 and dy 1 give 10, which is not above 16, so
    // the result is 0; dx 10 and dy -3 give 109 and, since dx exceeds |dy|, the result is 1. Equal
    // |dx| and |dy| match no branch and return -1.
    int mag2 = dx * dx + dy * dy;
    if (mag2 > minDistance) {
      int direction = DIRECTION_NONE;
      if (dx > Math.abs(dy) && dx > 0)
        direction = 1;
      else if (Math.abs(dx) > Math.abs(dy) && dx < 0)
        direction = 2;
      else if (dy > Math.abs(dx) && dy > 0)
        direction = 4;
      else if (Math.abs(dy) > Math.abs(dx) && dy < 0)
        direction = 8;
      return direction;
    }
    return 0;
  }

  public void handleDirection(int direction) {
  }

  /**
   * Returns false when no action listener is set; otherwise it returns whatever the listener
   * reports.
   */
  public final boolean fireAction(int action) {
    boolean handled = false;
    if (actionListener != null)
      handled = actionListener.onAction(this, action);
    return handled;
  }

  public final void setActionListener(ActionListener handler) {
    actionListener = handler;
  }

  public final void setListener(RegionListener listener) {
    this.listener = listener;
  }

  /**
   * onDisable runs only on a change from enabled to disabled, so repeated calls do nothing.
   */
  public final void setEnabled(boolean on) {
    if (enabled != on) {
      enabled = on;
      if (!enabled)
        onDisable();
    }
  }

  protected void onDisable() {
  }

  /**
   * A null cell leaves bounds as they are.
   */
  public void setBoundsFrom(Cell cell) {
    if (cell != null)
      bounds.set(cell);
  }
}
