package unnamed;

/**
 * A numeric TextInput that takes at most the given number of digits after the decimal point.
 */
public final class NumericTextInput extends TextInput {
  private int decimalPlaces;

  public NumericTextInput() {
    super();
    decimalPlaces = 0;
  }

  public final void setDecimalPlaces(int places) {
    decimalPlaces = places;
    if (places > 0)
      enableDecimal(true);
  }

  /**
   * Key codes 48 to 57 are the digits. Example: with 2 places, "1.25" refuses another digit, since
   * 4 - 1 - 1 = 2.
   */
  public boolean handleKeyRelease(int key) {
    if (key >= 48 && key <= 57) {
      // A digit beyond the allowed decimals is refused.
      int dot = text.toString().indexOf('.');
      if (dot >= 0 && text.length() - dot - 1 >= decimalPlaces)
        return false;
    }
    return super.handleKeyRelease(key);
  }
}
