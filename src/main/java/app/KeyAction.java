/*
 * A confirmation dialog that keeps a key character and, on confirm, asks the PageCanvas to show
 * that key's page, passing false.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.ConfirmDialog;

final class KeyAction extends ConfirmDialog {
    private final char key;
    private final PageCanvas screen;

    KeyAction(PageCanvas canvas, Display display, Displayable source, String title, String caption, char key) {
        super(display, source, title, caption);
        this.screen = canvas;
        this.key = key;
    }

    public final void onConfirm() {
        this.screen.showPage(this.key, false);
    }
}
