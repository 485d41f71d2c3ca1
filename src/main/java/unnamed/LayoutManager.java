package unnamed;

import app.Theme;

/**
 * Computes a ScrollableList's item bounds: one Cell per child, in content coordinates with y
 * ascending, handed to list.setItemBounds().
 */
public interface LayoutManager {
  /**
   * Reports its results through list.setItemBounds() rather than a return value.
   */
  void layoutItems(ScrollableList list, Theme theme, int maxWidth, int maxHeight);

  /** @return {width, height} */
  int[] getPreferredSize(ScrollableList list, int maxWidth, int maxHeight);
}
