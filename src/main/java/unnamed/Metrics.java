package unnamed;

import app.Theme;

/**
 * Touch metrics of the widgets.
 */
public final class Metrics {
  private Metrics() {
  }

  /** Width of the tap zone (and of the drawn arrow) at each end of an OptionSelector. */
  public static int touchMargin() {
    // One font line height, so the zone grows with the font.
    return Theme.getFont().getHeight();
  }
}
