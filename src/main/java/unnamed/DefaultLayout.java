package unnamed;

import app.Theme;

/**
 * Stacks the children of a list vertically, each as wide as the list and as high as it asks,
 * separated by the list's gap.
 */
public final class DefaultLayout implements LayoutManager {
  public DefaultLayout() {
  }

  public final void layoutItems(ScrollableList list, Theme theme, int maxWidth, int maxHeight) {
    int count = list.getChildCount();
    Cell[] itemBounds = new Cell[count];
    int y = 0;
    for (int i = 0; i < count; i++) {
      VisualComponent child = list.getChild(i);
      // Only the preferred height is used; every item gets the full maxWidth.
      int h = child.getPrefContentSize(theme, maxWidth, maxHeight)[1];
      itemBounds[i] = new Cell(0, y, maxWidth, h);
      // A gap also follows the last item, but getPreferredSize measures to the last bottom, so
      // that trailing gap is not counted.
      y += h + list.getGap();
    }
    list.setItemBounds(itemBounds);
  }

  public final int[] getPreferredSize(ScrollableList list, int maxWidth, int maxHeight) {
    Cell[] itemBounds = list.getItemBounds();
    int height = 0;
    if (itemBounds != null && itemBounds.length > 0)
      height = itemBounds[itemBounds.length - 1].getBottom();
    return new int[] { maxWidth, height };
  }
}
