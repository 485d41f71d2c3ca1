/*
 * Shows a form with a caption and the commands 确定 and 取消. Both commands return to the screen given
 * to the constructor; 确定 then also calls the subclass's enterFullScreen. The form is built once
 * and reused, so show only makes it current again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Base for a yes/no prompt: both commands go back to the screen it came from; OK then runs
 * enterFullScreen.
 */
public abstract class PromptScreen implements CommandListener {

    private Display display;
    private Form form;
    private StringItem captionItem;
    private Command okCommand;
    private Command cancelCommand;
    private Displayable backScreen;

    public PromptScreen(Display display, Displayable back, String caption) {
        this.display = display;
        this.backScreen = back;
        // The form is built here so that captionItem exists before its text is set; the buildForm
        // call in show then returns this same form.
        buildForm();
        captionItem.setText(caption);
    }

    public void show() {
        display.setCurrent(buildForm());
    }

    public void commandAction(Command cmd, Displayable screen) {
        if (screen == form) {
            // Commands are matched by identity against the ones built in buildForm, and only when
            // they come from this form.
            if (cmd == cancelCommand) {
                display.setCurrent(backScreen);
            } else if (cmd == okCommand) {
                // the screen is restored first, so the change reaches it while it is current
                display.setCurrent(backScreen);
                enterFullScreen();
            }
        }
    }

    private Form buildForm() {
        if (form == null) {
            captionItem = new StringItem(null, null);
            form = new Form("系统提示", new Item[]{captionItem});
            okCommand = new Command("确定", Command.OK, 0);
            form.addCommand(okCommand);
            cancelCommand = new Command("取消", Command.CANCEL, 0);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);
        }
        return form;
    }

    public abstract void enterFullScreen();
}
