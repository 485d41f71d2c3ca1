/*
 * A timer task that on expiry calls the connection's onTimeout when its state is 3 or -5.
 * Otherwise it sets state -1 and runs failure handling.
 */
package unnamed;

import java.util.TimerTask;

final class ConnectionWatchdog extends TimerTask {
    private final NetConnection owner;

    ConnectionWatchdog(NetConnection owner) {
        this.owner = owner;
    }

    public final void run() {
        if (owner.getState() == 3 || owner.getState() == -5) {
            owner.onTimeout();
        } else {
            owner.setState(-1);
            owner.handleFailure();
        }
    }
}
