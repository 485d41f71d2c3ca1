package app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;

import stubs.QuoteServer;

/**
 * Test harness: {@code @Rule public final Harness h = new Harness();} runs each test method in a JVM of its own
 * (the MIDlet keeps its state in statics), with MicroEmulator's file record store in a temporary user.home.
 * Inside that JVM the test starts the stand-in server and the MIDlet with {@link #start}, then drives and reads it.
 */
public class Harness implements TestRule {
    /**
     * True only in the JVM that fork starts. apply then runs the test in place instead of forking
     * again.
     */
    private static final boolean CHILD = Boolean.getBoolean("hexin.child");
    private static final long FORK_TIMEOUT_MS = 150000L;

    /** 1 for the first JVM of a test, 2 after {@link #restart()}. */
    public final int run = Integer.getInteger("hexin.run", 1).intValue();
    public QuoteServer server;
    private static boolean restartAsked;

    // ---------------------------------------------------------------- one JVM per test

    public Statement apply(final Statement base, final Description d) {
        if (CHILD) {
            return new Statement() {
                public void evaluate() throws Throwable {
                    try {
                        base.evaluate();
                    } finally {
                        if (server != null) {
                            server.stop();
                        }
                    }
                }
            };
        }
        return new Statement() {
            public void evaluate() throws Throwable {
                // createTempFile reserves a unique name. The file is then swapped for a directory
                // of that name, which becomes the child's user.home.
                File home = File.createTempFile("hexin", "");
                home.delete();
                home.mkdirs();
                try {
                    // Exit code 3 asks for another run with the same home, so the record store
                    // carries over. The fork call comes before the r < 3 test, so a test that
                    // keeps asking still stops after three JVMs (runs 1, 2, 3).
                    for (int r = 1; fork(d, home, r) == 3 && r < 3; r++) {
                        // the test asked for a restart: run it again with the same record store
                    }
                } finally {
                    // Runs even when the child fails or times out, so no record store is left
                    // behind.
                    delete(home);
                }
            }
        };
    }

    private static int fork(Description d, File home, int r) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Dhexin.child=true",
                "-Dhexin.run=" + r, "-Duser.home=" + home.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), Harness.class.getName(),
                d.getClassName(), d.getMethodName());
        // Merging stderr into stdout lets one reader drain everything. An undrained pipe can fill
        // and stall the child.
        pb.redirectErrorStream(true);
        final Process p = pb.start();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is drained while the child runs rather than after it ends. Otherwise a chatty
        // child blocks on a full pipe and only the timeout ends it.
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    InputStream in = p.getInputStream();
                    byte[] b = new byte[4096];
                    for (int n; (n = in.read(b)) > 0; ) {
                        // The reader may still be writing if the join below times out, so both
                        // sides lock out.
                        synchronized (out) {
                            out.write(b, 0, n);
                        }
                    }
                } catch (Exception e) {
                    // process gone
                }
            }
        });
        reader.start();
        boolean done = p.waitFor(FORK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (!done) {
            p.destroyForcibly();
        }
        // Bounded, because a destroyed child's pipe may not close at once.
        reader.join(5000);
        String text;
        synchronized (out) {
            text = out.toString("UTF-8");
        }
        // The collected output goes into the message, since the child's failures are only visible
        // there.
        if (!done) {
            throw new AssertionError("test JVM timed out after " + FORK_TIMEOUT_MS + " ms (run " + r + ")\n" + text);
        }
        int rc = p.exitValue();
        // Only 0 (passed) and 3 (passed, restart asked) count as success.
        if (rc != 0 && rc != 3) {
            throw new AssertionError("failed in test JVM (run " + r + ")\n" + text);
        }
        return rc;
    }

    /** Entry point of the test JVM: runs one test method, exit 0 passed, 3 passed and asks for a restart. */
    public static void main(String[] args) throws Exception {
        // Exactly one method runs, under the same rule, which sees CHILD set and does not fork.
        Result result = new JUnitCore().run(Request.method(Class.forName(args[0]), args[1]));
        for (Failure f : result.getFailures()) {
            // Traces go to stdout, which the parent collects into its AssertionError.
            System.out.println(f.getTrace());
        }
        // halt does not flush, so buffered output would be lost without this.
        System.out.flush();
        // halt ends the JVM at once, without shutdown hooks, so threads the MIDlet and the
        // emulator leave running cannot keep it alive. A run that executed no test counts as
        // failed.
        Runtime.getRuntime().halt(!result.wasSuccessful() || result.getRunCount() == 0 ? 1 : restartAsked ? 3 : 0);
    }

    /**
     * Depth-first, so each directory is already empty when it is deleted. listFiles is null for a
     * plain file.
     */
    private static void delete(File f) {
        File[] list = f.listFiles();
        if (list != null) {
            for (File c : list) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Ends this JVM's run once the test method returns, and runs the test method again in a new JVM (field run 2). */
    public void restart() {
        // Static, because main reads it after JUnit has finished with this instance.
        restartAsked = true;
    }

    // ---------------------------------------------------------------- start-up

    /**
     * Starts the stand-in server on free ports and the MIDlet in MicroEmulator with the shipped JAD, its addresses
     * pointed at the server; props are JAD overrides as name, value pairs (value null drops the line).
     */
    public HexinMidlet start(String... props) throws Exception {
        // The ports are read back below, so the JAD always points at whatever ports the server
        // got.
        server = QuoteServer.start(0, 0);
        // LinkedHashMap keeps the shipped line order. An override of an existing name keeps its
        // place, and new names are appended.
        Map<String, String> jad = new LinkedHashMap<String, String>();
        InputStream in = Harness.class.getResourceAsStream("/hexin.jad");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0; ) {
            b.write(c);
        }
        in.close();
        // Accepts CRLF or LF line ends. Only the first colon splits, so values holding colons,
        // such as URLs, stay whole. Lines with no name before a colon are skipped.
        for (String line : b.toString("UTF-8").split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                jad.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        jad.put("Socket-Address", "127.0.0.1:" + server.getSocketPort());
        jad.put("Http-Address", "http://127.0.0.1:" + server.getHttpPort() + "/");
        jad.put("Proxy-Address", "127.0.0.1:" + server.getHttpPort());
        // the shipped styles ask for network and server until a passport exists; tests skip them unless they ask
        jad.put("Network-Style", "4");
        jad.put("Server-Style", "4");
        // Pairs only: a trailing name without a value is ignored.
        for (int i = 0; i + 1 < props.length; i += 2) {
            if (props[i + 1] == null) {
                jad.remove(props[i]);
            } else {
                jad.put(props[i], props[i + 1]);
            }
        }
        // user.home is the per-test temporary directory, so each test writes its own JAD.
        File file = new File(System.getProperty("user.home"), "hexin.jad");
        Writer w = new OutputStreamWriter(new java.io.FileOutputStream(file), "UTF-8");
        for (Map.Entry<String, String> e : jad.entrySet()) {
            w.write(e.getKey() + ": " + e.getValue() + "\n");
        }
        w.close();
        // The file record store under user.home is what survives restart() into run 2.
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "app.HexinMidlet", "--propertiesjad", file.getAbsolutePath()});
        // The MIDlet is created asynchronously by the emulator, so its static is polled.
        waitFor("the MIDlet", 10000, () -> HexinMidlet.GetMidlet() != null);
        return HexinMidlet.GetMidlet();
    }

    /** The stand-in's bundled data file with these lines added, written to user.home, for a server of the test's own. */
    public static String dataWith(String lines) throws Exception {
        InputStream in = QuoteServer.class.getResourceAsStream("/stubs/market.txt");
        File data = new File(System.getProperty("user.home"), "market.txt");
        java.io.FileOutputStream out = new java.io.FileOutputStream(data);
        for (int c; (c = in.read()) >= 0; ) {
            out.write(c);
        }
        // The leading newline keeps the first added line separate even if the bundled file lacks a
        // final newline.
        out.write(("\n" + lines).getBytes("UTF-8"));
        out.close();
        return data.getPath();
    }

    /** Waits until the main page of the page tree the server sent is on screen, logged in. */
    public PageCanvas awaitMainPage() {
        // the title is set as the page is entered, which happens on the connection thread after the login
        waitFor("the main page, logged in", 20000, () -> HexinMidlet.isLogIn && AppConfig.pages != null
                && current() == ui() && ui().getPageIndex() == HexinMidlet.PGID_MAIN && ui().title.length() > 0);
        // the connection thread enters the main page once more after the first paint of the canvas (serviceRepaints):
        // wait for that paint, which a cold JVM may take long over, so no key of the test lands before that entry
        onEventThread(() -> { });
        pause(200);
        return ui();
    }

    /** Waits until the canvas shows page (an index into AppConfig.pages) and no reply is awaited. */
    public PageCanvas awaitPage(final int page, long ms) {
        waitFor("page " + page, ms, () -> current() == ui() && ui().getPageIndex() == page && (ui().status & 8) == 0);
        return ui();
    }

    /** The index in AppConfig.pages of the first page with this name, -1 if none. */
    public static int pageNamed(String name) {
        // Null or empty pages give -1 instead of failing.
        for (int i = 0; AppConfig.pages != null && i < AppConfig.pages.length; i++) {
            if (AppConfig.pages[i] != null && name.equals(AppConfig.pages[i].name)) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- reading

    /** Polls the condition every 50 ms; fails with what was awaited and the screen after ms. */
    public void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                // Conditions may throw before the UI exists, for example ui() returning null. That
                // counts as not yet true.
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            // The condition is always tried at least once, even with ms 0.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + describe());
            }
            pause(50);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sleep clears the interrupt flag when it throws, so the interrupt survives only as
            // this exception.
            throw new RuntimeException(e);
        }
    }

    /** The Displayable on screen. */
    public Displayable current() {
        HexinMidlet m = HexinMidlet.GetMidlet();
        return m == null ? null : m.getDisplay().getCurrent();
    }

    /** The canvas (MainCanvas) once the UI is built, else null. */
    public PageCanvas ui() {
        return HexinMidlet.GetMidlet() == null ? null : HexinMidlet.GetUI();
    }

    /** The texts the canvas draws when painted now, joined by '|' in drawing order. */
    public String screen() {
        StringBuilder texts = new StringBuilder();
        for (Text t : texts()) {
            texts.append(t.text).append('|');
        }
        return texts.toString();
    }

    /** A text the canvas draws: the y on the screen it is drawn at, and whether the clip cuts it. */
    public static final class Text {
        public String text;
        public int y;
        public boolean cut;
    }

    /** The texts the canvas draws when painted now, in drawing order. */
    public List<Text> texts() {
        final List<Text> texts = new ArrayList<Text>();
        // Paints a private image on the event thread, so the MIDlet's own painting cannot
        // interleave. The real screen is untouched.
        onEventThread(() -> {
            PageCanvas c = ui();
            org.microemu.device.j2se.J2SEMutableImage image =
                    new org.microemu.device.j2se.J2SEMutableImage(c.getWidth(), c.getHeight());
            java.awt.Graphics2D awt = (java.awt.Graphics2D) image.getImage().getGraphics();
            awt.setClip(0, 0, c.getWidth(), c.getHeight());
            c.paint(new org.microemu.device.j2se.J2SEDisplayGraphics(awt, image) {
                public void drawString(String str, int x, int y, int anchor) {
                    Text t = new Text();
                    t.text = str;
                    int w = getFont().stringWidth(str);
                    // Left edge from the anchor. With x 100 and width 40, HCENTER gives 80, RIGHT
                    // gives 60, and LEFT gives 100.
                    int left = x - ((anchor & RIGHT) != 0 ? w : (anchor & HCENTER) != 0 ? w / 2 : 0);
                    t.cut = left < getClipX() || left + w > getClipX() + getClipWidth();
                    // Adding the translation turns the page's coordinates into screen y.
                    t.y = y + getTranslateY();
                    texts.add(t);
                    // Still drawn, so the paint runs as it would on screen.
                    super.drawString(str, x, y, anchor);
                }
                // drawSubstring, drawChars and drawChar of lcdui.Graphics draw through drawString
            });
        });
        return texts;
    }

    /** Waits until the canvas draws this text; returns all it draws. */
    public String awaitScreen(final String text, long ms) {
        try {
            waitFor("'" + text + "' on the canvas", ms, () -> screen().contains(text));
        } catch (AssertionError e) {
            // screen() is read again here, so the text shown is what is drawn after the timeout.
            throw new AssertionError(e.getMessage() + "; drawn: " + screen());
        }
        return screen();
    }

    /** The current Form (fails if another screen is shown). */
    public Form form() {
        Displayable d = current();
        if (!(d instanceof Form)) {
            throw new AssertionError("no form on screen: " + describe());
        }
        return (Form) d;
    }

    /** Waits for a Form with this title. */
    public Form awaitForm(final String title, long ms) {
        waitFor("form " + title, ms, () -> current() instanceof Form && title.equals(current().getTitle()));
        return (Form) current();
    }

    /** The first ChoiceGroup of the current Form. */
    public ChoiceGroup choice() {
        Form f = form();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof ChoiceGroup) {
                return (ChoiceGroup) f.get(i);
            }
        }
        throw new AssertionError("no choice on " + describe());
    }

    /** The MIDlet has been destroyed: MicroEmulator's launcher took its place. */
    public boolean ended() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof HexinMidlet);
    }

    /** The screen in a line: class and title, or the canvas's page and title. */
    public String describe() {
        Displayable d = current();
        if (d == null) {
            return "nothing";
        }
        if (d instanceof PageCanvas) {
            PageCanvas c = (PageCanvas) d;
            // The cast prints the index as a number.
            return "canvas page " + (int) c.getPageIndex() + " '" + c.title + "' viewMode " + c.viewMode
                    + " view " + (c.contentView == null ? null : c.contentView.getClass().getName());
        }
        String s = d.getClass().getName() + " '" + d.getTitle() + "'";
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                if (f.get(i) instanceof ChoiceGroup) {
                    ChoiceGroup g = (ChoiceGroup) f.get(i);
                    for (int j = 0; j < g.size(); j++) {
                        s += " [" + g.getString(j) + "]";
                    }
                }
            }
        }
        return s + " commands " + labels(d);
    }

    // ---------------------------------------------------------------- acting (on the event thread)

    /** Presses and releases each key in turn on the canvas. */
    public void key(final int... codes) {
        // Read once: every key goes to the canvas that was current at the call. Each press and
        // release pair completes on the event thread before the next key.
        final PageCanvas c = ui();
        for (final int code : codes) {
            onEventThread(() -> {
                c.keyPressed(code);
                c.keyReleased(code);
            });
        }
    }

    /**
     * Chooses the entry with this name in the menu shown (the options popup if open, else the page's menu) with
     * the keys a user presses: 1 for the first entry, Down to it, Select.
     */
    public void open(String name) {
        PageCanvas c = ui();
        // KEY_NUM1 puts the selection on the first entry, so the Down count equals the entry's
        // position. For an absent name, the loop ends after one Down per entry and Select takes
        // wherever that lands.
        key(Canvas.KEY_NUM1);
        if (c.popupOpen) {
            for (int i = 0; i < c.actionMenu.getCount() && !name.equals(c.actionMenu.getSelectedLabel()); i++) {
                key(AppConfig.keyDown);
            }
        } else {
            Record page = AppConfig.pages[c.getPageIndex()];
            // data holds indexes into AppConfig.pages, one per menu entry.
            for (int i = 0; i < page.getLength() && !name.equals(AppConfig.pages[page.data[i]].name); i++) {
                key(AppConfig.keyDown);
            }
        }
        key(AppConfig.keySelect);
    }

    /** Runs the command with this label of the screen shown, as its CommandListener gets it. */
    public void command(final String label) {
        final Displayable d = current();
        try {
            // getCommandListener and getCommands are not public lcdui API, so they are reached by
            // reflection with access forced.
            Method m = Displayable.class.getDeclaredMethod("getCommandListener");
            m.setAccessible(true);
            final CommandListener l = (CommandListener) m.invoke(d);
            for (Object o : commands(d)) {
                final Command cmd = (Command) o;
                if (label.equals(cmd.getLabel())) {
                    // Delivered on the event thread, where the emulator delivers commands.
                    onEventThread(() -> l.commandAction(cmd, d));
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no command " + label + " on " + describe());
    }

    private static Vector<?> commands(Displayable d) throws ReflectiveOperationException {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(d);
    }

    private static String labels(Displayable d) {
        try {
            String s = "";
            for (Object o : commands(d)) {
                s += "[" + ((Command) o).getLabel() + "]";
            }
            return s;
        } catch (ReflectiveOperationException e) {
            // describe() is used in failure messages, so a reflection failure must not hide the
            // original error.
            return "?";
        }
    }

    /** Runs r through Display.callSerially, as MicroEmulator runs key and command events, and waits for it. */
    public void onEventThread(final Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] thrown = new Throwable[1];
        // callSerially runs the code in turn with key events and repaints. A throw is carried back
        // and rethrown here with its cause.
        HexinMidlet.GetMidlet().getDisplay().callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            // A timeout leaves the runnable queued, and any throw it makes later is lost.
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread busy");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (thrown[0] != null) {
            throw new AssertionError("event handler threw " + thrown[0], thrown[0]);
        }
    }
}
