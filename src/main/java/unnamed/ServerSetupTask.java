package unnamed;

import app.ConnectionMonitor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

/**
 * Base for the server list form. "测速" lets ConnectionMonitor probe every server; the monitor reports
 * each row's progress and result here. OK runs confirmConnect with the highlighted row, Back runs onCancel
 * (by default: back to the next screen). With autoTest the speed test starts as soon as the form is shown.
 */
public abstract class ServerSetupTask implements CommandListener, Runnable {

    private Display display;
    private Form form;
    private ChoiceGroup serverChoice;
    private Gauge progress;
    private Command okCommand;
    private Command testCommand;
    private Command stopCommand;
    private Command backCommand;
    private Displayable nextScreen;
    private boolean autoTest;
    /**
     * Sized to the list on each show; empty before the first show, so startTest does nothing then.
     */
    private String[] names = new String[0];
    private boolean[] extraDelay = new boolean[0];
    private boolean firstProbe = false;
    /**
     * The selection when the form was shown, restored by onCancel.
     */
    private int inUse = -1;
    /**
     * volatile: run starts the monitor on a separate thread, while commands and callbacks check
     * this flag.
     */
    private volatile boolean testing = false;

    public ServerSetupTask(Display display, Displayable next, boolean autoTest) {
        this.display = display;
        this.nextScreen = next;
        this.autoTest = autoTest;
    }

    public void show() {
        Form f = buildForm();
        ServerList list = ServerList.getInstance();
        int count = list.getCount();
        names = new String[count];
        extraDelay = new boolean[count];
        // Rows are rebuilt on each show; an out-of-range selection leaves the group's own choice.
        serverChoice.deleteAll();
        for (int i = 0; i < count; i++) {
            names[i] = list.getServer(i).getName();
            serverChoice.append(names[i], null);
        }
        int selected = list.getSelectedIndex();
        inUse = selected;
        if (selected >= 0 && selected < count) {
            serverChoice.setSelectedIndex(selected, true);
        }
        progress.setValue(0);
        display.setCurrent(f);
        if (autoTest) {
            startTest();
        }
    }

    /**
     * Stops a running speed test, then shows the given screen.
     */
    public void dismiss(Alert alert, Displayable displayable) {
        stopTest();
        if (alert != null) {
            display.setCurrent(alert, displayable);
        } else {
            display.setCurrent(displayable);
        }
    }

    public int getSelectedIndex() {
        return serverChoice.getSelectedIndex();
    }

    /**
     * Commands from any screen other than this form are ignored.
     */
    public void commandAction(Command cmd, Displayable screen) {
        if (screen == form) {
            if (cmd == okCommand) {
                // With no row chosen OK does nothing; the test is stopped before confirmConnect
                // runs.
                if (getSelectedIndex() >= 0) {
                    stopTest();
                    confirmConnect();
                }
            } else if (cmd == testCommand) {
                startTest();
            } else if (cmd == stopCommand) {
                stopTest();
            } else if (cmd == backCommand) {
                stopTest();
                onCancel();
            }
        }
    }

    private void startTest() {
        // A second start while one runs, or with no servers, is ignored.
        if (testing || names.length == 0) {
            return;
        }
        testing = true;
        firstProbe = true;
        for (int i = 0; i < names.length; i++) {
            // Earlier results are cleared from the row texts.
            serverChoice.set(i, names[i], null);
            extraDelay[i] = false;
        }
        progress.setValue(0);
        form.removeCommand(testCommand);
        form.addCommand(stopCommand);
        // The listener is set before the thread starts, so the first report comes here.
        ConnectionMonitor.getInstance().setListener(this);
        // start() waits and opens the first probe on the calling thread: keep it off the UI thread
        new Thread(this).start();
    }

    public void run() {
        ConnectionMonitor.getInstance().start();
    }

    private void stopTest() {
        // Only a running test is stopped, so dismiss and Back may call this freely.
        if (testing) {
            ConnectionMonitor.getInstance().stop();
            testEnded();
        }
    }

    private void testEnded() {
        // Swaps Stop back for 测速; removing or adding a command already gone or present has no
        // effect.
        testing = false;
        form.removeCommand(stopCommand);
        form.addCommand(testCommand);
    }

    /**
     * Row i is being probed.
     */
    public void markConnecting(int i) {
        if (i >= 0 && i < names.length) {
            // the first probe of a run also pays for bringing the data link up
            extraDelay[i] = firstProbe;
            // Only the first markConnecting of a run gets the flag.
            firstProbe = false;
            serverChoice.set(i, names[i] + "(连接中...)", null);
        }
        progress.setValue(0);
    }

    /**
     * Progress of the current probe, once a second.
     */
    public void advance(int step) {
        // Capped at the gauge maximum of 15; e.g. 14 plus 3 shows 15.
        progress.setValue(Math.min(progress.getValue() + step, progress.getMaxValue()));
    }

    /**
     * Result of row i: elapsed time or failure text.
     */
    public void setStatusText(String text, int i) {
        if (i >= 0 && i < names.length) {
            serverChoice.set(i, names[i] + text, null);
        }
    }

    /**
     * Row i is finished (may be reported twice for the last row).
     */
    public void markDone(int i) {
        // Filling the gauge twice is harmless, so a repeated report for the last row does no harm.
        progress.setValue(progress.getMaxValue());
    }

    public boolean hasExtraDelay(int i) {
        // False for rows outside the arrays, including any call before show.
        return i >= 0 && i < extraDelay.length && extraDelay[i];
    }

    /**
     * The monitor has probed every server.
     */
    public void onStopped() {
        // Skipped when stopTest already ended the run.
        if (testing) {
            testEnded();
        }
    }

    private Form buildForm() {
        if (form == null) {
            serverChoice = new ChoiceGroup("服务器", Choice.EXCLUSIVE);
            progress = new Gauge(null, false, 15, 0);
            form = new Form("选择服务器", new Item[]{serverChoice, progress});
            okCommand = new Command("连接", Command.OK, 0);
            form.addCommand(okCommand);
            testCommand = new Command("测速", Command.SCREEN, 1);
            form.addCommand(testCommand);
            // Not added here; startTest swaps it in for 测速.
            stopCommand = new Command("停止", Command.STOP, 1);
            backCommand = new Command("返回", Command.BACK, 0);
            form.addCommand(backCommand);
            form.setCommandListener(this);
        }
        return form;
    }

    protected Displayable getNext() {
        return nextScreen;
    }

    /**
     * Back pressed: return to the next screen without storing anything; the server in use, which the speed test
     * moved the selection from, is selected again.
     */
    protected void onCancel() {
        ServerList.getInstance().select(inUse);
        dismiss(null, nextScreen);
    }

    public abstract void confirmConnect();
}
