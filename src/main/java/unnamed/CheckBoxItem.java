/*
 * A list row with a check box on the left and two marquee texts beside it. The top text takes a
 * third of the remaining width and the bottom text the other two thirds. A select-key release or
 * any pointer release flips the checked state and fires action 23. Painting draws the box, an
 * optional focus square and a tick, then starts or stops each text's marquee according to focus.
 * As a RegionListener it passes child repaint regions up, shifted by its own origin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBoxItem extends VisualComponent implements RegionListener {

    private ScrollText topText;
    private ScrollText bottomText;
    private boolean checked;
    /**
     * Read once when the class loads, so later theme changes do not alter it. It is a percentage
     * of the font height.
     */
    private static final int checkPercent = app.AppConfig.theme.getCheckPercent();

    public CheckBoxItem() {
        topText = new ScrollText();
        bottomText = new ScrollText();
    }

    public final void setTopText(String s) {
        this.topText.setText(s);
        this.topText.setAlignment(Graphics.LEFT);
    }

    public final void setBottomText(String s) {
        this.bottomText.setText(s);
        this.bottomText.setAlignment(Graphics.RIGHT);
    }

    public final boolean isChecked() {
        return this.checked;
    }

    protected final void onDisable() {
        super.onDisable();
    }

    /**
     * The box side comes from the font height alone. For example, font height 20 and 80 percent
     * gives 16.
     */
    private static int getCheckSize(app.Theme theme) {
        int fontHeight = app.Theme.getFont().getHeight();
        return fontHeight * checkPercent / 100;
    }

    /**
     * The state flips on release; presses go to the superclass.
     */
    public final boolean handleKeyRelease(int keyCode) {
        boolean handled = false;
        if (keyCode == app.AppConfig.keySelect) {
            toggle();
            handled = true;
            this.repaint();
        }
        return handled;
    }

    public final boolean handleKeyPress(int keyCode) {
        return super.handleKeyPress(keyCode);
    }

    public final boolean handlePointerPress(int x, int y) {
        this.repaint();
        super.handlePointerPress(x, y);
        return true;
    }

    public final boolean handlePointerRelease(int x, int y) {
        // Every release flips the state; it does not check for a matching press.
        this.toggle();
        this.repaint();
        super.handlePointerPress(x, y);
        return true;
    }

    /**
     * Flips the state before notifying, so listeners see the new value through isChecked.
     */
    private void toggle() {
        checked = !checked;
        fireAction(23);
    }

    protected final void paintContent(Graphics g, app.Theme theme, int width, int height, boolean focused) {
        boolean isFocused = focused;
        int h = this.getHeight();
        int w = this.getWidth();
        int checkSize = getCheckSize(theme);
        if (isFocused) {
            g.setColor(theme.getHighlightColor());
            g.fillRect(0, 0 + (h - checkSize) / 2, checkSize, checkSize);
        }

        g.setColor(theme.getBoxColor());
        g.fillRect(1, 0 + (h - checkSize) / 2 + 1, checkSize - 2, checkSize - 2);
        if (checked) {
            g.setColor(theme.getCheckColor());
            // The tick is a short stroke from the left, at the vertical middle, down to a bottom
            // point, then a long stroke up to the top right. The repeated lines thicken both
            // strokes. For example, with h 30 and checkSize 16 the box top is 7, the left end is
            // at y 15, the bottom point is (8, 20) and the right end is (13, 10).
            int tickLeftY = 0 + (h - checkSize) / 2 + checkSize / 2;
            int tickBottomX = 0 + checkSize / 2;
            int tickBottomY = 0 + (h - checkSize) / 2 + checkSize - 3;
            int tickRightX = checkSize + 0 - 3;
            int tickRightY = 0 + (h - checkSize) / 2 + 3;
            g.drawLine(3, tickLeftY, tickBottomX, tickBottomY);
            g.drawLine(4, tickLeftY, tickBottomX, tickBottomY);
            g.drawLine(5, tickLeftY, tickBottomX, tickBottomY);
            g.drawLine(6, tickLeftY, tickBottomX, tickBottomY);
            g.drawLine(tickBottomX, tickBottomY, tickRightX, tickRightY);
            g.drawLine(tickBottomX, tickBottomY, tickRightX - 1, tickRightY);
            g.drawLine(tickBottomX, tickBottomY, tickRightX - 2, tickRightY);
        }

        // Text starts 2 px right of the box. For example, w 200 and checkSize 16 give textX 18,
        // textW 182, topW 60 and bottomW 122.
        int textX = checkSize + 0 + 2;
        int textW = w - textX;
        int topW = textW / 3;
        int bottomW = textW - topW;
        int[] topSize = this.topText.measureContent(theme, topW, h);
        // The row height is forced to the font height, whatever the measure returned, and both
        // texts are centred on it.
        topSize[1] = app.Theme.getFont().getHeight();
        int rowH = topSize[1];
        int y = 0 + (h - rowH) / 2;
        // The marquee runs only when the text is wider than its slot. While focused, scrolling
        // starts once until it is done. Losing focus stops it and clears the done flag, so the
        // next focus scrolls again.
        if (this.topText.getTextWidth() > topW) {
            this.topText.enableMarquee(true);
            if (isFocused && !this.topText.isScrollDone() && !this.topText.isScrolling()) {
                this.topText.startScroll();
            }

            if (!isFocused && this.topText.isScrolling()) {
                this.topText.stopScroll();
            }

            if (!isFocused) {
                this.topText.setScrollDone(false);
            }
        }

        this.topText.paintAt(g, this, theme, textX, y, topW, rowH, isFocused);
        textX += topW;
        int[] bottomSize = this.bottomText.measureContent(theme, bottomW, h);
        bottomSize[1] = app.Theme.getFont().getHeight();
        // Same marquee rules as the top text, for the wider bottom slot.
        if (this.bottomText.getTextWidth() > bottomW) {
            this.bottomText.enableMarquee(true);
            if (isFocused && !this.bottomText.isScrollDone() && !this.bottomText.isScrolling()) {
                this.bottomText.startScroll();
            }

            if (!isFocused && this.bottomText.isScrolling()) {
                this.bottomText.stopScroll();
            }

            if (!isFocused) {
                this.bottomText.setScrollDone(false);
            }
        }

        this.bottomText.paintAt(g, this, theme, textX, y, bottomW, rowH, isFocused);
    }

    /**
     * The width shares are (maxWidth - checkSize) / 3 for the top text and twice that difference
     * over 3 for the bottom, since the shift binds looser than the minus. The height is the
     * tallest of box and texts, rounded up to even: 17 becomes 18.
     */
    protected final int[] measureContent(app.Theme theme, int maxWidth, int maxHeight) {
        int checkSize = getCheckSize(theme);
        int[] topSize = this.topText.getPrefContentSize(theme, (maxWidth - checkSize) / 3, maxHeight);
        topSize[1] = app.Theme.getFont().getHeight();
        int[] bottomSize = this.bottomText.getPrefContentSize(theme, (maxWidth - checkSize << 1) / 3, maxHeight);
        int rowH = Math.max(checkSize, Math.max(topSize[1], bottomSize[1]));
        int totalWidth = topSize[0] + bottomSize[0] + checkSize;
        int totalHeight = rowH + rowH % 2;
        return new int[] { totalWidth, totalHeight };
    }

    @Override
    public void onRegionChanged(int x, int y, int width, int height) {
        notifyRegionChanged(bounds.getX() + x, bounds.getY() + y, width, height);
    }
}
