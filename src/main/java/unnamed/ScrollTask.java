/*
 * A timer task that advances its owner's scroll offset by the owner's gap on each run, then
 * repaints, to drive the marquee.
 */
package unnamed;

import java.util.TimerTask;

final class ScrollTask extends TimerTask {
    private final ScrollText owner;

    private ScrollTask(ScrollText owner, byte b) {
        this.owner = owner;
    }

    public final void run() {
        ScrollText.setScrollOffset(owner, ScrollText.getScrollOffset(owner) + ScrollText.getScrollGap(owner));
        owner.repaint();
    }

    ScrollTask(ScrollText owner) {
        this(owner, (byte) 0);
    }
}
