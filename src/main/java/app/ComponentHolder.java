package app;

import unnamed.Cell;

/**
 * Base of a panel that holds widgets: a TouchRegion with its origin (x, y) and its content
 * rectangle as a Cell. The constructor takes (top, left, bottom, right).
 */
public class ComponentHolder extends TouchRegion {
    public int x;
    public int y;
    /** The content rectangle as a Cell, set once here; TouchRegion.bounds is the same rectangle as a PositionedSize. */
    public Cell contentBounds;

    public ComponentHolder(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
        this.x = left;
        this.y = top;
        // Cell gets left, top, width, height: (top 20, left 0, bottom 100, right 240) gives (0,
        // 20, 240, 80).
        this.contentBounds = new Cell(left, top, right - left, bottom - top);
    }
}
