package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Start-up disclaimer: accepting stores that it was accepted and returns to the splash, which carries
 * start-up on; declining ends the program.
 */
final class DisclaimerPage extends unnamed.DisclaimerTask {
    private final HexinMidlet midlet;

    DisclaimerPage(HexinMidlet midlet, Display display, Displayable next, String title, String text) {
        super(display, next, title, text);
        this.midlet = midlet;
    }

    protected final void onAccept() {
        // The flag is saved at once, so the acceptance is kept even if the program ends soon
        // after.
        AppConfig.disclaimerPending = false;
        AppConfig.saveSettings();
    }

    protected final void onDecline() {
        this.midlet.exit();
    }
}
