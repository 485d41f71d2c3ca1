/*
 * Timer task that calls finishAfterDelay(owner, 5), repaints the owner and runs the canvas's
 * pending repaints at once.
 */
package app;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
    private final KeypadScreen owner;

    RepaintTask(KeypadScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        KeypadScreen.finishAfterDelay(this.owner, 5);
        this.owner.repaint();
        KeypadScreen.getCanvas(this.owner).serviceRepaints();
    }
}
