package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Network setup at start-up: once the access mode is stored, start-up goes on with the server stage.
 * There is nothing to go back to, so Back ends the program.
 */
final class NetworkSetupPage extends unnamed.NetworkSetupTask {
    private final HexinMidlet midlet;

    NetworkSetupPage(HexinMidlet midlet, Display display, Displayable next) {
        super(display, next);
        this.midlet = midlet;
    }

    public final void applySettings() {
        // Hands getNext() to dismiss as the following screen, then resumes start-up with the
        // server stage on this midlet.
        dismiss(null, getNext());
        HexinMidlet.resumeServerStage(this.midlet);
    }

    protected final void onCancel() {
        this.midlet.exit();
    }
}
