/*
 * Measures "7" in the large bold system font when the class loads. getText returns null, and
 * isZeroPoint is true only at (0,0).
 */
package app;

import javax.microedition.lcdui.Font;

final class FontProbe {

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE).stringWidth("7");
    }

    public final String getText() {
        return null;
    }

    public final boolean isZeroPoint(int x, int y) {
        if (x >= 0 && y >= 0 && x <= 0 && y <= 0) {
            return true;
        }
        return false;
    }
}
