/*
 * Stacks VisualComponent children vertically inside a scrolling view. A LayoutManager fills
 * itemBounds with one Cell per child in content coordinates. paintContent draws the children that
 * overlap the window starting at scrollOffset, and adds a scrollbar when the last item ends below
 * viewHeight. Key, pointer and swipe events move focus, scroll, or go to the focused child in its
 * own coordinates. A null itemBounds marks the layout stale, and any change to the children, gap
 * or padding goes through resetLayout, which also clears focus and scroll; needsScrolling or
 * measureContent rebuild the layout on demand.
 */
package unnamed;

import app.AppConfig;
import app.OptionRenderer;
import app.Theme;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollableList extends VisualComponent implements RegionListener {
  private static final int DEFAULT_PADDING = 2;

  /**
   * Index order here is the index order of itemBounds, focusIndex and pressIndex.
   */
  protected Vector children;

  /**
   * -1 means no child has focus; the first up or down key then picks the last or first child.
   */
  private int focusIndex;

  /**
   * Child under the pointer at press time; a release counts as a click on that child only if it
   * lands on the same index.
   */
  private int pressIndex;

  /**
   * Taken off both sides of the width handed to the layout, so padding 2 on a 100-wide list leaves
   * 96.
   */
  private int padding;

  private int gap;

  /**
   * Content y shown at the top of the view; the scrolling code keeps it between 0 and the last
   * item's bottom minus viewHeight.
   */
  private int scrollOffset;

  /**
   * One Cell per child in content coordinates, ordered by y; null means the layout must be rebuilt
   * before use.
   */
  private Cell[] itemBounds;

  private LayoutManager layout;

  /**
   * While below 0, scrollPage moves by a tenth of viewHeight instead.
   */
  private int scrollStep;

  /**
   * Height of the last paint; if it is still 0, needsScrolling seeds it from bounds.
   */
  private int viewHeight;

  /**
   * Press position, compared with drag points to get the swipe direction on the scrollbar; -1
   * after release.
   */
  private int pointerX;

  private int pointerY;

  /**
   * Set by a drag so that the release ending it on the scrollbar does not also page.
   */
  private boolean dragging;

  public ScrollableList() {
    this(new DefaultLayout());
  }

  private ScrollableList(LayoutManager manager) {
    children = new Vector();
    focusIndex = -1;
    pressIndex = -1;
    gap = padding = DEFAULT_PADDING;
    scrollOffset = 0;
    itemBounds = null;
    layout = null;
    scrollStep = -1;
    viewHeight = 0;
    pointerX = -1;
    pointerY = -1;
    dragging = false;
    layout = manager;
  }

  /**
   * Disables every child as well, so none keeps painting or sending repaint regions while the list
   * is off.
   */
  public final void onDisable() {
    Enumeration enumeration = children.elements();
    while (enumeration.hasMoreElements()) {
      VisualComponent child;
      (child = (VisualComponent) enumeration.nextElement()).setEnabled(false);
    }
    super.onDisable();
  }

  /**
   * Null and the list itself are refused; the child's repaint regions come back through
   * onRegionChanged.
   */
  public final void addChild(VisualComponent child) {
    if (child != null && child != this) {
      resetLayout();
      children.addElement(child);
      child.setListener(this);
    }
  }

  /**
   * Replaces in place; Vector throws for an index outside the current size.
   */
  public final void setChildAt(VisualComponent child, int index) {
    resetLayout();
    children.setElementAt(child, index);
  }

  public final void removeAllChildren() {
    resetLayout();
    children.removeAllElements();
    focusIndex = -1;
  }

  public final int getChildCount() {
    return children.size();
  }

  public final VisualComponent getChild(int index) {
    VisualComponent child = null;
    if (index >= 0 && index < children.size())
      child = (VisualComponent) children.elementAt(index);
    return child;
  }

  /**
   * Reports 0 when nothing is focused; getRawFocusIndex keeps the -1.
   */
  public final int getFocusIndex() {
    if (focusIndex < 0)
      return 0;
    return focusIndex;
  }

  public final int getRawFocusIndex() {
    return focusIndex;
  }

  public final void setFocusIndex(int index) {
    focusIndex = index;
  }

  /**
   * Shifts the view y into content space and keeps the last cell containing the point, stopping
   * once the point lies above an item's top; with scrollOffset 40, a tap at y 10 tests content y
   * 50. Returns -1 on a miss and needs itemBounds to be built.
   */
  private int findChildAt(int x, int y) {
    int focus = -1;
    int contentY = y + scrollOffset;
    for (int i = 0; i < itemBounds.length; i++) {
      if (itemBounds[i].contains(x, contentY))
        focus = i;
      if (contentY < itemBounds[i].getY())
        break;
    }
    return focus;
  }

  /**
   * Ignores indexes outside the children; otherwise it focuses the index and, if the item lies
   * outside the window, puts it just below the view top. With view height 100, offset 0, gap 2 and
   * the item at y 250, the offset becomes 248 and is then clamped to the last bottom minus 100.
   */
  public final void scrollToChild(int index) {
    if (index < 0 || index >= children.size())
      return;
    focusIndex = index;
    // Called for its side effect of building the layout.
    if (itemBounds == null)
      needsScrolling();
    // An item that starts above or below the view is scrolled to the view's top.
    if (index == 0) {
      scrollOffset = 0;
    } else if (bounds.getHeight() > 0) {
      int itemY = itemBounds[index].getY();
      int viewBottom = scrollOffset + bounds.getHeight();
      if (itemY > viewBottom || itemY < scrollOffset) {
        scrollOffset = Math.max(itemY - gap, 0);
      }
    }
    // Content no taller than the view pins the offset to 0.
    int maxScroll = itemBounds[itemBounds.length - 1].getBottom() - bounds.getHeight();
    if (maxScroll <= 0)
      scrollOffset = 0;
    else if (scrollOffset > maxScroll)
      scrollOffset = maxScroll;
  }

  public final void setLayout(LayoutManager layout) {
    this.layout = layout;
  }

  public final Cell[] getItemBounds() {
    return itemBounds;
  }

  public final void setItemBounds(Cell[] bounds) {
    itemBounds = bounds;
  }

  public final int getScrollOffset() {
    return scrollOffset;
  }

  /**
   * An offset above the last item's bottom is kept as given; otherwise it becomes the largest
   * valid one, so with a last bottom of 300 and viewHeight 100 an offset of 350 turns into 200.
   * Does nothing before layout.
   */
  public final void setScrollOffset(int offset) {
    if (itemBounds == null || itemBounds.length <= 0)
      return;
    if (itemBounds[itemBounds.length - 1].getBottom() > offset) {
      scrollOffset = offset;
    } else {
      scrollOffset = itemBounds[itemBounds.length - 1].getBottom() - viewHeight;
      if (scrollOffset < 0)
        scrollOffset = 0;
    }
  }

  public final void setScrollStep(int step) {
    scrollStep = 20;
  }

  /**
   * Relayouts only when padding actually changes to 0.
   */
  public final void clearPadding(int value) {
    if (padding != 0) {
      padding = 0;
      resetLayout();
    }
  }

  public final int getGap() {
    return gap;
  }

  /**
   * Negative or unchanged gaps are ignored, so the layout is not thrown away needlessly.
   */
  public final void setGap(int gap) {
    if (gap >= 0 && this.gap != gap) {
      this.gap = gap;
      resetLayout();
    }
  }

  /**
   * Width the items get: the bounds width less both paddings, and less the scrollbar when one is
   * shown; may build the layout as a side effect.
   */
  public final int getWidth() {
    int w = bounds.getWidth() - 2 * padding;
    if (needsScrolling())
      w -= theme.getScrollbarWidth();
    return w;
  }

  /**
   * Lays out at the full content width first; if the last item then ends below viewHeight, it lays
   * out once more with the scrollbar width removed so items do not sit under the bar. A cached
   * layout is only compared here, not rebuilt. Returns false without laying out when padding
   * leaves no width.
   */
  public final synchronized boolean needsScrolling() {
    int contentW = bounds.getWidth() - 2 * padding;
    if (viewHeight == 0) {
      viewHeight = bounds.getHeight();
    }
    if (contentW <= 0)
      return false;
    boolean computed = false;
    if (itemBounds == null) {
      computeLayout(theme, contentW, viewHeight);
      computed = true;
    }
    if (itemBounds != null && itemBounds.length > 0 && itemBounds[itemBounds.length - 1].getBottom() > viewHeight) {
      if (computed) {
        // lay out again, leaving room for the scrollbar
        int innerW = contentW - theme.getScrollbarWidth();
        computeLayout(theme, innerW, viewHeight);
      }
      return true;
    }
    return false;
  }

  public final void invalidate() {
    resetLayout();
  }

  protected final synchronized void paintContent(Graphics g, Theme theme, int w, int h, boolean focused) {
    // Remembers the painted height so that scroll clamping uses the real window.
    viewHeight = h;
    boolean scroll;
    if (scroll = needsScrolling()) {
      int totalH = itemBounds[itemBounds.length - 1].getBottom();
      int viewH = h;
      int barW = this.theme.getScrollbarWidth();

      int maxScroll = totalH - viewH;
      // Thumb length is the track (the view minus both arrow squares) times the visible share,
      // rounded in hundredths: a view of 200, content of 400 and bar of 10 give 180 × 50 + 50 =
      // 9050, so 90.
      int thumbH = (viewH - barW * 2) * (viewH * 100 / totalH) + 50;
      thumbH /= 100;
      thumbH = Math.max(thumbH, barW * 2);
      int availH = viewH - barW * 2 - thumbH / 2 * 2;

      // Thumb top follows the scroll fraction over the free track: with maxScroll 200 and offset
      // 100, availH is 200 − 20 − 90 = 90, so thumbY = 10 + (50 × 90 + 50) / 100 = 55.
      int thumbY = barW + (scrollOffset * 100 / maxScroll * availH + 50) / 100;
      OptionRenderer.drawScrollbar(g, this.theme, new int[] { w - barW, 0, barW, viewH }, thumbY, thumbH, false,
          false);
    }

    // Items are narrowed by the scrollbar width only when scrolling and when the layout is a
    // LayoutHelper.
    boolean focusVisible = (scroll && layout instanceof LayoutHelper);
    int viewBottom = scrollOffset + h;

    // Children wholly above or below the window are disabled, which also stops their repaint
    // reports. The rest are enabled and drawn at their content y minus scrollOffset, and only when
    // they meet the clip.
    for (int i = 0; i < itemBounds.length; i++) {
      VisualComponent child = (VisualComponent) children.elementAt(i);
      int itemY = itemBounds[i].getY();
      int itemBottom = itemBounds[i].getBottom();
      if (itemY >= viewBottom)
        child.setEnabled(false);
      else if (itemBottom <= scrollOffset) {
        child.setEnabled(false);
      } else {
        child.setEnabled(true);
        int itemX = itemBounds[i].getX();
        int drawY = itemY - scrollOffset;
        int drawW;
        if (focusVisible)
          drawW = itemBounds[i].getWidth() - theme.getScrollbarWidth();
        else
          drawW = itemBounds[i].getWidth();
        int drawH = itemBottom - itemY;
        if (Cell.intersectsClip(g, itemX, drawY, drawW, drawH))
          child.paintAt(g, this, theme, itemX, drawY, drawW, drawH, (i == focusIndex));
      }
    }
  }

  /**
   * Builds the layout if needed before asking the layout manager for the preferred size.
   */
  protected final int[] measureContent(Theme theme, int maxWidth, int maxHeight) {
    if (itemBounds == null)
      computeLayout(theme, maxWidth, maxHeight);
    return layout.getPreferredSize(this, maxWidth, maxHeight);
  }

  /**
   * With no focus, up focuses the last child, down the first, and select is declined; the key then
   * goes to the focused child, if any.
   */
  public final boolean handleKeyPress(int keyCode) {
    if (focusIndex < 0 && children.size() > 0) {
      if (keyCode == AppConfig.keyUp || keyCode == AppConfig.keyUpAlt) {
        focusIndex = children.size() - 1;
        scrollFocus(true);
      } else if (keyCode == AppConfig.keyDown || keyCode == AppConfig.keyDownAlt) {
        focusIndex = 0;
        scrollFocus(false);
      } else if (keyCode == AppConfig.keySelect) {
        return false;
      }
    }
    boolean handled = false;
    VisualComponent focused;
    if ((focused = getChild(focusIndex)) != null)
      handled = focused.handleKeyPress(keyCode);
    return handled;
  }

  /**
   * Uses the same entry rule as handleKeyPress. A key the focused child leaves alone moves focus:
   * up steps backward and down forward through scrollFocus.
   */
  public final boolean handleKeyRelease(int keyCode) {
    if (focusIndex < 0 && children.size() > 0) {
      if (keyCode == AppConfig.keyUp || keyCode == AppConfig.keyUpAlt) {
        focusIndex = children.size() - 1;
        scrollFocus(true);
      } else if (keyCode == AppConfig.keyDown || keyCode == AppConfig.keyDownAlt) {
        focusIndex = 0;
        scrollFocus(false);
      } else if (keyCode == AppConfig.keySelect) {
        return false;
      }
    }
    boolean handled = false;
    VisualComponent focused;
    if ((focused = getChild(focusIndex)) != null)
      handled = focused.handleKeyRelease(keyCode);
    // A nested list that did not take the key is handed action 5 through its action listener and counts
    // as handled unless the handler reports true.
    if (!handled && focused instanceof ScrollableList && focusIndex >= 0)
      handled = !focused.fireAction(5);
    if (!handled) {
      int oldOffset = scrollOffset;
      int oldFocus = focusIndex;
      if (keyCode == AppConfig.keyUp || keyCode == AppConfig.keyUpAlt) {
        scrollFocus(false);
      } else if (keyCode == AppConfig.keyDown || keyCode == AppConfig.keyDownAlt) {
        scrollFocus(true);
      }
      // Only a real change of offset or focus counts as handled; a newly focused nested list then
      // gets action 6.
      if (oldOffset != scrollOffset || oldFocus != focusIndex) {
        if ((focused = getChild(focusIndex)) instanceof ScrollableList)
          focused.fireAction(6);
        handled = true;
      }
    }
    return handled;
  }

  /**
   * The scrollbar zone is the rightmost scrollbar width of the screen, taken from
   * AppConfig.screenWidth. Elsewhere the child under the point takes focus and gets the press in
   * its own coordinates; a miss or a hidden child returns false with no repaint.
   */
  public final boolean handlePointerPress(int x, int y) {
    pointerX = x;
    pointerY = y;
    // a new press starts without a drag
    dragging = false;
    boolean onScrollbar = false;
    if (needsScrolling()) {
      int screenW = AppConfig.screenWidth;
      int barW = theme.getScrollbarWidth();
      if (x >= screenW - barW)
        onScrollbar = true;
    }
    if (!onScrollbar) {
      pressIndex = findChildAt(x, y);
      VisualComponent child;
      if ((child = getChild(pressIndex)) != null && child.isVisible()) {
        focusIndex = pressIndex;
        int relX = x - child.bounds.getX();
        int relY = y - child.bounds.getY();
        child.handlePointerPress(relX, relY);
      } else
        return false;
    }
    repaint();
    super.handlePointerPress(x, y);
    return true;
  }

  /**
   * On the scrollbar, a move from the press point judged down (4) pages toward the end and up (8)
   * toward the start. Elsewhere the focused child gets the drag, and if it declines, the base
   * class swipe tracking runs. Always returns true.
   */
  public final boolean handlePointerDrag(int x, int y) {
    dragging = true;
    boolean onScrollbar = false;
    if (needsScrolling()) {
      int screenW = AppConfig.screenWidth;
      int barW = theme.getScrollbarWidth();
      if (x >= screenW - barW) {
        onScrollbar = true;
        if (directionOf(x - pointerX, y - pointerY) == 4)
          scrollPage(true);
        else if (directionOf(x - pointerX, y - pointerY) == 8)
          scrollPage(false);
      }
    }
    boolean handled = false;
    if (!onScrollbar) {
      VisualComponent child;
      if ((child = getChild(focusIndex)) != null) {
        int relX = x - child.bounds.getX();
        int relY = y - child.bounds.getY();
        handled = child.handlePointerDrag(relX, relY);
      }
      if (!handled)
        super.handlePointerDrag(x, y);
    }
    return true;
  }

  public final boolean handlePointerRelease(int x, int y) {
    pointerX = -1;
    pointerY = -1;
    boolean onScrollbar = false;
    if (needsScrolling()) {
      int screenW = AppConfig.screenWidth;
      int barW = theme.getScrollbarWidth();
      if (x >= screenW - barW) {
        // A release that ends a scrollbar drag only clears the drag flag.
        if (dragging) {
          dragging = false;
          return true;
        }
        onScrollbar = true;
        int viewH = viewHeight;
        int totalH = itemBounds[itemBounds.length - 1].getBottom();
        int maxScroll = totalH - viewH;
        int thumbH = viewH * (viewH * 100 / totalH) + 50;
        thumbH /= 100;
        thumbH = Math.max(thumbH, barW * 2);
        int availH = viewH - barW * 2 - thumbH / 2 * 2;
        int thumbY = barW + (scrollOffset * 100 / maxScroll * availH + 50) / 100;
        // A tap above the thumb's middle scrolls back by 90% of the view, and a tap below it
        // scrolls forward.
        int thumbMid = thumbY + thumbH / 2;
        if (y < thumbMid)
          scrollNearPage(false);
        else
          scrollNearPage(true);
      }
    }
    if (!onScrollbar) {
      int releaseIndex = findChildAt(x, y);
      VisualComponent child;
      // A click needs the same visible, focused child under both press and release; otherwise
      // focus is dropped, the child is deselected and false is returned.
      if ((child = getChild(focusIndex)) == null || !child.isVisible() || focusIndex != pressIndex
          || releaseIndex != focusIndex) {
        if (child != null) {
          focusIndex = -1;
          child.setSelected(false);
        }
        return false;
      }
      int relX = x - child.bounds.getX();
      int relY = y - child.bounds.getY();
      child.handlePointerRelease(relX, relY);
    }
    repaint();
    super.handlePointerRelease(x, y);
    return true;
  }

  /**
   * Takes swipe results from the base class: up (8) scrolls toward the end, down (4) toward the
   * start.
   */
  public final void handleDirection(int direction) {
    switch (direction) {
      case 8:
        scrollPage(true);
        break;
      case 4:
        scrollPage(false);
        break;
    }
  }

  /**
   * A child's region is in list coordinates, so the list's own origin is added before passing it
   * up.
   */
  public final void onRegionChanged(int x, int y, int w, int h) {
    notifyRegionChanged(bounds.getX() + x, bounds.getY() + y, w, h);
  }

  /**
   * Drops the cached layout, the scroll offset and the focus; the offset is set directly, as
   * setScrollOffset returns early once itemBounds is null.
   */
  private synchronized void resetLayout() {
    itemBounds = null;
    scrollOffset = 0;
    focusIndex = -1;
  }

  /**
   * Hands the work to the layout manager; callers such as needsScrolling read itemBounds right
   * after.
   */
  private synchronized void computeLayout(Theme theme, int maxWidth, int maxHeight) {
    layout.layoutItems(this, theme, maxWidth, maxHeight);
  }

  /**
   * Steps to the next or previous visible child and scrolls at most 90% of the view per call.
   * Going down, the scroll runs from the old focus top (or the view top, if that is above it) to
   * the new item's top, and is zero if the new top plus gap is already above the view bottom;
   * going up mirrors this. A target beyond the limit only scrolls while focus stays. With
   * viewHeight 100 and the next item at y 150 from offset 0, the first press scrolls 90 and the
   * second moves focus without scrolling.
   */
  private void scrollFocus(boolean down) {
    if (itemBounds == null || itemBounds.length == 0)
      return;
    int maxScroll = itemBounds[itemBounds.length - 1].getBottom() - viewHeight;
    int viewBottom = scrollOffset + viewHeight;
    int focusIdx = (focusIndex >= 0) ? focusIndex : 0;
    int focusStartY = itemBounds[focusIdx].getY();
    int focusEndY = itemBounds[focusIdx].getY() + gap;
    int newFocus = focusIndex;
    int i;
    if (down) {
      int n = children.size();
      for (i = focusIndex + 1; i < n; i++) {
        VisualComponent child;
        if ((child = getChild(i)).isVisible()) {
          newFocus = i;
          break;
        }
      }
    } else {
      for (i = focusIndex - 1; i >= 0; i--) {
        VisualComponent child;
        if ((child = getChild(i)).isVisible()) {
          newFocus = i;
          break;
        }
      }
    }
    if (needsScrolling()) {
      int pageLimit = viewHeight * 9 / 10;
      int scrollAmount;
      if (newFocus >= 0 && newFocus != focusIndex) {
        int newItemStartY = itemBounds[newFocus].getY();
        int newItemEndY = itemBounds[newFocus].getY() + gap;
        if (down) {
          if (focusStartY < scrollOffset)
            focusStartY = scrollOffset;
          scrollAmount = newItemStartY - focusStartY;
          if (newItemEndY < viewBottom) {
            scrollAmount = 0;
          }
        } else {
          if (focusEndY > viewBottom)
            focusEndY = viewBottom;
          scrollAmount = focusEndY - newItemEndY;
          if (newItemStartY >= scrollOffset) {
            scrollAmount = 0;
          }
        }
      } else {
        // With no further visible child, it scrolls a full page limit in the asked direction.
        scrollAmount = pageLimit;
      }
      // a target too far away only scrolls; focus moves once it is near
      if (scrollAmount > pageLimit) {
        scrollAmount = pageLimit;
      } else {
        focusIndex = newFocus;
      }
      if (!down) {
        scrollAmount = -scrollAmount;
      }
      scrollOffset += scrollAmount;
      if (scrollOffset < 0) {
        scrollOffset = 0;
      } else if (scrollOffset > maxScroll) {
        scrollOffset = maxScroll;
      }
    } else {
      focusIndex = newFocus;
    }
    repaint();
  }

  /**
   * Scrolls by scrollStep, or by a tenth of viewHeight while that is negative, clamped to the
   * valid range; does nothing when the content fits.
   */
  private void scrollPage(boolean down) {
    if (itemBounds == null || itemBounds.length == 0)
      return;
    if (itemBounds[itemBounds.length - 1].getBottom() > viewHeight) {
      int maxScroll = itemBounds[itemBounds.length - 1].getBottom() - viewHeight;
      int amount = (scrollStep < 0) ? (viewHeight / 10) : scrollStep;
      if (!down) {
        amount = -amount;
      }
      scrollOffset += amount;
      if (scrollOffset < 0) {
        scrollOffset = 0;
      } else if (scrollOffset > maxScroll)
        scrollOffset = maxScroll;
      repaint();
    }
  }

  /**
   * Scrolls by 90% of viewHeight with the same clamping but no repaint; the pointer release that
   * calls it repaints afterwards.
   */
  private void scrollNearPage(boolean down) {
    if (itemBounds == null || itemBounds.length == 0)
      return;
    int maxScroll = itemBounds[itemBounds.length - 1].getBottom() - viewHeight;
    int amount = viewHeight * 9 / 10;
    if (!down) {
      amount = -amount;
    }
    scrollOffset += amount;
    if (scrollOffset < 0) {
      scrollOffset = 0;
    } else if (scrollOffset > maxScroll)
      scrollOffset = maxScroll;
  }
}
