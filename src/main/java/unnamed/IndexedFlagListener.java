package unnamed;

/**
 * Listener interface called when an indexed flag has changed in a group 
 * of controls such as checkboxes, radio buttons or toggle switches.
 */
public interface IndexedFlagListener {

  /**
   * Notification that the check state of the item for this index
   * in the given item has changed.
   * @param item that was toggled (or selected)
   * @param index of the item in the group that was toggled
   * @param set true if item is set or turned on
   */
  public void onChanged(Object item, int index, boolean set);

} //end of IndexedFlagListener interface
