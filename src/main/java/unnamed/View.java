/*
 * An abstract screen that keeps a canvas and a PositionedSize state. paint hands drawing to the
 * subclass's paintView. repaint and repaintRegion pass to the canvas and do nothing when no canvas
 * was given.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class View {
    private Canvas canvas;
    protected PositionedSize screenState;
    private int repaintFlags = 4;

    protected View(Canvas canvas, PositionedSize state) {
        this.canvas = canvas;
        this.screenState = state;
    }

    public final void paint(Graphics g) {
        this.paintView(g);
    }

    protected abstract void paintView(Graphics g);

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
}
