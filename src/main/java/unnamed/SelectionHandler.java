package unnamed;

/**
 * Callback interface for doing selection validation or performing
 * an action for a selection.
 *
 */
public interface SelectionHandler {

  /**
   * Returns true if the given screen can be closed, displaying the
   * next screen. In most cases, this will always return true, but
   * if the screen has invalid input fields, etc, this can return false.
   * @param screen to be 'closed' and get a result back from the next
   * screen that opens
   * @return true if clear or done, false if invalid or not allowed
   */
  public boolean canSelect(PopupScreen screen);

  /**
   * If the user presses select or clicks on a {@link PopupScreen#select}
   * button, this method will be called, meaning the pop-up(screen) can
   * perform its action, and close or goto another screen.
   */
  public void select(PopupScreen screen);

} //end of SelectionHandler
