package unnamed;

public interface Positionable {
    /**
     * Places the item in the given region; for CheckBoxItem x and y are offsets from its current
     * position.
     */
    void setRegion(int x, int y, int width, int height);
}
