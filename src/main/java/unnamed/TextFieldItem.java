/*
 * A text input that shows its value in an embedded Button, placed between a title on the left and
 * a hint on the right. A select-key release or a pointer release on the button fires action 16.
 * getLabel reads the button's text, and setText updates both the button and the input. The copy
 * constructor takes flags, title, hint, text and bounds from another input.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFieldItem extends TextInput {

    /** Button that shows the field's text */
    private Button input;

    public TextFieldItem() {
        super();
        this.input = new Button("", 0);
    }

    public TextFieldItem(TextInput source) {
        super();
        if (source != null) {
            // The button shows the source's label; title and hint are copied before setBoundsFrom,
            // which needs them for layout.
            this.input = new Button(source.getLabel(), 0);
            this.setFlags(source.getFlags());
            this.title = source.title;
            this.hint = source.hint;
            // A new buffer, so later edits to either input do not change the other.
            this.text = new StringBuffer(source.text.toString());
            this.setBoundsFrom(source.getBounds());
        } else {
            this.input = new Button("", 0);
        }
    }

    public final void setHint(String hint) {
        super.setHint(hint);
    }

    public final void setText(String text) {
        this.input.setText(text);
        super.setText(text);
    }

    public final String getLabel() {
        return this.input.getText();
    }

    public final void setBoundsFrom(Cell source) {
        super.setBoundsFrom(source);
        int x = this.bounds.getX();
        int y = this.bounds.getY();
        int width = this.bounds.getWidth();
        int height = this.bounds.getHeight();
        String title = this.title;
        String hint = this.hint;
        Font font = app.AppConfig.getFont();
        int titleWidth = 0;
        if (title != null) {
            titleWidth = font.stringWidth(title);
        }

        int hintWidth = 0;
        if (hint != null) {
            hintWidth = font.stringWidth(hint);
        }

        // The button starts after the title and leaves room for the hint plus 4 px. For example,
        // width 200, title 40 and hint 30 give a button at x+40, 126 wide.
        this.input.setBounds(x + titleWidth, y, width - titleWidth - hintWidth - 4, height);
    }

    public final boolean handleKeyPress(int keyCode) {
        if (keyCode == app.AppConfig.keySelect) {
            // The select press is consumed here and not passed to TextInput.
            setSelected(true);
            return true;
        }
        return super.handleKeyPress(keyCode);
    }

    public final boolean handleKeyRelease(int keyCode) {
        if (keyCode == app.AppConfig.keySelect) {
            setSelected(false);
            // Returns whatever firing action 16 returns.
            return this.fireAction(16);
        }
        return super.handleKeyRelease(keyCode);
    }

    public final boolean handlePointerPress(int x, int y) {
        if (this.input.containsPoint(x, y)) {
            return this.input.handlePointerPress(x, y);
        } else {
            return super.handlePointerPress(x, y);
        }
    }

    public final boolean handlePointerRelease(int x, int y) {
        if (this.input.containsPoint(x, y)) {
            // The button's own release result is ignored; the field reports action 16 instead.
            this.input.handlePointerRelease(x, y);
            return this.fireAction(16);
        } else {
            return super.handlePointerRelease(x, y);
        }
    }

    protected final void paintContent(Graphics g, app.Theme theme, int width, int height, boolean focused) {
        // Mirrors the selection so the button below is drawn pressed.
        this.changed = this.isSelected();
        String title = this.title;
        String hint = this.hint;
        Button input = this.input;
        g.setFont(app.AppConfig.getFont());
        Font font = g.getFont();
        int textHeight = font.getHeight();
        int titleWidth = 0;
        if (title != null) {
            titleWidth = g.getFont().stringWidth(title);
            if (titleWidth > 0) {
                g.setColor(app.AppConfig.theme.getLeftLabelColor());
                // Title and hint are vertically centred on the font height.
                g.drawString(title, 0, (height - textHeight) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        int hintWidth = 0;
        if (hint != null) {
            hintWidth = g.getFont().stringWidth(hint);
            if (hintWidth > 0) {
                g.setColor(app.AppConfig.theme.getRightLabelColor());
                g.drawString(hint, width - hintWidth, (height - textHeight) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (input != null) {
            // Placed in this item's local coordinates, 2 px right of the title, replacing the
            // absolute bounds set by setBoundsFrom.
            input.setBounds(titleWidth + 2, 0, width - titleWidth - hintWidth - 4, height);
            input.setSelected(this.changed);
            input.setHighlighted(focused);
            input.paint(g);
        }
    }
}
