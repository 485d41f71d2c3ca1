package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TouchRegion {
    public int top;
    public int left;
    public int bottom;
    public int right;
    private Canvas canvas;
    public unnamed.PositionedSize scroller;
    private int maxPoints = 4;
    private int[][] points = new int[this.maxPoints][2];
    private short pointCount = 0;

    public TouchRegion(int top, int left, int bottom, int right) {
        this.canvas = HexinMidlet.GetUI();
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.scroller = new unnamed.PositionedSize(left, top, right - left, bottom - top);
    }

    public final void setBounds(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        if (this.scroller != null) {
            this.scroller.setX(left);
            this.scroller.setY(this.top);
            this.scroller.getSize().setWidth(right - left);
            this.scroller.getSize().setHeight(this.bottom - top);
        } else {
            this.scroller = new unnamed.PositionedSize(left, top, right - left, bottom - top);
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

    public boolean onPointerDragged(int xPos, int yPos) {
        int yPos_ = yPos;
        int xPos_ = xPos;
        TouchRegion tthis = this;
        if (tthis.pointCount >= tthis.maxPoints) {
            tthis.clearPoints();
        }
        boolean newpoint = tthis.pointCount == tthis.maxPoints - 1;
        tthis.points[tthis.pointCount][0] = xPos_;
        tthis.points[tthis.pointCount][1] = yPos_;
        ++tthis.pointCount;
        if (newpoint) {
            int direction = -1;
            int xoffset = tthis.points[tthis.maxPoints - 1][0] - tthis.points[0][0];
            int yoffset = tthis.points[tthis.maxPoints - 1][1] - tthis.points[0][1];
            int length = xoffset * xoffset + yoffset * yoffset;
            if (length > 16) {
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
            tthis.onSwipe(direction);
        }
        return true;
    }

    public void onSwipe(int direction) {
    }

    public final void repaint2() {
        if (this.canvas != null) {
            this.canvas.repaint();
        }
    }

    public final void repaintRegion(int x, int y, int width, int height) {
        if (this.canvas != null) {
            this.canvas.repaint(x, y, width, height);
        }
    }

    public final void setMaxPoints(int maxPoints_) {
        this.maxPoints = maxPoints_;
        this.points = new int[maxPoints_][2];
        this.pointCount = 0;
    }

    private void clearPoints() {
        for (int i = 0; i < this.points.length; ++i) {
            int[] nArray = this.points[i];
            this.points[i][1] = 0;
            nArray[0] = 0;
        }
        this.pointCount = 0;
    }
}
