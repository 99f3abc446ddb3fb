package unnamed;

import java.util.Vector;

/**
 * A view that contains top-level group items that may have group
 * icons and can be expanded to show additional sub-level items.
 */
public final class TreeView extends Container {

  /**
   * Holds the top-level GroupItems. Access is guarded by synchronizing on this vector, and the
   * canvas paints under the same lock.
   */
  Vector children2 = new Vector();
  Item selectedItem = null;

  //group icons and the inner view/scroller
  private Picture openIcon = null;
  private Picture closedIcon = null;
  private TreeViewCanvas view = null;
  private ScrollPane scroll = null;

  /**
   * Optional listener triggered when a group item is expanded or
   * collapsed by the user.
   */
  public BooleanListener toggleListener = null;

  /**
   * Optional listener triggered when a child item is selected.
   */
  public IndexListener indexListener = null;

  /**
   * Optional setting to ignore groups and only show the sub-level
   * items. Defaults to false.
   */
  boolean singleLevel = false;

  /**
   * Optional setting to disable selectability and icons.
   * Defaults to true (i.e. active).
   */
  boolean active = true;


  /**
   * default constructor.
   */
  public TreeView() {
    //use expand/collapse images as group icons
    try {
      // Icon lookup failures are swallowed, which leaves the group icons null.
      openIcon = Theme.expandImage;
      closedIcon = Theme.collapsedImage;
    }
    catch (Throwable t) {};

    //NOTE: scroller created around the view on construction, not tied to component layout
    view = new TreeViewCanvas(this,this);
    // The scroll pane wraps the canvas and is the only child of this container.
    scroll = new ScrollPane(view,false,true);
    scroll.directScroll = true;
    addChild(scroll,5);
  }

  /**
   * Relayout goes through the scroll pane's parent, so it does nothing until the view is attached.
   */
  final void relayoutTree() {
    Container parent = scroll.getParent();
    if (parent != null) {
      parent.relayout();
    }
  }

  /**
   * Query the backdrop fill color (if any) of the view. Setting a custom fill
   * color means the default parent-based fill color is ignored and the color
   * specified will span/fill the entire view.
   * @return null for default style (filled same as owner), or RGB color
   */
  public final RgbColor getFillColor() {
    if (view == null) {
      return null;
    }
    return view.getFillColor();
  }

  /**
   * Sets an optional fill color for the view. The default fill
   * color is null, and uses any fill color specified by the owner.
   * @param fillColor optional RGB fill color for the entire view
   */
  public final void setFillColor(RgbColor fillColor) {
    if (view != null) {
      view.setFillColor(fillColor);
    }
  }

  /**
   * Query the backdrop border color (if any) of the view. Setting a custom border
   * color means the default parent-based border color is ignored and the color
   * specified will be applied to the view.
   * @return null for default style (same as owner), or RGB color
   */
  public final RgbColor getBorderColor() {
    if (view == null) {
      return null;
    }
    return view.getBorderColor();
  }

  /**
   * Sets an optional border color for the view. The default border
   * color is null, and uses any border color specified by the owner.
   * @param borderColor optional RGB color for the black background border
   */
  public final void setBorderColor(RgbColor borderColor) {
    if (view != null) {
      view.setBorderColor(borderColor);
    }
  }

  /**
   * {@inheritDoc}
   */
  public final void requestFocus() {
    // Focus goes to the scrolled canvas itself.
    Widget child = scroll.getChild(0);
    if (child != null) {
      child.requestFocus();
    }
  }

  /**
   * Query the width available to group items and cells in the view.
   * @return width of the scrolled content
   */
  public final int getItemWidth() {
    // LeafItem also uses it as the width available for wrapping.
    return scroll.getChild(0).getWidth2();
  }

  /**
   * Adds a group to the view.
   * @param label for the new group item
   * @param pos for the group (zero for prependence or -1 to append)
   * @return the newly created group
   */
  public final GroupItem addItem(String label, int pos) {
    GroupItem group = null;
    synchronized(children2) {
      group = new GroupItem(this,label);
      group.setIcons(openIcon,closedIcon);
      // An out-of-range position appends. For example, with 3 groups, pos 7 becomes 3.
      if ((pos<0) || (pos>children2.size())) {
        pos = children2.size();
      }
      children2.insertElementAt(group,pos);
    }
    // Relayout happens outside the lock.
    relayoutTree();
    return group;
  }

  private GroupItem findItem(String s) {
    GroupItem group = null;
    // Null or empty names never match. The first group with an equal label is returned.
    if (s !=null && s.length() > 0) {
      synchronized(children2) {
        for (int i = 0, len = children2.size(); i < len; i++) {
          group = (GroupItem) children2.elementAt(i);
          if (group != null && s.equals(group.label)) {
            return group;
          }
        }
      }
    }
    return null;
  }

  /**
   * Removes a group item.
   * @param pos to remove
   */
  public final void removeItem(int pos) {
    synchronized(children2) {
      // Indexes out of range are ignored without error.
      if ((pos<0) || (pos>=children2.size())) {
        return;
      }
      children2.removeElementAt(pos);
    }
    relayoutTree();
  }

  /**
   * Removes only the first group whose label matches; an unknown name changes nothing.
   */
  public final void removeByName(String name) {
    GroupItem group = findItem(name);
    if (group == null) {
      return;
    }
    synchronized(children2) {
      children2.removeElement(group);
    }
    relayoutTree();
  }

  /**
   * Removes all children/items from the view.
   */
  public final void clear() {
    // Clearing also drops the selection and scrolls back to the top.
    selectedItem = null;
    if (scroll.verticalScrollBar != null) {
      scroll.verticalScrollBar.setPosition(0);
    }
    synchronized(children2) {
      children2.removeAllElements();
    }
    relayoutTree();
  }

  /**
   * Query a group item at a certain location.
   * @param pos of the group item to retrieve
   * @return the corresponding group (null if pos is invalid)
   */
  public final GroupItem getItem(int pos) {
    synchronized(children2) {
      if ( (pos<0) || (pos>=children2.size()) ) {
        return null;
      }
      return (GroupItem)children2.elementAt(pos);
    }
  }

  /**
   * Query the number of group items in the view. Empty groups
   * still count as one.
   * @return number of group items as defined earlier
   * @see #getItem
   */
  public final int getItemCount() {
    synchronized(children2) {
      return children2.size();
    }
  }

  /**
   * Selects or moves selection to the specified item. If the item
   * is not visible, the top of the view scrolls to the selected item.
   * @param selected the item to highlight or scroll to (this item
   * must already have been added to the view, it can be a group
   * item or a cell item)
   */
  public final void setSelectedItem(Item selected) {
    // Re-selecting the current item is a no-op, so no scroll happens.
    if (selected==selectedItem) {
      return;
    }
    if (selectedItem!=null) {
      selectedItem.setSelected(false);
    }
    this.selectedItem = selected;
    if (selectedItem!=null) {
      selectedItem.setSelected(true);
      // Item bounds come from the last paint, relative to the viewport. An item above the top, or
      // reaching past the bottom, is scrolled to the top.
      if (selectedItem.bounds.y<0 ||
          (selectedItem.bounds.y+selectedItem.bounds.height)>=scroll.getHeight2()) {
        int currentScroll = Math.abs(scroll.content.getY());
        // This gives the item's absolute offset. For example, a content y of -40 and an item y of
        // -10 gives 30.
        int itemPos = currentScroll+selectedItem.bounds.y;
        scroll.verticalScrollBar.setPosition(itemPos);
      }
    }
  }

  /**
   * Query the index of the selected child or cell.
   */
  public final int getSelectedChildIndex() {
    // This returns the index within the child's own group, not a global index. It gives -1 when a
    // group, or nothing, is selected.
    for (int i=0, max=getItemCount(); i<max; i++) {
      GroupItem item = getItem(i);
      if (item.selected) {
        //this item is selected, but not a child
        return -1;
      }
      for (int j=0, maxj=item.getChildCount(); j<maxj; j++) {
        Item child = item.getChild(j);
        if (child.selected) {
          return j;
        }
      }
    }
    return -1;
  }

  /**
   * Query the selected group item or cell.
   * @return the selected index (which may match a group item or cell)
   */
  public final int getSelectedIndex() {
    // A selected child reports the index of the group that contains it.
    for (int i=0, max=getItemCount(); i<max; i++) {
      GroupItem item = getItem(i);
      if (item.selected) {
        return i;
      }
      for (int j=0, maxj=item.getChildCount(); j<maxj; j++) {
        Item child = item.getChild(j);
        if (child.selected) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Query if the view displays only sub-level items (i.e.
   * ignores group items).
   * @return true if sub-level only, false if also showing groups
   */
  public final boolean isFlat() {
    return singleLevel;
  }

  /**
   * Specifies whether to only show the group sub-level items
   * (i.e. ignore group items).
   * @param singleLevel true if sub-level only, false if also showing groups
   */
  public final void setFlat(boolean singleLevel) {
    if (this.singleLevel==singleLevel) {
      return;
    }
    this.singleLevel = singleLevel;
    // Cached layout depends on this flag.
    invalidate(); //force 'cached' calculations to refresh
  }

  /**
   * Query the activation state of this view. When active (the default)
   * items in the view can be selected, and various icons are shown.
   * @return true if active (regular appearance), false if in read-only mode
   * (i.e. as if it were a simple label)
   */
  public final boolean isActive() {
    return active;
  }

  /**
   * Sets the activation state of this view.
   * @param active true if items can be selected, false if it's
   * a static read-only label
   */
  public final void setActive(boolean active) {
    if (this.active == active) {
      return;
    }
    this.active = active;
    invalidate(); //forces layout refresh of all items
  }

} //end of TreeView class
