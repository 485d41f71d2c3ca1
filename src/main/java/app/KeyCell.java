package app;

import unnamed.Cell;

/**
 * One key of the on-screen keypad: its label and its rectangle.
 */
public final class KeyCell extends Cell {
    private final String text;

    /**
     * The rectangle goes to Cell; only the label is held here.
     */
    public KeyCell(String text, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
