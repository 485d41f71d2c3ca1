package app;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ButtonColors;
import unnamed.Button;
import unnamed.CancelBar;
import unnamed.Metrics;

/**
 * Static drawing helpers for the widgets: push buttons, the cancel bar, the list scrollbar, the
 * option selector, text fields, dialog title bars and translucent fills.
 */
public final class OptionRenderer {
    private OptionRenderer() {
    }

    /** A push button with its text centred; pressed, focused and disabled looks. */
    public static void drawButton(Graphics g, Theme theme, Button button, int x, int y, int w, int h) {
        // A button without its own colours falls back to the theme's button colours.
        ButtonColors colors = button.getColors();
        if (colors == null) {
            colors = ButtonColors.forTheme(theme);
        }
        g.setColor(button.isSelected() ? colors.pressedColor : colors.faceColor);
        g.fillRect(x, y, w, h);
        g.setColor(button.isHighlighted() ? colors.focusColor : colors.frameColor);
        // drawRect covers w+1 by h+1 pixels, so w-1/h-1 keeps the frame on the filled area: w=40
        // gives columns x to x+39.
        g.drawRect(x, y, w - 1, h - 1);
        if (button.isHighlighted()) {
            // A second frame one pixel inside makes the focus border two pixels thick.
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
        String text = button.getText();
        if (text != null) {
            Font font = Theme.getFont();
            g.setFont(font);
            g.setColor(button.isEnabled() ? colors.textColor : colors.disabledTextColor);
            // The text is centred vertically: with h=20 and a 14-pixel font its top is at y+3.
            g.drawString(text, x + w / 2, y + (h - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** A status bar: background, the text placed by align (Graphics.LEFT/HCENTER/RIGHT) and the cancel button. */
    public static void drawCancelBar(Graphics g, CancelBar bar, int x, int y, int w, int h, int align) {
        Theme theme = AppConfig.theme;
        Button cancel = bar.getCancelButton();
        // The button keeps its own bounds; they are shifted by the same offset as the bar.
        int bx = cancel.getX() - bar.getX() + x;
        int by = cancel.getY() - bar.getY() + y;
        g.setColor(theme.getTitleColor());
        g.fillRect(x, y, w, h);
        String text = bar.getText();
        if (text != null) {
            Font font = Theme.getFont();
            g.setFont(font);
            g.setColor(theme.getTextColor());
            int textY = y + (h - font.getHeight()) / 2;
            // Text stops 2 pixels left of the cancel button, whatever the alignment.
            int right = bx - 2;
            // HCENTER is tested first, so a flag value that also has RIGHT set is still centred.
            if ((align & Graphics.HCENTER) != 0) {
                // Centred between the bar's left edge and the button, not across the whole bar.
                g.drawString(text, (x + right) / 2, textY, Graphics.HCENTER | Graphics.TOP);
            } else if ((align & Graphics.RIGHT) != 0) {
                g.drawString(text, right, textY, Graphics.RIGHT | Graphics.TOP);
            } else {
                g.drawString(text, x + 2, textY, Graphics.LEFT | Graphics.TOP);
            }
        }
        drawButton(g, theme, cancel, bx, by, cancel.getWidth(), cancel.getHeight());
    }

    /**
     * A vertical scrollbar in rect {x, y, w, h}: an end button w high at the top and at the bottom,
     * and the thumb at thumbY (from rect's top) between them.
     */
    public static void drawScrollbar(Graphics g, Theme theme, int[] rect, int thumbY, int thumbH, boolean upPressed,
            boolean downPressed) {
        int x = rect[0];
        int y = rect[1];
        int w = rect[2];
        int h = rect[3];
        g.setColor(theme.getBackgroundColor());
        g.fillRect(x, y, w, h);
        g.setColor(theme.getBorderColor());
        g.drawRect(x, y, w - 1, h - 1);
        // Both end buttons are square (w by w); the lower one starts w pixels above the rect's
        // bottom.
        drawArrowButton(g, theme, x, y, w, w, true, upPressed);
        drawArrowButton(g, theme, x, y + h - w, w, w, false, downPressed);
        g.setColor(theme.getHighlightColor());
        // The thumb is inset one pixel on each side so the border stays visible; thumbY is
        // relative to the rect, not the screen.
        g.fillRect(x + 1, y + thumbY, w - 2, thumbH);
    }

    private static void drawArrowButton(Graphics g, Theme theme, int x, int y, int w, int h, boolean up,
            boolean pressed) {
        g.setColor(pressed ? theme.getHighlightColor() : theme.getButtonColor());
        g.fillRect(x, y, w, h);
        g.setColor(theme.getTextColor());
        int cx = x + w / 2;
        // The triangle base is w-2 wide rounded down to even: w=12 gives half=5, a 10-pixel base
        // with one pixel free on each side.
        int half = (w - 2) / 2;
        if (up) {
            // Apex one pixel below the top, base two pixels above the bottom; the down arrow
            // mirrors this.
            g.fillTriangle(cx, y + 1, x + w / 2 - half, y + h - 2, x + w / 2 + half, y + h - 2);
        } else {
            g.fillTriangle(cx, y + h - 2, x + w / 2 - half, y + 1, x + w / 2 + half, y + 1);
        }
    }

    /**
     * The option selector "< item >": arrows at both ends when there is more than one item, drawn
     * pressed by the two flags.
     */
    public static void drawSelector(Graphics g, Theme theme, int x, int y, int w, int h, String item, int itemCount,
            int selectedIndex, boolean focused, boolean leftPressed, boolean rightPressed) {
        Font font = Theme.getFont();
        g.setFont(font);
        g.setColor(focused ? theme.getHighlightColor() : theme.getButtonColor());
        g.fillRect(x, y, w, h);
        g.setColor(theme.getBorderColor());
        g.drawRect(x, y, w - 1, h - 1);
        int margin = Metrics.touchMargin();
        // With zero or one item there is nothing to switch to, so no arrows are drawn.
        if (itemCount > 1) {
            int cy = y + h / 2;
            // The arrow size follows the smaller of the height and the touch margin: h=24 and
            // margin=18 give half=6, a 12-wide, 24-tall triangle.
            int half = Math.min(h, margin) / 3;
            g.setColor(leftPressed ? theme.getHighlightColor() : theme.getTextColor());
            g.fillTriangle(x + margin / 2 - half, cy, x + margin / 2 + half, cy - half * 2, x + margin / 2 + half,
                    cy + half * 2);
            g.setColor(rightPressed ? theme.getHighlightColor() : theme.getTextColor());
            g.fillTriangle(x + w - margin / 2 + half, cy, x + w - margin / 2 - half, cy - half * 2,
                    x + w - margin / 2 - half, cy + half * 2);
        }
        if (item != null) {
            // clipRect can only shrink the clip, so the caller's clip is saved here and restored
            // after the text.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setColor(theme.getTextColor());
            // The item text is clipped to the area between the arrow zones so a long item never
            // covers the arrows.
            g.clipRect(x + margin, y, w - 2 * margin, h);
            g.drawString(item, x + w / 2, y + (h - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * A text field: title label at the left, hint label at the right and the box between them with
     * the text (anchor Graphics.LEFT/HCENTER/RIGHT), the placeholder when empty, and the mode label.
     * A character still being composed is marked; a pending clear shows the text as selected.
     * Colours come from the global AppConfig.theme.
     */
    public static void drawTextInput(Graphics g, int x, int y, int w, int h, String title, String hint,
            StringBuffer text, int flags, int anchor, boolean focused, boolean editing, boolean committed,
            boolean pointerDown, boolean submitReady, String placeholder, String modeLabel, boolean clearPending) {
        Theme theme = AppConfig.theme;
        Font font = Theme.getFont();
        g.setFont(font);
        int fontH = font.getHeight();
        int textY = y + (h - fontH) / 2;
        int boxX = x;
        int boxW = w;
        if (title != null && title.length() > 0) {
            int titleW = font.stringWidth(title);
            g.setColor(theme.getLeftLabelColor());
            g.drawString(title, x, textY, Graphics.LEFT | Graphics.TOP);
            // The title takes width from the left of the box; the hint below only reduces the
            // width, as it is drawn at the right.
            boxX += titleW;
            boxW -= titleW;
        }
        if (hint != null && hint.length() > 0) {
            int hintW = font.stringWidth(hint);
            g.setColor(theme.getRightLabelColor());
            g.drawString(hint, x + w, textY, Graphics.RIGHT | Graphics.TOP);
            boxW -= hintW;
        }
        g.setColor(theme.getBoxColor());
        g.fillRect(boxX, y, boxW, h);
        // A pointer press gives the highlight frame, but only focus adds the inner second frame.
        g.setColor(focused || pointerDown ? theme.getHighlightColor() : theme.getBorderColor());
        g.drawRect(boxX, y, boxW - 1, h - 1);
        if (focused) {
            g.drawRect(boxX + 1, y + 1, boxW - 3, h - 3);
        }
        // Two pixels of padding on each side of the text inside the box.
        int innerX = boxX + 2;
        int innerW = boxW - 4;
        if (modeLabel != null) {
            int modeW = font.stringWidth(modeLabel);
            g.setColor(theme.getRightLabelColor());
            g.drawString(modeLabel, boxX + boxW - 2, textY, Graphics.RIGHT | Graphics.TOP);
            // The mode label sits inside the box at its right end, so the text area loses its
            // width plus a 2-pixel gap.
            innerW -= modeW + 2;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Everything up to the final setClip is clipped to the inner text area.
        g.clipRect(innerX, y, innerW, h);
        // A null buffer is shown like an empty one: placeholder and caret.
        String value = text == null ? "" : text.toString();
        if (value.length() == 0) {
            if (placeholder != null) {
                g.setColor(theme.getRightLabelColor());
                g.drawString(placeholder, innerX, textY, Graphics.LEFT | Graphics.TOP);
            }
            if (focused) {
                g.setColor(theme.getFieldTextColor());
                // An empty focused field shows the caret at the left edge of the text area.
                g.drawLine(innerX, textY, innerX, textY + fontH - 1);
            }
        } else {
            int valueW = font.stringWidth(value);
            int startX;
            if (anchor == Graphics.HCENTER) {
                startX = innerX + (innerW - valueW) / 2;
            } else if (anchor == Graphics.RIGHT || valueW > innerW) {
                // Text wider than the box keeps its end (and the cursor) in view.
                startX = innerX + innerW - valueW;
            } else {
                startX = innerX;
            }
            // A pending clear draws the whole value on a highlight band in the normal text colour.
            if (clearPending) {
                g.setColor(theme.getHighlightColor());
                g.fillRect(startX, textY, valueW, fontH);
                g.setColor(theme.getTextColor());
            } else {
                g.setColor(theme.getFieldTextColor());
            }
            g.drawString(value, startX, textY, Graphics.LEFT | Graphics.TOP);
            // value is not empty here, so the last character always exists.
            if (!committed) {
                // The last character is still being composed by multi-tap.
                int lastW = font.charWidth(value.charAt(value.length() - 1));
                g.setColor(theme.getHighlightColor());
                g.drawRect(startX + valueW - lastW, textY, lastW - 1, fontH - 1);
            } else if (focused && !clearPending) {
                g.setColor(theme.getFieldTextColor());
                g.drawLine(startX + valueW, textY, startX + valueW, textY + fontH - 1);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Fills the rectangle with the current colour at the given alpha (0-255). */
    public static void fillTranslucent(Graphics g, int x, int y, int w, int h, int alpha) {
        // Nothing is drawn for zero or negative sizes; this also keeps the row array length above
        // zero.
        if (w <= 0 || h <= 0) {
            return;
        }
        // alpha goes in the top byte over the current RGB: colour 0x000000 with alpha 128 gives
        // 0x80000000.
        int argb = (alpha << 24) | (g.getColor() & 0xFFFFFF);
        // A single row image is built once and drawn h times, so memory stays at w ints whatever
        // the height.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        // drawn as an image: MicroEmulator's drawRGB stores the pixels without blending them
        Image band = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(band, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The title bar of a dialog frame, w wide and h high. */
    public static void drawFrame(Graphics g, Theme theme, int x, int y, int w, int h, int style) {
        g.setColor(theme.getTitleColor());
        g.fillRect(x, y, w, h);
        g.setColor(theme.getBorderColor());
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }
}
