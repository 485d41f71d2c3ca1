package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class ReconnectAction extends unnamed.ServerSetupTask {

    ReconnectAction(PageCanvas canvas, Display display, Displayable next, boolean flag) {
        super(display, next, flag);
    }

    public final void confirmConnect() {
        AppConfig.serverModified = true;
        PageCanvas canvas;
        (canvas = HexinMidlet.GetUI()).inSetup = false;
        dismiss(null, canvas);
        HexinMidlet.netManager.getConnection().setAutoReconnect(true);
        HexinMidlet.netManager.getConnection().close();
        HexinMidlet.netManager.getConnection().open();
        unnamed.ServerList.getInstance().setCurrent(getSelectedIndex());
    }
}
