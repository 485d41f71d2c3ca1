package unnamed;

/**
 * Implemented by parents; x and y are relative to the child's origin.
 */
public interface RegionListener {
    /**
     * A child asks its parent to repaint the given region, in the child's coordinates; the parent
     * shifts it by its own origin and passes it up.
     */
    void onRegionChanged(int x, int y, int width, int height);
}
