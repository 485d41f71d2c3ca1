/*
 * A prompt screen bound to a PageCanvas; enterFullScreen switches that canvas to full-screen mode.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class FullScreenAction extends unnamed.PromptScreen {
    private final PageCanvas screen;

    FullScreenAction(PageCanvas canvas, Display display, Displayable source, String caption) {
        super(display, source, caption);
        this.screen = canvas;
    }

    public final void enterFullScreen() {
        this.screen.setFullScreenMode(true);
    }
}
