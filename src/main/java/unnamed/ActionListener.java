package unnamed;

/**
 * Receives the action ids a widget fires through VisualComponent.fireAction (1 input complete,
 * 2 text changed, 3 option changed, 14 caption/button pressed, 23 toggled, ...).
 */
public interface ActionListener {
  /**
   * @return true when the action was consumed
   */
  boolean onAction(VisualComponent source, int action);
}
