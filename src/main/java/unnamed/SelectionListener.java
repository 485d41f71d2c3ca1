package unnamed;

/**
 * Told the values of the rows checked in a RecommendPanel, as "v;v;...".
 */
public interface SelectionListener {
  /**
   * The selection holds one value per checked row, joined by ';'.
   */
  void onSelected(String selection);
}
