package app;

import java.util.TimerTask;

/**
 * The 200 ms tick: fires the due software timers, then lets the splash screen move start-up or exit on.
 * Nothing may escape: an exception would end the Timer thread and with it every later tick.
 */
final class TickTask extends TimerTask {
    private final HexinMidlet midlet;

    TickTask(HexinMidlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Each step has its own try, so a failing timer still lets the splash step run on the same
     * tick.
     */
    public final void run() {
        try {
            HexinMidlet.runTimer();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        try {
            this.midlet.splashTimeOut();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
