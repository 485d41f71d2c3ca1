/*
 * A server setup step that, on confirm, flags the server choice as modified, leaves setup mode on
 * the main canvas and dismisses itself. It then stores the selected index as current and points
 * the live connection at the selected server with auto-reconnect on.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class ReconnectAction extends unnamed.ServerSetupTask {

    ReconnectAction(PageCanvas canvas, Display display, Displayable next, boolean autoTest) {
        super(display, next, autoTest);
    }

    public final void confirmConnect() {
        AppConfig.serverModified = true;
        PageCanvas canvas;
        (canvas = HexinMidlet.GetUI()).inSetup = false;
        dismiss(null, canvas);
        unnamed.ServerList.getInstance().setCurrent(getSelectedIndex());
        HexinMidlet.netManager.getCurrentConnection().setServer(unnamed.ServerList.getInstance().getSelected());
        HexinMidlet.netManager.getCurrentConnection().setAutoReconnect(true);
        // Closing before opening makes the connection start over against the server just set.
        HexinMidlet.netManager.getCurrentConnection().close();
        HexinMidlet.netManager.getCurrentConnection().open();
    }
}
