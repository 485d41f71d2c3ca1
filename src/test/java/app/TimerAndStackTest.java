package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/** The 200 ms software timer queue. */
public class TimerAndStackTest {
    @Rule
    public final Harness h = new Harness();

    /** The MIDlet with its start-up left out and every timer expiry recorded instead of acted on. */
    public static class Probe extends HexinMidlet {
        static final List<Integer> FIRED = Collections.synchronizedList(new ArrayList<Integer>());

        public void startApp() {
        }

        public void TimeOut(int nIndex) {
            FIRED.add(Integer.valueOf(nIndex));
        }
    }

    private static int count(int id) {
        // A synchronized list must be locked by hand while it is iterated, as frequency does.
        synchronized (Probe.FIRED) {
            return Collections.frequency(Probe.FIRED, Integer.valueOf(id));
        }
    }

    @Test
    public void timersFireByDueTimeCancelAndReplaceAndRepeat() throws Exception {
        // The system class loader, so the Probe and FIRED the MIDlet uses are the ones this test
        // reads, not copies.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                Probe.class.getName()});
        h.waitFor("the probe MIDlet", 10000, () -> HexinMidlet.GetMidlet() instanceof Probe);
        HexinMidlet.SetTimer(101, 900L, -1L);
        HexinMidlet.SetTimer(102, 300L, -1L);
        HexinMidlet.SetTimer(103, 600L, -1L);
        HexinMidlet.SetTimer(104, 300L, -1L);
        HexinMidlet.Cancel(104);
        HexinMidlet.SetTimer(105, 100L, -1L);
        // Re-setting 105 replaces its 100 ms entry, so it must fire once, at 1100 ms.
        HexinMidlet.SetTimer(105, 1100L, -1L);
        long start = System.currentTimeMillis();
        HexinMidlet.SetTimer(106, 100L, 100L);
        h.waitFor("timer 105", 3000, () -> count(105) > 0);
        long elapsed = System.currentTimeMillis() - start;
        // Counts once 106 is cancelled, then waits, so a 106 firing late would make the counts
        // differ below.
        HexinMidlet.Cancel(106);
        int repeats = count(106);
        Harness.pause(700);

        List<Integer> once = new ArrayList<Integer>();
        synchronized (Probe.FIRED) {
            for (Integer id : Probe.FIRED) {
                if (id.intValue() != 106) {
                    once.add(id);
                }
            }
        }
        // by due time, not by the order set; the cancelled one never, the re-set one once at its new time
        assertEquals("[102, 103, 101, 105]", once.toString());
        // start is read after 105 was set, so the bound stays under its 1100 ms.
        assertTrue("re-set timer fired after " + elapsed + " ms", elapsed >= 1000);
        // a period re-arms the timer until it is cancelled
        assertTrue("periodic timer fired " + repeats + " times in " + elapsed + " ms", repeats >= 3);
        assertEquals(repeats, count(106));
    }
}
