/*
 * A press-then-release button: a select-key press or a pointer press marks it selected, and the
 * matching release fires its action and clears the mark. A release with no prior press does
 * nothing. Drawing goes through the shared option renderer, either at the button's absolute bounds
 * or at the origin of a container-supplied area. The size it reports is its text width plus
 * padding, at the theme's row height. A positive action id is fired as given; any other id falls
 * back to action 14.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Button extends VisualComponent {
    private String text;
    private boolean enabled = true;
    /**
     * Default -1. Like 0, it fails the positive check in fireAction, so such a button reports
     * action 14.
     */
    private int actionId = -1;
    private ButtonColors colors = null;
    private boolean visible = true;
    /**
     * Added on both sides of the text in measure.
     */
    private int padding = 1;

    public Button(int x, int y, int width, int height) {
        getBounds().setBounds(x, y, width, height);
        // The colours are taken from the theme at construction; changing the theme later leaves them
        // unchanged.
        colors = ButtonColors.forTheme(theme);
        setVisible(true);
    }

    /**
     * Copies the cell's position and size through the main constructor, so the theme colours are
     * set here too.
     */
    public Button(Cell bounds, int actionId) {
        this(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
        this.actionId = actionId;
    }

    /**
     * Starts with zero-size bounds at the origin; the owner must set real bounds, as CancelBar
     * does with setBounds.
     */
    public Button(String text, int actionId) {
        this(0, 0, 0, 0);
        this.text = text;
        this.actionId = actionId;
    }

    public final int getActionId() {
        return actionId;
    }

    public final void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public final ButtonColors getColors() {
        return colors;
    }

    public final boolean isButtonVisible() {
        return visible;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setButtonEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void paint(Graphics g) {
        // Uses the absolute bounds. paintContent instead draws at 0,0 in the size its container
        // passes.
        app.OptionRenderer.drawButton(g, theme, this, bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }

    /**
     * The height always comes from the theme's row height. The width is the text width plus
     * padding on both sides, or the given width when there is no text. For example, text 40 px
     * wide with padding 1 gives 42.
     */
    public final int[] measure(int width) {
        int[] size = {width, theme.getRowHeight()};

        if (text != null) {
            size[0] = app.Theme.getFont().stringWidth(text) + 2 * padding;
        }

        return size;
    }

    /**
     * A press only marks the button selected; the action waits for the release in
     * handleKeyRelease.
     */
    public final boolean handleKeyPress(int key) {
        if (!enabled || key != app.AppConfig.keySelect) {
            return false;
        } else {
            setSelected(true);
            repaint();
            return true;
        }
    }

    public final boolean handleKeyRelease(int key) {
        // Any key releases a pressed button, not only select. An unpressed or disabled button
        // returns false.
        if (!enabled || !isSelected()) {
            return false;
        } else {
            this.fireAction();
            setSelected(false);
            repaint();
            return true;
        }
    }

    /**
     * Accepts any point; hit testing is left to the caller, as CancelBar does with containsPoint.
     */
    public final boolean handlePointerPress(int x, int y) {
        if (enabled) {
            setSelected(true);
            repaint();
            return true;
        } else {
            return false;
        }
    }

    public final boolean handlePointerRelease(int x, int y) {
        if (enabled && isSelected()) {
            setSelected(false);
            this.fireAction();
            repaint();
            return true;
        } else {
            return false;
        }
    }

    public void fireAction() {
        if (actionId > 0) {
            fireAction(actionId);
        } else {
            fireAction(14);
        }

    }

    protected final int[] measureContent(app.Theme theme, int maxWidth, int maxHeight) {
        return this.measure(maxWidth);
    }

    protected void paintContent(Graphics g, app.Theme theme, int width, int height, boolean focused) {
        // Focus comes from the container and sets the highlight before drawing.
        setHighlighted(focused);
        app.OptionRenderer.drawButton(g, theme, this, 0, 0, width, height);
    }
}
