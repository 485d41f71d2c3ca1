/*
 * Shows a string either wrapped into lines or, in marquee mode, as one line that slides left under
 * a timer. Wrapped lines from StringUtil.wrap are cached with the width they were made for.
 * Painting and measuring rewrap only after setText or a width change. A null entry in the lines is
 * a half-height gap. Package-level static accessors expose the scroll offset and gap, and the
 * painter draws at the current offset and ends the scroll once the text has passed.
 */
package unnamed;

import app.StringUtil;
import app.Theme;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText extends VisualComponent {

    private String text;
    private int color;
    private boolean marquee;
    private boolean scrolling;
    private boolean scrollDone;
    private int scrollOffset;
    private int scrollGap;
    private int scrollPeriod;
    private int startDelay;
    private Timer timer;
    private TimerTask scrollTask;
    private String[] lines;
    private int wrapWidth;
    private int contentHeight;

    public ScrollText() {
        super();
        // A color of -1 means none is set, so paintContent uses white. The delays are milliseconds
        // for Timer.schedule: the first step comes after 2000 and the rest every 300.
        color = -1;
        marquee = false;
        startDelay = 2000;
        scrollPeriod = 300;
        scrollGap = 6;
        scrolling = false;
        scrollDone = false;
        scrollOffset = 0;
        timer = null;
        scrollTask = null;
        setVisible(false);
    }

    public ScrollText(String text) {
        this();
        setText(text);
    }

    public final synchronized void setText(String text) {
        this.text = text;
        // Dropping the lines forces the next paint or measure to rewrap. This method is
        // synchronized like paintContent, so a paint can't see new text with old lines.
        lines = null;
    }

    public final void clearColor(int newColor) {
        color = 0;
    }

    protected final synchronized void paintContent(Graphics g, Theme theme, int width, int height, boolean focused) {
        if (text != null) {
            Font font = Theme.getFont();
            g.setFont(font);
            // a negative color means "use the default white"
            g.setColor(color >= 0 ? color : 0xFFFFFF);
            int lineHeight = font.getHeight();
            int halfLineHeight = lineHeight / 2;
            int y = 0;
            int alignment = getAlignment();
            int verticalAnchor = getVerticalAnchor();
            int textFlags = alignment | verticalAnchor;
            int textX;
            // Anchor x for the alignment: LEFT draws from the left edge, HCENTER from the centre,
            // anything else from the right edge.
            if (alignment == Graphics.LEFT) textX = 0;
            else if (alignment == Graphics.HCENTER) textX = width / 2;
            else textX = width;
            if (lines == null || wrapWidth != width) {
                lines = StringUtil.wrap(font, text, width);
                wrapWidth = width;
            }
            if (marquee) {
                // A BOTTOM anchor draws at the bottom edge; otherwise drawing starts at y 0.
                if (verticalAnchor == Graphics.BOTTOM) y = height;
                // single line shifted left by the scroll offset until it has fully scrolled out
                if (focused && !scrollDone) {
                    int drawX = textX - scrollOffset;
                    g.drawString(text, drawX, y, textFlags);
                    // Scrolling ends once the offset passes the full pixel width of the text.
                    // Because scrollDone is then set, the repaint draws the ellipsis form.
                    if (scrollOffset > font.stringWidth(text)) {
                        scrollDone = true;
                        stopScroll();
                        repaint();
                    }
                } else {
                    // An unfocused or finished marquee shows only the first wrapped line with
                    // three dots added.
                    String ellipsis = new StringBuffer().append(lines[0]).append("...").toString();
                    g.drawString(ellipsis, textX, y, textFlags);
                }
            } else {
                int clipTop = g.getClipY();
                int clipBottom = clipTop + g.getClipHeight();
                if (verticalAnchor == Graphics.BOTTOM) {
                    y = height;
                    // With a BOTTOM anchor the lines stack upward from the bottom edge, last line
                    // first.
                    for (int i = lines.length - 1; i >= 0; i--) {
                        if (lines[i] == null) y -= halfLineHeight;
                        else {
                            // A line is drawn only if it overlaps the clip vertically. For
                            // example, with a clip from 50 to 100, a 12-pixel line at y 40 is
                            // drawn and one at y 101 is not.
                            if (y + lineHeight >= clipTop && y <= clipBottom) g.drawString(lines[i], textX, y, textFlags);
                            y -= lineHeight;
                        }
                    }
                } else {
                    for (int i = 0; i < lines.length; i++) {
                        if (lines[i] == null) y += halfLineHeight;
                        else {
                            if (y + lineHeight >= clipTop && y <= clipBottom) g.drawString(lines[i], textX, y, textFlags);
                            y += lineHeight;
                        }
                    }
                }
            }
            // After a non-marquee paint this is the y after the last line, so it goes negative with
            // a BOTTOM anchor.
            contentHeight = y;
        }
    }

    protected final int[] measureContent(Theme theme, int maxWidth, int maxHeight) {
        // Height starts at one line, and each non-null line except the last adds another. So three
        // lines of 12 give 36, and null text gives one line with width 0.
        contentHeight = Theme.getFont().getHeight();
        int width = 0;
        if (text != null) {
            Font font = Theme.getFont();
            if (lines == null || wrapWidth != maxWidth) {
                lines = StringUtil.wrap(font, text, maxWidth);
                wrapWidth = maxWidth;
            }
            int lineHeight = font.getHeight();
            int halfLineHeight = lineHeight / 2;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] == null) contentHeight += halfLineHeight;
                else {
                    int lineWidth = font.stringWidth(lines[i]);
                    if (lineWidth > width) width = lineWidth;
                    if (lines.length != 1 && i < lines.length - 1) contentHeight += lineHeight;
                }
            }
        }
        return new int[]{width, contentHeight};
    }

    public final int getContentHeight() {
        // Before the first wrap there is no measured height, so the bounds height is returned.
        if (lines == null) return bounds.getHeight();
        return contentHeight;
    }

    public final boolean isScrolling() {
        return scrolling;
    }

    public final void enableMarquee(boolean enabled) {
        marquee = enabled;
    }

    public final int getTextWidth() {
        int width = 0;
        Font font = Theme.getFont();
        if (text != null) width = font.stringWidth(text);
        return width;
    }

    public final boolean isScrollDone() {
        return scrollDone;
    }

    public final void startScroll() {
        // A Timer cancelled by stopScroll can't schedule again, which is why stopScroll drops it
        // and a new one is made here.
        if (timer == null) timer = new Timer();
        Timer t = timer;
        TimerTask task = new ScrollTask(this);
        scrollTask = task;
        scrolling = true;
        // The offset restarts at 0 so each scroll begins with the text unshifted.
        scrollOffset = 0;
        t.schedule(task, startDelay, scrollPeriod);
    }

    public final void stopScroll() {
        if (scrollTask != null) scrollTask.cancel();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Offset and flag are reset so a later paint draws the text unshifted. scrollDone is kept,
        // so a finished marquee stays in ellipsis form until setScrollDone(false).
        scrollOffset = 0;
        scrolling = false;
    }

    public final void setScrollDone(boolean done) {
        scrollDone = done;
    }

    /**
     * These static accessors read and set private scroll state from outside the instance; the
     * setter returns the value it stored.
     */
    static int setScrollOffset(ScrollText obj, int offset) {
        obj.scrollOffset = offset;
        return offset;
    }

    static int getScrollOffset(ScrollText obj) {
        return obj.scrollOffset;
    }

    static int getScrollGap(ScrollText obj) {
        return obj.scrollGap;
    }

}
