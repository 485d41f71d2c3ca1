/*
 * Draws a dialog box: a title strip, a ScrollableList holding one ScrollText with the message,
 * and, when labels are given, a ButtonBar in a bottom strip. The first paint is preceded by a
 * full-screen fill. The constructor sets all the geometry from screenState and paintView only
 * draws it. Keys go to the list, and reported region changes become partial repaints. In this
 * class screenState.getHeight() gives the horizontal extent and getWidth() the vertical one.
 */
package unnamed;

import app.AppConfig;
import app.OptionRenderer;
import app.Theme;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MessageDialog extends View implements RegionListener {

    private static final int titleHeight = Theme.titleHeight;
    private static final int buttonStripHeight = Theme.buttonStripHeight;
    private static final int buttonHeight = Theme.buttonHeight;

    private String title;
    private ScrollText messageText;
    private ScrollableList box;
    /**
     * Starts true so the first paint covers the screen; setBackdropPending(true) makes the next
     * paint do it again.
     */
    private boolean backdropPending = true;

    private ButtonBar list = null;

    public final boolean isBackdropPending() {
        return backdropPending;
    }

    public final void setBackdropPending(boolean pending) {
        backdropPending = pending;
    }

    public final void paintView(Graphics g) {
        if (backdropPending) {
            // The flag is cleared before drawing, so later paints redraw only the box unless the
            // flag is set again.
            backdropPending = false;
            g.setColor(0);
            OptionRenderer.fillTranslucent(g, 0, 0, AppConfig.screenWidth, AppConfig.screenHeight, 128);
        }

        g.setColor(AppConfig.theme.getBorderColor());
        // ButtonColors fill first, then the inner fill inset by 2 on each side leaves a 2-pixel frame.
        g.fillRect(screenState.getX(), screenState.getY(), screenState.getHeight(), screenState.getWidth());
        g.setColor(AppConfig.theme.getInnerColor());
        g.fillRect(screenState.getX() + 2, screenState.getY() + 2, screenState.getHeight() - 4, screenState.getWidth() - 4);

        OptionRenderer.drawFrame(g, AppConfig.theme, screenState.getX(), screenState.getY(), screenState.getHeight(), titleHeight, 0);

        g.setFont(AppConfig.getFont());
        g.setColor(AppConfig.theme.getInnerColor());
        // The text starts 4 pixels inside the box, and y centres the font in the title strip. For
        // example, titleHeight 30 and text height 20 put it 5 pixels below the top.
        g.drawString(title, screenState.getX() + 2 + 2, screenState.getY() + (titleHeight - AppConfig.getTextHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        box.paint(g, this, AppConfig.theme, box.bounds, true);

        if (list != null) {
            g.setColor(13421772);
            // The strip sits 2 pixels above the box bottom, at the same top the constructor uses
            // for the button row.
            g.fillRect(screenState.getX() + 2, screenState.getY() + screenState.getWidth() - buttonStripHeight - 2, screenState.getHeight() - 4, buttonStripHeight);
            list.paint(g);
        }
    }

    public final void setMessage(String value) {
        messageText.setText(value);
        // The box is invalidated after the text changes because its only child's size depends on
        // that text.
        box.invalidate();
    }

    public final void setTitle(String value) {
        title = value;
    }

    public final boolean handleKey(int keyCode) {
        // Returns whatever the box's key-release handling returns; the buttons get no keys here.
        return box.handleKeyRelease(keyCode);
    }

    public final void onRegionChanged(int x, int y, int width, int height) {
        repaintRegion(x, y, width, height);
    }

    public final ButtonBar getList() {
        return list;
    }

    public MessageDialog(Canvas canvas, PositionedSize screenState, String[] items, String title, String message) {
        super(canvas, screenState);
        messageText = new ScrollText("");
        box = new ScrollableList();
        this.title = title;
        if (items != null && items.length > 0) {
            // button row is centred vertically inside the bottom strip
            int top = screenState.getY() + screenState.getWidth() - buttonStripHeight - 2;
            // Example: buttonStripHeight 40, buttonHeight 24 puts the row 8 pixels below the strip top.
            top += (buttonStripHeight - buttonHeight) / 2;
            int bottom = top + buttonHeight;
            // The buttons span the box width less 18 pixels on each side, with 10 pixels between
            // them.
            list = new ButtonBar(top, screenState.getX() + 18, bottom, screenState.getX() + screenState.getHeight() - 18);
            list.setSpacing(10);
            for (int i = 0; i < items.length; i++) {
                Button button = new Button(items[i], i);
                list.addChild(button);
            }

        }
        // Example: a vertical extent of 200, titleHeight 30 and buttonStripHeight 40 give 130, so
        // the box under the title is 128 high after the 2-pixel bottom frame.
        int messageHeight = screenState.getWidth() - titleHeight;
        if (list != null) messageHeight -= buttonStripHeight;
        box.setBounds(screenState.getX() + 2, screenState.getY() + titleHeight, screenState.getHeight() - 4, messageHeight - 2);
        messageText.setText(message);
        messageText.clearColor(0);
        // The ScrollText constructor hides the component, so it must be made visible here.
        messageText.setVisible(true);
        box.addChild(messageText);
    }
}
