/*
 * Builds a form once, holding one text item and accept and decline commands, and listens to its
 * commands itself. The constructor builds it straight away, so getForm returns that same form each
 * time. commandAction ignores events from other screens, and subclasses decide what accept and
 * decline do.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Base for the disclaimer form shown at start-up: accept goes on to the next screen and runs onAccept,
 * decline runs onDecline.
 */
public abstract class DisclaimerTask implements CommandListener {

    private Display display;
    private Form form;
    private StringItem textItem;
    private Command acceptCommand;
    private Command declineCommand;
    private Displayable nextScreen;

    public DisclaimerTask(Display display, Displayable next, String title, String text) {
        this.display = display;
        this.nextScreen = next;
        // buildForm has to run before textItem is used, because it creates textItem.
        buildForm().setTitle(title);
        textItem.setText(text);
    }

    public void show(Alert alert, Displayable displayable) {
        if (alert != null) {
            // With an alert, Display shows the alert first and then the given displayable.
            display.setCurrent(alert, displayable);
        } else {
            display.setCurrent(displayable);
        }
    }

    /**
     * The screen to show now: the disclaimer form itself.
     */
    public Displayable getForm() {
        return buildForm();
    }

    public void commandAction(Command cmd, Displayable screen) {
        // Commands arriving from any other displayable are ignored.
        if (screen == form) {
            if (cmd == acceptCommand) {
                // the next screen is shown before onAccept runs, as in ConfirmDialog
                show(null, nextScreen);
                onAccept();
            } else if (cmd == declineCommand) {
                // Nothing here changes the screen on decline; onDecline decides what follows.
                onDecline();
            }
        }
    }

    private Form buildForm() {
        // The null check means the form and its commands are created only once.
        if (form == null) {
            textItem = new StringItem(null, null);
            form = new Form("", new Item[]{textItem});
            acceptCommand = new Command("同意", Command.OK, 0);
            form.addCommand(acceptCommand);
            declineCommand = new Command("不同意", Command.EXIT, 0);
            form.addCommand(declineCommand);
            form.setCommandListener(this);
        }
        return form;
    }

    protected abstract void onAccept();

    protected abstract void onDecline();
}
