/*
 * Text page that wraps its body to the pane width and scrolls it a line at a time with up and
 * down, or a page at a time with left and right. Wrapping is done lazily in paint and redone
 * whenever the width changes. Paint also works out pageLines, which handleKey uses both as its
 * page step and for its scroll limit.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.AppConfig;
import app.PageCanvas;
import app.StringUtil;

/**
 * 文本页：正文按宽度折行，上下键滚动。
 */
public class TextView extends app.Pane {
    private String body = null;
    private String[] lines = null;
    private int wrapWidth = -1;
    private int firstLine = 0;
    private int pageLines = 1;

    public TextView(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
    }

    public void setBody(String text) {
        body = text;
        // Clearing lines makes the next paint wrap the new text.
        lines = null;
        firstLine = 0;
        refreshPanel();
    }

    public void paint(Graphics g) {
        Font font = AppConfig.getFont();
        int y0 = paintBody(g, font);
        int w = paneWidth() - 4;
        if (body != null && (lines == null || wrapWidth != w)) {
            lines = StringUtil.wrap(font, body, w);
            wrapWidth = w;
        }
        int lineH = font.getHeight() + 1;
        pageLines = Math.max((bottom - y0) / lineH, 1);
        g.setColor(AppConfig.theme.getTextColor());
        int y = y0 + 1;
        for (int i = firstLine; lines != null && i < lines.length && y + lineH <= bottom; i++) {
            // A null entry from wrap takes half a line of space and draws nothing.
            if (lines[i] == null) {
                y += lineH / 2;
                continue;
            }
            g.drawString(lines[i], left + 2, y, Graphics.TOP | Graphics.LEFT);
            y += lineH;
        }
        PageCanvas.drawOverlay(g, overlay);
    }

    public boolean handleKey(int keyCode) {
        if (lines == null) {
            return false;
        }
        int line = firstLine;
        if (keyCode == AppConfig.keyUp) {
            line--;
        } else if (keyCode == AppConfig.keyDown) {
            line++;
        } else if (keyCode == AppConfig.keyLeft) {
            line -= pageLines;
        } else if (keyCode == AppConfig.keyRight) {
            line += pageLines;
        } else {
            return false;
        }
        int max = Math.max(lines.length - pageLines, 0);
        if (line > max) {
            line = max;
        }
        if (line < 0) {
            line = 0;
        }
        // A key that was clamped back to the same line reports unhandled and causes no redraw.
        if (line == firstLine) {
            return false;
        }
        firstLine = line;
        refreshPanel();
        return true;
    }
}
