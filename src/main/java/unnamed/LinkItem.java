package unnamed;

/**
 * Common base class for {@link PageItem}s that have optional label text
 * which allows the item to be selected.
 */
public abstract class LinkItem extends PageItem {

  /**
   * Blue marks a selected item, and white is the text drawn over a selected paragraph fill.
   */
  final static RgbColor selectionColor = RgbColor.BLUE;
  final static RgbColor textColor = RgbColor.WHITE;

  /**
   * Optional label text for the item (may be null).
   */
  protected String text = null;

  /**
   * Flag to indicate if this item is currently selected.
   */
  protected boolean selected = false;

  /**
   * Returns the label text for this item.
   * @return may be an empty string or null
   */
  public final String getText() {
    return text;
  }

  /**
   * Associates label text with this item. If the label text is not
   * null/empty this will make the item selectable.
   * @param txt the label text (may be null to remove it)
   */
  public final void setText(String txt) {
    // This setter never stores an empty string. Subclasses treat text!=null alone as meaning
    // selectable.
    if (txt==null || txt.length()<=0) {
      text = null;
    }
    else {
      text = txt;
    }
  }

  /**
   * Query the selected state of this item (as read during the last screen layout).
   * @return true if it has label text and the user has tapped/clicked
   * on it, false if not selected
   * @see #getText
   */
  public final boolean isSelected() {
    return selected;
  }

  /**
   * Changing the flag does not redraw; the new state shows on the next render.
   */
  public final void setSelected(boolean b) {
    selected = b;
  }


} //end of LinkItem class
