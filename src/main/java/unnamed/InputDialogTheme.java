package unnamed;

import app.Theme;

/**
 * A Theme built from the given data, with a fixed border colour.
 */
final class InputDialogTheme extends Theme {
  InputDialogTheme(final InputCodeDialog screen, final byte[] data) {
    super(data);
  }

  public final int getBorderColor() {
    // The input dialog's frame colour, a light blue.
    return 4901617;
  }
}
