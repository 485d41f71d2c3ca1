/*
 * A two-button confirmation screen built on an LCDUI Form that holds one message item. show makes
 * the form current. Cancel returns to the back screen; OK returns and then calls the subclass's
 * onConfirm. The form and its commands are built once, lazily, and reused by every show.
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

public abstract class ConfirmDialog implements CommandListener {

    private Display display;
    private Form form;
    private StringItem messageItem;
    private Command okCommand;
    private Command cancelCommand;
    private Displayable parentScreen;

    public ConfirmDialog(Display display, Displayable backScreen, String title, String message) {
        this.display = display;
        this.parentScreen = backScreen;
        // Builds the form now so the title can be set; show later reuses the same instance.
        buildForm().setTitle(title);
        getMessageItem().setText(message);
    }

    public final void show() {
        switchTo(null, buildForm());
    }

    private void switchTo(Alert alert, Displayable displayable) {
        display.setCurrent(displayable);
    }

    public void commandAction(Command cmd, Displayable screen) {
        // Commands from any other displayable are ignored.
        if (screen == form) {
            if (cmd == cancelCommand) {
                goBack();
            } else if (cmd == okCommand) {
                // The back screen is requested before onConfirm runs, so onConfirm can still
                // switch to another screen afterwards.
                goBack();
                onConfirm();
            }
        }
    }

    private Form buildForm() {
        if (form == null) {
            // The null check keeps the commands and listener from being added more than once.
            form = new Form("", new Item[]{getMessageItem()});
            if (okCommand == null) okCommand = new Command("确定", Command.OK, 0);
            form.addCommand(okCommand);
            if (cancelCommand == null) cancelCommand = new Command("取消", Command.CANCEL, 0);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);
        }
        return form;
    }

    private StringItem getMessageItem() {
        if (messageItem == null) {
            // Created empty; the constructor fills in the message.
            messageItem = new StringItem(null, null);
        }
        return messageItem;
    }

    private void goBack() {
        switchTo(null, parentScreen);
    }

    public abstract void onConfirm();
}
