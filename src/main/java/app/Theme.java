package app;

import javax.microedition.lcdui.Font;

/**
 * Colours (0xRRGGBB) and metrics of the widgets. One instance serves the whole application
 * (AppConfig.theme); a copy can be built from the blob getFormat() returns.
 *
 * Blob layout: byte 0 version (1); then the colours, 3 bytes each (R, G, B), in the order of the
 * COLOR_ constants; then one byte each: check box size in percent of the font height, scrollbar
 * width, row padding, title padding. Heights follow the font height plus these paddings.
 */
public class Theme {
    /**
     * Only stored in the blob's first byte; the constructor skips it and never checks it.
     */
    private static final int VERSION = 1;

    private static final int COLOR_BACKGROUND = 0;
    private static final int COLOR_TEXT = 1;
    private static final int COLOR_HIGHLIGHT = 2;
    private static final int COLOR_BORDER = 3;
    private static final int COLOR_INNER = 4;
    private static final int COLOR_BOX = 5;
    private static final int COLOR_CHECK = 6;
    private static final int COLOR_LEFT_LABEL = 7;
    private static final int COLOR_RIGHT_LABEL = 8;
    private static final int COLOR_BUTTON = 9;
    private static final int COLOR_TITLE = 10;
    private static final int COLOR_FIELD_TEXT = 11;
    /**
     * Must equal the number of COLOR_ constants: the constructor reads COLOR_COUNT * 3 colour
     * bytes, so the metric bytes start at 1 + 12 * 3 = 37 and a blob is 41 bytes long.
     */
    private static final int COLOR_COUNT = 12;

    private static final byte[] DEFAULT_FORMAT = {
            VERSION,
            0x00, 0x00, 0x00,                     // background
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, // text
            0x5C, 0x77, (byte) 0xC4,              // highlight
            0x3A, 0x5A, (byte) 0x8C,              // border
            (byte) 0xD8, (byte) 0xE0, (byte) 0xEC, // inner (dialog interior, text on title bars)
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, // box
            (byte) 0xCC, 0x00, 0x00,              // check
            (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, // left label
            (byte) 0x90, (byte) 0x90, (byte) 0x90, // right label
            0x40, 0x40, 0x48,                     // button face
            0x2E, 0x4A, 0x7A,                     // title bar
            0x00, 0x00, 0x00,                     // field text
            75,                                   // check box percent
            8,                                    // scrollbar width
            4,                                    // row padding
            6                                     // title padding
    };

    /** Height of a dialog title strip. */
    public static int titleHeight;
    /** Height of a dialog button strip. */
    public static int buttonStripHeight;
    /** Height of one button inside the button strip. */
    public static int buttonHeight;
    /** Standard row height. */
    public static int rowHeight;

    private final byte[] format;
    private final int[] colors = new int[COLOR_COUNT];
    private int checkPercent;
    private int scrollbarWidth;
    private int rowPadding;
    private int titlePadding;

    /** The default theme. */
    public Theme() {
        this(DEFAULT_FORMAT);
    }

    public Theme(byte[] data) {
        // The blob is copied so later changes to the caller's array cannot alter what getFormat()
        // returns.
        format = new byte[data.length];
        System.arraycopy(data, 0, format, 0, data.length);
        int pos = 1;
        for (int i = 0; i < COLOR_COUNT; i++, pos += 3) {
            // Masking with 0xFF undoes Java's signed bytes; otherwise 0xC4 would sign-extend. For
            // example 0x5C, 0x77, 0xC4 gives 0x5C77C4.
            colors[i] = ((data[pos] & 0xFF) << 16) | ((data[pos + 1] & 0xFF) << 8) | (data[pos + 2] & 0xFF);
        }
        checkPercent = data[pos++] & 0xFF;
        scrollbarWidth = data[pos++] & 0xFF;
        rowPadding = data[pos++] & 0xFF;
        // pos is 40 here, so a blob shorter than 41 bytes throws ArrayIndexOutOfBoundsException.
        titlePadding = data[pos] & 0xFF;
        int fontHeight = getFont().getHeight();
        // These heights are static, so building any Theme, including a copy, resets them for the
        // whole application. With font height 16 and the defaults: row 20, title 22, button 22,
        // strip 34.
        rowHeight = fontHeight + rowPadding;
        titleHeight = fontHeight + titlePadding;
        buttonHeight = fontHeight + titlePadding;
        buttonStripHeight = buttonHeight + 2 * titlePadding;
    }

    /** The UI font, the same as AppConfig.getFont(). */
    public static Font getFont() {
        return AppConfig.getFont();
    }

    /** The blob this theme was built from (a copy). */
    public byte[] getFormat() {
        byte[] copy = new byte[format.length];
        System.arraycopy(format, 0, copy, 0, format.length);
        return copy;
    }

    /**
     * Returns the static value set by the most recently built Theme, which need not be this one.
     */
    public int getRowHeight() {
        return rowHeight;
    }

    public int getFontHeight() {
        return getFont().getHeight();
    }

    public int getCheckPercent() {
        return checkPercent;
    }

    public int getScrollbarWidth() {
        return scrollbarWidth;
    }

    /**
     * Same sum as rowHeight, but it reads the current font height and this theme's padding each
     * time.
     */
    public int getPageBarHeight() {
        return getFont().getHeight() + rowPadding;
    }

    public int getBackgroundColor() {
        return colors[COLOR_BACKGROUND];
    }

    public int getTextColor() {
        return colors[COLOR_TEXT];
    }

    public int getHighlightColor() {
        return colors[COLOR_HIGHLIGHT];
    }

    public int getBorderColor() {
        return colors[COLOR_BORDER];
    }

    public int getInnerColor() {
        return colors[COLOR_INNER];
    }

    public int getBoxColor() {
        return colors[COLOR_BOX];
    }

    public int getCheckColor() {
        return colors[COLOR_CHECK];
    }

    public int getLeftLabelColor() {
        return colors[COLOR_LEFT_LABEL];
    }

    public int getRightLabelColor() {
        return colors[COLOR_RIGHT_LABEL];
    }

    /** Face of push buttons, scrollbars and selectors. */
    public int getButtonColor() {
        return colors[COLOR_BUTTON];
    }

    /** Title strip of dialogs and the pager strip. */
    public int getTitleColor() {
        return colors[COLOR_TITLE];
    }

    /** Text inside an input box (drawn on getBoxColor()). */
    public int getFieldTextColor() {
        return colors[COLOR_FIELD_TEXT];
    }
}
