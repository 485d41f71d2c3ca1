/*
 * A centred modal box with a title line and a six-character code input, which receives all key
 * events. The input's actions drive the dialog. Action 1 repaints and schedules a submit 300 ms
 * later through SubmitTask, replacing any pending one. Action 24 submits at once. Action 10 closes
 * the overlay. Action 27 cancels a pending submit. Painting swaps the global theme for the
 * dialog's own while it draws.
 */
package unnamed;

import app.HexinMidlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class InputCodeDialog extends VisualComponent implements ActionListener {

    private TextInput input;
    private int padX;
    private int padY;
    private int gap;
    private Timer timer;
    /**
     * Together these hold at most one pending delayed submit; cancelTimer clears both.
     */
    private TimerTask timerTask;

    public InputCodeDialog() {
        // The theme read on the right is the inherited one, wrapped into the dialog's theme before
        // the field is replaced.
        theme = new InputDialogTheme(this, theme.getFormat());
        this.padX = app.AppConfig.dialogPadX;
        this.padY = app.AppConfig.dialogPadY;
        this.gap = app.AppConfig.itemGap;
        this.input = new TextInput();
        String title = "\u8f93\u5165\u4ee3\u7801\u6216\u7b80\u62fc";
        int titleH = app.AppConfig.getLineHeight();
        String inputPlaceholder = "ABC(#)";
        int inputPlaceholderW = app.AppConfig.getFont().stringWidth(inputPlaceholder);
        int inputH = app.AppConfig.getLineHeight() + 2;
        // Room for six characters of the configured width plus 4 px and the placeholder width. For
        // example, fontWidth 8 and a placeholder 40 px wide give 92.
        int inputW = app.AppConfig.fontWidth * 6 + 4 + inputPlaceholderW;
        // The title width is estimated as one line height per character and compared with the
        // input width; padding is then added on both sides.
        int width = Math.max(titleH * title.length(), inputW) + (padX << 1);
        // Title row, input row, a gap above and below the input, and padding at top and bottom.
        int height = titleH + inputH + (gap << 1) + (padY << 1);
        int x = (app.AppConfig.screenWidth - width) / 2;
        int y = (app.AppConfig.screenHeight - height) / 2;
        bounds.setBounds(x, y, width, height);
        Cell inputBounds = new Cell();
        inputBounds.setX(x + (width - inputW) / 2);
        // The input sits below the title row, separated by padY plus gap.
        inputBounds.setY(y + titleH + padY + gap);
        inputBounds.setWidth(inputW);
        inputBounds.setHeight(inputH);
        input.setBoundsFrom(inputBounds);
        input.setMode(1);
        input.setInputLocked(true);
        input.markDirty(true);
        input.setSubmitReady(true);
        // Caps the code at six characters, matching the width reserved for it.
        input.setMaxLength(6);
        input.setFlags(134218758);
        input.setActionListener(this);
    }

    public final void paint(Graphics g) {
        // Code that reads AppConfig.theme during this paint gets the dialog theme; the saved theme
        // is put back at the end.
        app.Theme savedTheme = app.AppConfig.theme;
        app.AppConfig.theme = theme;
        g.setFont(app.AppConfig.getFont());
        g.setColor(theme.getBorderColor());
        // The whole box is filled with the border colour, then the inside is filled 2 px in,
        // leaving a 2 px frame.
        g.fillRect(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
        g.setColor(app.AppConfig.theme.getInnerColor());
        g.fillRect(bounds.getX() + 2, bounds.getY() + 2, bounds.getWidth() - 4, bounds.getHeight() - 4);
        g.setColor(theme.getTextColor());
        String title = "\u8f93\u5165\u4ee3\u7801\u6216\u7b80\u62fc";
        g.drawString(title, bounds.getX() + bounds.getWidth() / 2, bounds.getY() + padY, Graphics.HCENTER | Graphics.TOP);
        // The input is always drawn as focused.
        input.paint(g, null, theme, input.getBounds(), true);
        app.AppConfig.theme = savedTheme;
    }

    public final String getText() {
        return input.getLabel();
    }

    public final boolean handleKeyRelease(int keyCode) {
        return input.handleKeyRelease(keyCode);
    }

    public final boolean handleKeyPress(int keyCode) {
        return input.handleKeyPress(keyCode);
    }

    protected final void paintContent(Graphics g, app.Theme theme, int width, int height, boolean focused) {
        paint(g);
    }

    protected final int[] measureContent(app.Theme theme, int maxWidth, int maxHeight) {
        int[] size = new int[2];
        String title = "\u8f93\u5165\u4ee3\u7801\u6216\u7b80\u62fc";
        int titleH = app.AppConfig.getLineHeight();
        String inputPlaceholder = "ABC(#)";
        int inputPlaceholderW = app.AppConfig.getFont().stringWidth(inputPlaceholder);
        int inputH = app.AppConfig.getLineHeight() + 2;
        int inputW = app.AppConfig.fontWidth * 6 + 4 + inputPlaceholderW;
        int dialogWidth = Math.max(titleH * title.length(), inputW) + (padX << 1);
        int dialogHeight = titleH + inputH + gap + (padY << 1);
        // Never reports less than the offered size.
        size[0] = Math.max(dialogWidth, maxWidth);
        size[1] = Math.max(dialogHeight, maxHeight);
        return size;
    }

    public final boolean onAction(VisualComponent source, int actionId) {
        boolean handled = false;
        if (source instanceof TextInput) {
            switch (actionId) {
                case 1:
                    if (actionId == 1) {
                        // Forces the input's latest change onto the screen before the delayed
                        // submit starts.
                        HexinMidlet.GetUI().repaint();
                        HexinMidlet.GetUI().serviceRepaints();
                        // Cancelling first means fast typing sends only once, 300 ms after the
                        // last action 1.
                        cancelTimer();
                        if (timer == null) {
                            timer = new Timer();
                        }
                        timerTask = new SubmitTask(this);
                        timer.schedule(timerTask, 300L);
                    }
                    handled = true;
                    break;
                case 10:
                    HexinMidlet.GetUI().closeOverlay();
                    // Clears the bit with value 2 in the UI status.
                    HexinMidlet.GetUI().status &= ~2;
                    HexinMidlet.GetUI().restoreView();
                    handled = true;
                    break;
                case 24:
                    HexinMidlet.GetUI().closeOverlay();
                    HexinMidlet.GetUI().restoreView();
                    // The label is read before clear empties it.
                    HexinMidlet.GetUI().sendKeyRequest(input.getLabel());
                    input.clear();
                    handled = true;
                    break;
                case 27:
                    // Cancels any pending submit but leaves handled false.
                    cancelTimer();
                    break;
            }
        }
        return handled;
    }

    public final void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // The timer's thread goes with its task; the next delayed send makes a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // Sends the entered code and clears the input; run from the delayed task.
    public static void submit(InputCodeDialog dialog) {
        HexinMidlet.GetUI().closeOverlay();
        HexinMidlet.GetUI().restoreView();
        HexinMidlet.GetUI().sendKeyRequest(dialog.input.getLabel());
        dialog.input.clear();
    }
}
