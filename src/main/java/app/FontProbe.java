package app;

import javax.microedition.lcdui.Font;

final class FontProbe {

    static {
        Font.getFont(0, 1, 16).stringWidth("7");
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
