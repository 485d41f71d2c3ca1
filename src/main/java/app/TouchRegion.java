/*
 * A rectangular screen area that hit-tests points, repaints through a Canvas (the midlet's main UI
 * unless setCanvas replaces it) and turns pointer drags into swipe directions. Subclasses override
 * the paint, key and pointer hooks and onSwipe. The base pointer handlers clear the drag buffer on
 * press and release, so each gesture is read from a fresh run of drag points.
 */
package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TouchRegion {
    public int top;
    public int left;
    public int bottom;
    public int right;
    private Canvas canvas;
    /**
     * Kept in step with the four edges as left, top, width, height; the constructor and setBounds
     * take edges in top, left, bottom, right order.
     */
    public unnamed.PositionedSize bounds;
    /**
     * Drag points buffered for swipe detection; a swipe is judged when the buffer fills.
     */
    private int maxPoints = 4;
    private int[][] points = new int[this.maxPoints][2];
    private short pointCount = 0;

    public TouchRegion(int top, int left, int bottom, int right) {
        this.canvas = HexinMidlet.GetUI();
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.bounds = new unnamed.PositionedSize(left, top, right - left, bottom - top);
    }

    public final void setBounds(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        if (this.bounds != null) {
            this.bounds.setX(left);
            this.bounds.setY(this.top);
            this.bounds.getSize().setWidth(right - left);
            this.bounds.getSize().setHeight(this.bottom - top);
        } else {
            this.bounds = new unnamed.PositionedSize(left, top, right - left, bottom - top);
        }
    }

    public final int getWidth() {
        return this.right - this.left;
    }

    public final int getHeight() {
        return this.bottom - this.top;
    }

    public final void setCanvas(Canvas ui) {
        this.canvas = ui;
    }

    /**
     * Edges are inclusive: a region from 0 to 10 on both axes contains (10,10).
     */
    public boolean contains(int xPos, int yPos) {
        if (this.left <= xPos && xPos <= this.right && this.top <= yPos && yPos <= this.bottom) {
            return true;
        }
        return false;
    }

    public void paint(Graphics g) {

    }

    public boolean onKeyDown(int keyCode) {
        return false;
    }

    public boolean onKeyUp(int keyCode) {
        return false;
    }

    public boolean onPointerPressed(int xPos, int yPos) {
        clearPoints();
        return false;
    }

    public boolean onPointerReleased(int xPos, int yPos) {
        this.clearPoints();
        return false;
    }

    /**
     * Once maxPoints drags are buffered, the last point is compared with the first. A move of 4
     * pixels or less gives 0; otherwise a mostly rightward move gives 1, leftward 2, downward 4
     * and upward 8, and an exact diagonal gives -1. E.g. (10,10) to (30,13) is 20 across and 3
     * down, squared length 409, so 1. The next drag starts a new buffer. Always returns true.
     */
    public boolean onPointerDragged(int xPos, int yPos) {
        if (this.pointCount >= this.maxPoints) {
            this.clearPoints();
        }
        boolean lastPoint = this.pointCount == this.maxPoints - 1;
        this.points[this.pointCount][0] = xPos;
        this.points[this.pointCount][1] = yPos;
        ++this.pointCount;
        if (lastPoint) {
            int direction = -1;
            int xoffset = this.points[this.maxPoints - 1][0] - this.points[0][0];
            int yoffset = this.points[this.maxPoints - 1][1] - this.points[0][1];
            int lengthSquared = xoffset * xoffset + yoffset * yoffset;
            if (lengthSquared > 16) {
                if (xoffset > Math.abs(yoffset) && xoffset > 0) {
                    direction = 1;
                } else if (Math.abs(xoffset) > Math.abs(yoffset) && xoffset < 0) {
                    direction = 2;
                } else if (yoffset > Math.abs(xoffset) && yoffset > 0) {
                    direction = 4;
                } else if (Math.abs(yoffset) > Math.abs(xoffset) && yoffset < 0) {
                    direction = 8;
                }
            } else {
                direction = 0;
            }
            this.onSwipe(direction);
        }
        return true;
    }

    public void onSwipe(int direction) {
    }

    public final void repaint() {
        if (this.canvas != null) {
            this.canvas.repaint();
        }
    }

    public final void repaintRegion(int x, int y, int width, int height) {
        if (this.canvas != null) {
            this.canvas.repaint(x, y, width, height);
        }
    }

    /**
     * Replaces the buffer and empties it. maxPoints must be at least 1, since onPointerDragged
     * writes points[0] before checking for a swipe.
     */
    public final void setMaxPoints(int maxPoints) {
        this.maxPoints = maxPoints;
        this.points = new int[maxPoints][2];
        this.pointCount = 0;
    }

    private void clearPoints() {
        for (int i = 0; i < this.points.length; ++i) {
            int[] point = this.points[i];
            point[1] = 0;
            point[0] = 0;
        }
        this.pointCount = 0;
    }
}
