package unnamed;

/**
 * Listener event for item selection by index position.
 */
public interface IndexListener {

  /**
   * Notification of when an item has been selected.
   * @param selector that was tapped or selected via keyboard
   * @param index of the item in list, 0=first or topmost item (negative
   * if not known)
   */
  public void onIndex(Object selector, int index);

} //end of IndexListener interface
