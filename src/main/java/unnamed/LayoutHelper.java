/*
 * Lays out a ScrollableList by passing it a copy of every child's bounds and scrolling to the
 * focused child. It also reports a preferred size: the largest child width and the largest child
 * height, each capped at the space offered.
 */
package unnamed;

import app.Theme;
import java.util.Enumeration;

public final class LayoutHelper implements LayoutManager {
    public final void layoutItems(ScrollableList list, Theme theme, int width, int height) {
        // There is one Cell per child, in children order, so index i in the array matches child i
        // and the focus index.
        Cell[] itemBounds = new Cell[list.children.size()];
        int i = 0;
        int focusIndex = list.getRawFocusIndex();
        Enumeration e = list.children.elements();
        while (e.hasMoreElements()) {
            VisualComponent child = (VisualComponent) e.nextElement();
            itemBounds[i] = new Cell(child.bounds);
            // without a focus yet, the first visible child takes it
            if (focusIndex < 0 && child.isVisible()) focusIndex = i;
            i++;
        }
        list.setItemBounds(itemBounds);
        // This runs after setItemBounds, so scrolling uses the bounds just stored. If there was no
        // focus and no child is visible, the negative index from getRawFocusIndex is passed on.
        list.scrollToChild(focusIndex);
    }

    public final int[] getPreferredSize(ScrollableList list, int width, int height) {
        int childMaxWidth = 0;
        int childMaxHeight = 0;
        Enumeration e = list.children.elements();
        while (e.hasMoreElements()) {
            Cell bounds = ((VisualComponent) e.nextElement()).getBounds();
            if (childMaxWidth < bounds.getWidth()) {
                childMaxWidth = bounds.getWidth();
            }
            if (childMaxHeight < bounds.getHeight()) {
                childMaxHeight = bounds.getHeight();
            }
        }
        // Example: children 40 and 70 wide with width 60 give 60, width 100 gives 70, and no
        // children give 0.
        int resultWidth = width;
        if (childMaxWidth < width) resultWidth = childMaxWidth;
        int resultHeight = height;
        if (childMaxHeight < height) resultHeight = childMaxHeight;
        return new int[]{resultWidth, resultHeight};
    }

    public LayoutHelper() {
    }
}
