/*
 * A network setup step that, on apply, flags the settings as modified, leaves setup mode and
 * dismisses itself. If already connected, it says the change applies after a restart; otherwise it
 * reports success.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class SettingsSavedAction extends unnamed.NetworkSetupTask {

    SettingsSavedAction(PageCanvas canvas, Display display, Displayable next) {
        super(display, next);
    }

    public final void applySettings() {
        PageCanvas canvas;
        AppConfig.settingsModified = true;
        (canvas = HexinMidlet.GetUI()).inSetup = false;
        if (HexinMidlet.GetMidlet().isConnected()) {
            canvas.showConfirm("系统提示", "此设置在程序重新启动后生效！");
        } else {
            canvas.showConfirm("系统提示", "设置成功！");
        }
        dismiss(null, canvas);
    }
}
