/*
 * Shows one message on a form that is built lazily and then kept, with two commands that hand
 * control to subclass callbacks: the screen command calls showMain and the back command calls
 * returnToMain. The constructor builds the form and sets its title and text. show() makes that
 * same form the current screen, and commandAction acts only on events coming from it.
 */
package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * A message form with two commands: "主页" runs showMain, "返回" runs returnToMain. The callbacks choose
 * the screen that follows.
 */
abstract class MessageBox implements CommandListener {
    private Form form;
    private StringItem messageItem;
    private Command mainCommand;
    private Command backCommand;

    MessageBox(String title, String message) {
        buildForm().setTitle(title);
        messageItem.setText(message);
    }

    public final void show() {
        // buildForm returns the form already made by the constructor, so the title and message set
        // there stay in place.
        HexinMidlet.GetMidlet().getDisplay().setCurrent(buildForm());
    }

    public void commandAction(Command cmd, Displayable screen) {
        if (screen == form) {
            if (cmd == mainCommand) {
                showMain();
            } else if (cmd == backCommand) {
                returnToMain();
            }
        }
    }

    private Form buildForm() {
        // The form, item and commands are created only on the first call. Later calls return the
        // same objects, which commandAction compares by identity.
        if (form == null) {
            messageItem = new StringItem(null, null);
            form = new Form("", new Item[]{messageItem});
            mainCommand = new Command("主页", Command.SCREEN, 0);
            form.addCommand(mainCommand);
            backCommand = new Command("返回", Command.BACK, 0);
            form.addCommand(backCommand);
            form.setCommandListener(this);
        }
        return form;
    }

    public abstract void showMain();

    public abstract void returnToMain();
}
