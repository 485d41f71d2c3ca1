package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen splash. Type 1 is the start-up screen: once it is on screen it has HexinMidlet.initUI run
 * on a loader thread, and getAction reports 1 a single time when loading is done. Type 2 is the exit
 * screen: getAction reports 2 once it has been shown. Both wait APPINIT_TIME after being shown.
 */
final class SplashScreen extends Canvas implements Runnable {
    private final HexinMidlet midlet;
    private int type = 0;
    private long shownAt = 0L;
    private boolean loadStarted = false;
    private boolean reported = false;

    SplashScreen(HexinMidlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Settings are not loaded yet when the start-up splash is created, so nothing here may depend on them.
     */
    final void start(int type) {
        this.type = type;
        setFullScreenMode(true);
    }

    protected final void showNotify() {
        // Only the first showing counts, so the wait does not restart when the screen is hidden
        // and shown again.
        if (this.shownAt == 0L) {
            this.shownAt = System.currentTimeMillis();
        }
        // showNotify can run many times. The loader starts at most once, and only when resources
        // are not loaded yet.
        if (this.type == 1 && !this.loadStarted && !this.midlet.isLoadResource()) {
            this.loadStarted = true;
            // initUI runs off the event thread, so showNotify returns at once and the splash can
            // paint.
            new Thread(this).start();
        }
    }

    public final void run() {
        this.midlet.initUI();
        repaint();
    }

    /**
     * 0 while there is nothing to do; the type once this screen has done its job (1 only once, and only
     * while it is on screen, so nothing moves on behind the disclaimer).
     */
    final int getAction() {
        // Nothing is reported before the first showing or while another screen covers this one.
        if (this.type == 0 || this.reported || this.shownAt == 0L || !isShown()) {
            return 0;
        }
        if (System.currentTimeMillis() - this.shownAt < HexinMidlet.APPINIT_TIME) {
            return 0;
        }
        if (this.type == 1) {
            if (!this.midlet.isLoadResource()) {
                return 0;
            }
            // Only type 1 is latched. Type 2 keeps returning 2 on every call while shown, until
            // close.
            this.reported = true;
        }
        return this.type;
    }

    final void close() {
        // Once the type is 0, getAction always returns 0.
        this.type = 0;
    }

    protected final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        // Three lines sit around the middle: the name, the version and the loading text.
        int y = height / 2 - font.getHeight();
        if (this.type == 2) {
            g.drawString("正在退出...", width / 2, y, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        String name = this.midlet.getAppProperty("MIDlet-Name");
        if (name != null) {
            g.drawString(name, width / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
        y += font.getHeight();
        g.drawString("V" + this.midlet.GetAppVer(), width / 2, y, Graphics.HCENTER | Graphics.TOP);
        y += font.getHeight();
        g.drawString("正在加载...", width / 2, y, Graphics.HCENTER | Graphics.TOP);
    }
}
