package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Server choice at start-up: OK stores the chosen server and goes on with the final stage (connect).
 * There is nothing to go back to, so Back ends the program.
 */
final class ServerSetupPage extends unnamed.ServerSetupTask {
    private final HexinMidlet midlet;

    ServerSetupPage(HexinMidlet midlet, Display display, Displayable next) {
        super(display, next, false);
        this.midlet = midlet;
    }

    /**
     * Writes the choice and the ready flag before the final stage starts.
     */
    public final void confirmConnect() {
        int index = getSelectedIndex();
        // also selects it in ServerList, which the speed test left on the last probed server
        AppConfig.setServerIndex(index);
        AppConfig.serverReady = true;
        AppConfig.saveSettings();
        // This page is dismissed before the final stage resumes, so the next page is shown first.
        dismiss(null, getNext());
        HexinMidlet.resumeFinalStage(this.midlet);
    }

    protected final void onCancel() {
        this.midlet.exit();
    }
}
