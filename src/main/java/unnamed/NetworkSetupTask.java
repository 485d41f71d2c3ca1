/*
 * Shows an LCDUI form for choosing among three network access modes, with a hint line that changes
 * with the choice. show builds the form once, selects the row of the stored net type, refreshes
 * the hint and makes the form current through dismiss. OK stores the chosen type, sets
 * AppConfig.networkReady, saves the settings and then calls the subclass's applySettings. Back
 * calls onCancel. Commands from any other screen, and state changes of any other item, are
 * ignored.
 */
package unnamed;

import app.AppConfig;
import app.HexinMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 * Base for the network setup form: the user picks the access mode; OK stores it and runs applySettings,
 * Back runs onCancel (by default: back to the next screen).
 */
public abstract class NetworkSetupTask implements CommandListener, ItemStateListener {

    /**
     * Net types offered, as AppConfig.setNetType understands them: 0 socket, 2 HTTP direct,
     * 3 HTTP through the carrier WAP proxy.
     */
    private static final int[] NET_TYPES = {0, 2, 3};
    /**
     * NET_NAMES[i] labels NET_TYPES[i]. The choice index is used directly as an index into
     * NET_TYPES, so both arrays must keep the same length and order.
     */
    private static final String[] NET_NAMES = {"Socket直连", "HTTP直连", "WAP代理"};

    private Display display;
    private Form form;
    private ChoiceGroup typeChoice;
    private StringItem hintItem;
    private Command okCommand;
    private Command backCommand;
    private Displayable nextScreen;

    public NetworkSetupTask(Display display, Displayable next) {
        this.display = display;
        this.nextScreen = next;
    }

    public void show() {
        Form f = buildForm();
        int type = AppConfig.getNetType();
        // A stored type that matches no entry, such as 1, selects no row here, so the choice keeps
        // whatever it already had selected.
        for (int i = 0; i < NET_TYPES.length; i++) {
            if (NET_TYPES[i] == type) {
                typeChoice.setSelectedIndex(i, true);
            }
        }
        // The hint is refreshed after the selection is set, so it matches the preselected row.
        updateHint();
        dismiss(null, f);
    }

    public void dismiss(Alert alert, Displayable displayable) {
        if (alert != null) {
            display.setCurrent(alert, displayable);
        } else {
            display.setCurrent(displayable);
        }
    }

    public void commandAction(Command cmd, Displayable screen) {
        if (screen == form) {
            if (cmd == okCommand) {
                // An exclusive group of three elements always has an index from 0 to 2 selected,
                // so this lookup stays in range.
                AppConfig.setNetType(NET_TYPES[typeChoice.getSelectedIndex()]);
                AppConfig.networkReady = true;
                AppConfig.saveSettings();
                applySettings();
            } else if (cmd == backCommand) {
                onCancel();
            }
        }
    }

    public void itemStateChanged(Item item) {
        if (item == typeChoice) {
            updateHint();
        }
    }

    private void updateHint() {
        // Only type 3, the WAP proxy, gets the WAP notice; the two direct modes share the general
        // one.
        if (NET_TYPES[typeChoice.getSelectedIndex()] == 3) {
            hintItem.setText(HexinMidlet.NoticeWap);
        } else {
            hintItem.setText(HexinMidlet.Notice);
        }
    }

    private Form buildForm() {
        // The form and its commands are created only once, so later calls to show reuse them
        // without adding the commands a second time.
        if (form == null) {
            typeChoice = new ChoiceGroup("接入方式", Choice.EXCLUSIVE, NET_NAMES, null);
            hintItem = new StringItem(null, null);
            form = new Form("网络设置", new Item[]{typeChoice, hintItem});
            okCommand = new Command("确定", Command.OK, 0);
            form.addCommand(okCommand);
            backCommand = new Command("返回", Command.BACK, 0);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            form.setItemStateListener(this);
        }
        return form;
    }

    protected Displayable getNext() {
        return nextScreen;
    }

    /**
     * Back pressed: return to the next screen without storing anything.
     */
    protected void onCancel() {
        // AppConfig is left untouched, so the stored net type stays whatever it was before the
        // form was opened.
        dismiss(null, nextScreen);
    }

    public abstract void applySettings();
}
