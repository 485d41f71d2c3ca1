package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The native full-screen editor for TextInput fields in mode 4. OK writes the text back to the
 * owner (setContent, which fires action 2) and returns to the canvas; Cancel only returns.
 */
public final class InputBox extends TextBox implements CommandListener {
  private final Display display;

  private final Canvas back;

  private final Command okCommand;

  private final Command cancelCommand;

  private TextInput owner;

  private String text;

  private int maxLength;

  private int position;

  /**
   * The initial text is kept so show() can set it again.
   */
  public InputBox(Display display, Canvas back, String title, String text, int maxSize, int constraints) {
    super(title, text, maxSize, constraints);
    this.display = display;
    this.back = back;
    this.text = text;
    this.maxLength = maxSize;
    okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
    cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 2);
    addCommand(okCommand);
    addCommand(cancelCommand);
    setCommandListener(this);
  }

  public final void setText(String text) {
    this.text = text;
  }

  public final void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  /** The caret position; MIDP cannot place the caret of a TextBox, the text opens as it is. */
  public final void setPosition(int position) {
    this.position = position;
  }

  public final void setOwner(TextInput owner) {
    this.owner = owner;
  }

  public final void show() {
    // The limit is applied before the text, which may be longer than the previous limit.
    if (maxLength > 0)
      setMaxSize(maxLength);
    String value = text == null ? "" : text;
    // The text is cut to the limit actually in force, which can be below the one asked for;
    // setString would throw on a longer text.
    if (value.length() > getMaxSize())
      value = value.substring(0, getMaxSize());
    setString(value);
    display.setCurrent(this);
  }

  /**
   * Any command but OK, or OK with no owner, only returns to the canvas.
   */
  public final void commandAction(Command c, Displayable d) {
    if (c == okCommand && owner != null)
      owner.setContent(getString());
    display.setCurrent(back);
    // Repaints so the canvas shows the field's new content.
    back.repaint();
  }
}
