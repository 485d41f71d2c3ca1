/*
 * Shows an on-screen keypad inside a fixed rectangle and edits a string that is mirrored into a
 * TextInput. The constructor picks one of three static label grids by mode and cuts the rectangle
 * into KeyCell rectangles. Painting, hit-testing and the pointer handlers all share that grid and
 * the selectedRow/selectedColumn pair, which is -1 while no key is pressed. A press or drag only
 * marks a key; the release applies it to the buffer, copies the buffer into the text field and
 * fires action 26, or ends the keypad through finishWithAction when AppConfig reports the text as
 * special. Hardware key events are consumed with no effect.
 */
package app;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Cell;
import unnamed.Button;
import unnamed.ActionListener;
import unnamed.TextInput;
import unnamed.VisualComponent;

public final class KeypadScreen extends VisualComponent implements ActionListener {
    /**
     * 2 picks the letter grid and 1 the decimal grid; 1 also turns on the check that limits the
     * dot key.
     */
    private int inputMode;

    /**
     * Row of the key under a press, or -1; it is always set and cleared together with
     * selectedColumn.
     */
    private int selectedRow;

    private int selectedColumn;

    private boolean upperCase;
    private boolean clearOnTimeout;

    private Cell keypadArea;
    /**
     * Text typed so far, seeded from the field's label; applying a key never leaves it longer than
     * maxLength.
     */
    private StringBuffer input;
    private KeyCell[][] keys;
    private TextInput textField;
    private Canvas canvas;
    private int maxLength;
    /**
     * Created on first use when a delayed task is scheduled, and cancelled by finishWithAction.
     */
    private Timer timer;

    /**
     * Each table is a row-major grid of key labels whose rows all match the first row's length,
     * which the constructor and the flat-index arithmetic rely on.
     */
    private static String[][] numericLayout;
    private static String[][] decimalLayout;
    private static String[][] letterLayout;

    static {
        // The bottom-row tables are built here but not stored anywhere.
        boolean[] flags = {true, false, false, true, true};
        String[] labels = {"abc", "\u7cfb\u7edf", "\u5e2e\u52a9", "\u9690\u85cf", "\u786e\u8ba4"};
        // Some numeric keys carry several characters, such as "600", and are appended whole.
        numericLayout = new String[][]{{"600", "1", "2", "3"}, {"601", "4", "5", "6"}, {"000", "7", "8", "9"},
                {"300", "002", "0", "-"}};
        decimalLayout = new String[][]{{"00", "1", "2", "3"}, {"000", "4", "5", "6"}, {"500", "7", "8", "9"},
                {"0000", ".", "0", "-"}};
        letterLayout = new String[][]{{"a", "b", "c", "d", "e", "f", "g"}, {"h", "i", "j", "k", "l", "m", "n"},
                {"o", "p", "q", "r", "s", "t", "-"}, {"u", "v", "w", "x", "y", "z", "*"}};
    }

    /**
     * A keypad over area for field: mode 0 numeric (stock code prefixes), 1 decimal, 2 letters
     * (upper case when upperCase). At most maxLength characters are typed; with clearOnTimeout the
     * keypad hides itself a second after its text was emptied.
     */
    public KeypadScreen(Canvas canvas, TextInput field, int mode, boolean upperCase, int maxLength,
            boolean clearOnTimeout, Cell area) {
        this.canvas = canvas;
        this.textField = field;
        this.inputMode = mode;
        this.upperCase = upperCase;
        this.maxLength = maxLength;
        this.clearOnTimeout = clearOnTimeout;
        this.keypadArea = new Cell(area);
        this.input = new StringBuffer(field.getLabel());
        this.selectedRow = -1;
        this.selectedColumn = -1;
        setBoundsFrom(area);
        // Any mode other than 1 or 2 falls back to the numeric grid.
        String[][] layout = mode == 2 ? letterLayout : (mode == 1 ? decimalLayout : numericLayout);
        int rows = layout.length;
        int columns = layout[0].length;
        keys = new KeyCell[rows][columns];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Edges are computed by integer division so the cells tile the area; for a width
                // of 98 and four columns the left edges fall at 0, 24, 49 and 73.
                int x = area.getX() + area.getWidth() * column / columns;
                int y = area.getY() + area.getHeight() * row / rows;
                // The width is the next edge minus this one rather than width / columns, so with a
                // width of 98 the cells are 24, 25, 24 and 25 wide and no pixels are lost at the
                // right.
                int w = area.getX() + area.getWidth() * (column + 1) / columns - x;
                int h = area.getY() + area.getHeight() * (row + 1) / rows - y;
                keys[row][column] = new KeyCell(layout[row][column], x, y, w, h);
            }
        }
    }

    public final String getInputText() {
        return input.toString();
    }

    public final TextInput getTextField() {
        return textField;
    }

    protected final int[] measureContent(Theme theme, int minWidth, int minHeight) {
        // Reports at least the keypad rectangle's size, growing only if the caller asks for more.
        int width = Math.max(minWidth, keypadArea.getWidth());
        int height = Math.max(minHeight, keypadArea.getHeight());
        return new int[]{width, height};
    }

    public final void notifyRegionChanged(int x, int y, int width, int height) {
    }

    protected final void paintContent(Graphics graphics, Theme theme, int x, int y, boolean focused) {
        javax.microedition.lcdui.Font font = Theme.getFont();
        graphics.setFont(font);
        for (int row = 0; row < keys.length; row++) {
            for (int column = 0; column < keys[row].length; column++) {
                KeyCell key = keys[row][column];
                // Keys hold absolute coordinates, so they are shifted by the keypad origin to
                // paint relative to this component.
                int kx = key.getX() - keypadArea.getX();
                int ky = key.getY() - keypadArea.getY();
                boolean pressed = row == selectedRow && column == selectedColumn;
                graphics.setColor(pressed ? theme.getHighlightColor() : theme.getButtonColor());
                graphics.fillRect(kx, ky, key.getWidth(), key.getHeight());
                graphics.setColor(theme.getBorderColor());
                graphics.drawRect(kx, ky, key.getWidth() - 1, key.getHeight() - 1);
                String label = upperCase ? key.getText().toUpperCase() : key.getText();
                graphics.setColor(theme.getTextColor());
                // The label is centred horizontally and placed so the font's height sits in the
                // middle of the cell.
                graphics.drawString(label, kx + key.getWidth() / 2, ky + (key.getHeight() - font.getHeight()) / 2,
                        Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    public final boolean handleKeyRelease(int key) {
        return true;
    }

    public final boolean handleKeyPress(int key) {
        return true;
    }

    public final boolean handlePointerPress(int x, int y) {
        if (keypadArea.contains(x, y)) {
            // While the input is full a press selects nothing, but the event is still consumed.
            if (input.length() >= maxLength) return true;
            int index;
            // The flat index from findKeyAt is split back into row and column; in the seven-column
            // letter grid, index 15 gives row 2, column 1.
            if ((index = findKeyAt(x, y)) >= 0) {
                selectedRow = index / keys[0].length;
                selectedColumn = index % keys[0].length;
            }
            return true;
        }
        return false;
    }

    public final boolean handlePointerDrag(int x, int y) {
        if (keypadArea.contains(x, y)) {
            // A drag only moves an existing selection, so dragging onto the keypad after a press
            // elsewhere selects nothing.
            if (selectedRow >= 0 && selectedColumn >= 0) {
                int index;
                if ((index = findKeyAt(x, y)) >= 0) {
                    int row = index / keys[0].length;
                    int column = index % keys[0].length;
                    if (row != selectedRow || column != selectedColumn) {
                        selectedRow = row;
                        selectedColumn = column;
                    }
                }
            }
        }
        // The drag is consumed even when it lies outside the keypad.
        return true;
    }

    public final boolean handlePointerRelease(int x, int y) {
        if (keypadArea.contains(x, y)) {
            int index = findKeyAt(x, y);
            // With full input, only the key at flat index 15 is acted on; for example, in a
            // four-column grid that is row 3, column 3.
            if (input.length() >= maxLength && index != 15) return true;
            // When the point hits no key the buffer is left alone, but the field is still
            // refreshed below.
            if (index >= 0) {
                selectedRow = index / keys[0].length;
                selectedColumn = index % keys[0].length;
                String key = upperCase ? keys[selectedRow][selectedColumn].getText().toUpperCase()
                        : keys[selectedRow][selectedColumn].getText();
                // "-" deletes the last character and does nothing on empty input.
                if ("-".equals(key)) {
                    if (input.length() > 0) input.setLength(input.length() - 1);
                } else if ("*".equals(key)) {
                    // '*' leaves the input unchanged
                } else if (".".equals(key)) {
                    boolean validDot = true;
                    // In decimal mode a dot is refused on empty input or when a dot already sits
                    // after the first character, so "1.5" cannot take a second dot.
                    if (inputMode == 1 && (input.length() == 0 || input.toString().indexOf(".") > 0))
                        validDot = false;
                    if (validDot && input.length() < maxLength) {
                        input.append(key);
                        // A multi-character key can overshoot; with maxLength 6 and input "1234",
                        // appending "600" gives seven characters and is cut back to "123460".
                        if (input.length() > maxLength) input.setLength(maxLength);
                    }
                } else {
                    if (input.length() < maxLength) {
                        input.append(key);
                        if (input.length() > maxLength) input.setLength(maxLength);
                    }
                }
                // The selection is cleared so the applied key is painted as released.
                selectedRow = -1;
                selectedColumn = -1;
            }
            // Special text ends the keypad with command 4 instead of updating the field.
            if (AppConfig.isSpecialInput(input.toString()))
                finishWithAction(4);
            else {
                // The field is marked ready to submit only while the text is empty.
                textField.setSubmitReady(input.length() == 0);
                textField.setText(input.toString());
                textField.fireAction(26);
                // With clearOnTimeout set and the input empty, a RepaintTask for this screen runs
                // once after 1000 ms on the screen's Timer.
                if (clearOnTimeout && input.length() == 0) {
                    RepaintTask task = new RepaintTask(this);
                    if (timer == null) timer = new Timer();
                    timer.schedule(task, 1000L);
                }
            }
            return true;
        }
        // A release outside the keypad cancels a pending press and consumes the event; otherwise
        // it is left to others.
        if ((selectedRow >= 0 && selectedColumn >= 0)) {
            selectedRow = -1;
            selectedColumn = -1;
            return true;
        }
        return false;
    }

    public final boolean onAction(VisualComponent component, int command) {
        if (component instanceof Button) {
            // Commands 1 to 3 are consumed with no effect, and 4 and 5 both close the keypad.
            switch (command) {
                case 1:
                    break;
                case 2:
                case 3:
                    break;
                case 4:
                    finishWithAction(4);
                    // Command 4 additionally flags pending grail info on the UI when the midlet
                    // has any.
                    if (HexinMidlet.hasGrailInfo) HexinMidlet.GetUI().grailInfoPending = true;
                    break;
                case 5:
                    finishWithAction(5);
                    break;
                default:
                    return false;
            }
            return true;
        } else if (component instanceof TextInput) {
            switch (command) {
                case 25:
                    // Command 25 empties the buffer and marks the field ready to submit; it is
                    // consumed even if the buffer was already empty.
                    if (input.length() > 0) {
                        input.setLength(0);
                        textField.setSubmitReady(true);
                    }
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    private int findKeyAt(int x, int y) {
        // Scans row by row and returns the first hit as row * columns + column, or -1 when no key
        // contains the point.
        for (int row = 0; row < keys.length; row++)
            for (int column = 0; column < keys[row].length; column++)
                if (keys[row][column].contains(x, y))
                    return row * keys[0].length + column;
        return -1;
    }

    public final void refresh() {
    }

    /**
     * The key is dispatched before the screen is updated; the keypad is done, so its Timer ends.
     */
    void finishWithAction(int command) {
        // Cancelling the Timer discards any delayed task still queued, so it cannot run after the
        // keypad has finished.
        if (timer != null) timer.cancel();
        fireAction(command);
        HexinMidlet.GetUI().updateScreen();
    }

    /**
     * Closes the keypad with command 5, the same result as Button command 5; the second argument
     * is not used.
     */
    static void finishAfterDelay(KeypadScreen screen, int ignored) {
        screen.finishWithAction(5);
    }

    /**
     * Static accessor for the canvas the keypad was created for.
     */
    static Canvas getCanvas(KeypadScreen screen) {
        return screen.canvas;
    }
}
