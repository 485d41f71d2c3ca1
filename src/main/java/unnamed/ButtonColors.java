package unnamed;

import app.Theme;

/**
 * Frame and face colours of a push button, taken from a theme when the button is made.
 */
public final class ButtonColors {
  public final int faceColor;

  public final int pressedColor;

  public final int frameColor;

  public final int focusColor;

  public final int textColor;

  public final int disabledTextColor;

  private ButtonColors(Theme theme) {
    faceColor = theme.getButtonColor();
    // Pressed and focus share the highlight colour. Values are copied, so later theme changes do
    // not reach buttons already made.
    pressedColor = theme.getHighlightColor();
    frameColor = theme.getBorderColor();
    focusColor = theme.getHighlightColor();
    textColor = theme.getTextColor();
    disabledTextColor = theme.getRightLabelColor();
  }

  public static ButtonColors forTheme(Theme theme) {
    return new ButtonColors(theme);
  }
}
