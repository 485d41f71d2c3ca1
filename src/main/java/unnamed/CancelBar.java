/*
 * A full-width bar that holds a fixed 60 px cancel button against its right edge. Pointer presses
 * and releases reach the button only when they fall inside it. The text and alignment are kept for
 * the option renderer, which draws the bar. The button's action id is 0, so Button reports it as
 * its fallback action.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CancelBar extends VisualComponent {

    private Button cancelButton;
    private String text;
    private int align;

    public CancelBar(int x, int y, int width, int height) {
        this.cancelButton = new Button("取消", 0);
        this.setBounds(x, y, width, height);
        // The button is 60 px wide and inset 1 px from the right, top and bottom. For example, a
        // bar at x 0, width 240, height 30 puts it at x 179, y+1, 60 by 28.
        this.cancelButton.setBounds(x + width - 60 - 1, y + 1, 60, height - 2);
    }

    /**
     * Resizes the bar and re-places the button with the same rule as the constructor.
     */
    public final void setBarBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        this.cancelButton.setBounds(x + width - 60 - 1, y + 1, 60, height - 2);
    }

    public final void paint(Graphics g) {
        app.OptionRenderer.drawCancelBar(g, this, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.align);
    }

    public final boolean handlePointerPress(int x, int y) {
        // Inside the button this returns true whatever the button itself returns. Outside it
        // returns false, so the caller can route the event elsewhere.
        if (this.cancelButton.containsPoint(x, y)) {
            this.cancelButton.handlePointerPress(x, y);
            return true;
        } else {
            return false;
        }
    }

    public final boolean handlePointerRelease(int x, int y) {
        if (this.cancelButton.containsPoint(x, y)) {
            this.cancelButton.handlePointerRelease(x, y);
            return true;
        } else {
            return false;
        }
    }

    public final Button getCancelButton() {
        return this.cancelButton;
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setAlign(int align) {
        this.align = align;
    }

    protected final void paintContent(Graphics g, app.Theme theme, int width, int height, boolean focused) {
        app.OptionRenderer.drawCancelBar(g, this, 0, 0, width, height, this.align);
    }

    protected final int[] measureContent(app.Theme theme, int maxWidth, int maxHeight) {
        // Claims the whole offered area.
        return new int[] { maxWidth, maxHeight };
    }
}
