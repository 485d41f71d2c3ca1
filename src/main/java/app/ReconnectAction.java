package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class ReconnectAction extends unnamed.ServerSetupTask {

    ReconnectAction(PageCanvas canvas, Display display, Displayable next, boolean flag) {
        super(display, next, flag);
    }

    protected final void onCancel() {
        HexinMidlet.GetUI().inSetup = false;
        super.onCancel();
    }

    public final void confirmConnect() {
        AppConfig.serverModified = true;
        PageCanvas canvas;
        (canvas = HexinMidlet.GetUI()).inSetup = false;
        dismiss(null, canvas);
        unnamed.ServerList.getInstance().setCurrent(getSelectedIndex());
        if (HexinMidlet.netManager.getCurrentConnection() == null) {
            // 尚无连接(启动时未连上): 按选中的服务器连接
            HexinMidlet.netManager.dispatch();
            return;
        }
        HexinMidlet.netManager.getCurrentConnection().setServer(unnamed.ServerList.getInstance().getSelected());
        HexinMidlet.netManager.getCurrentConnection().setAutoReconnect(true);
        HexinMidlet.netManager.getCurrentConnection().close();
        HexinMidlet.netManager.getCurrentConnection().open();
    }
}
