package unnamed;

/**
 * Listener interface called to update the state of boolean controls
 * such as checkboxes or toggle switches.
 */
public interface BooleanListener {

  /**
   * Notification that the check state of this checkbox has changed.
   * @param item that was toggled (or selected)
   * @param set true if item is set or turned on
   */
  public void onToggle(Object item, boolean set);

} //end of BooleanListener interface
