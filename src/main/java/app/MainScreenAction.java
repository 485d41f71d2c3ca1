/*
 * A message box whose showMain and returnToMain both set the midlet's main UI as current on the
 * display taken at construction.
 */
package app;

import javax.microedition.lcdui.Display;

final class MainScreenAction extends MessageBox {
    private Display display = HexinMidlet.GetMidlet().getDisplay();

    MainScreenAction(PageCanvas canvas, String title, String message) {
        super(title, message);
    }

    public final void showMain() {
        this.display.setCurrent(HexinMidlet.GetUI());
    }

    public final void returnToMain() {
        this.display.setCurrent(HexinMidlet.GetUI());
    }
}
