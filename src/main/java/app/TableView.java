package app;

import javax.microedition.lcdui.Graphics;

public interface TableView {

    /**
     * Paints the table into the given bounds.
     */
    void paint(int[] bounds, Graphics g);

    /**
     * The argument types match RecordTable's stringCells and cellFlags.
     */
    void setData(String[][] text, int[][] colorTags);

    void setSelected(int index);

    int getSelected();

    int getCount();

    void setOffset(int offset);
}
