package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Internal class with actual drawing logic and event callbacks.
 */
final class TreeViewCanvas extends TouchComponent
  implements TextProvider
{

  /**
   * Height of the content drawn in the last paint, reported as the preferred height.
   */
  private int contentHeight=0;
  private Point drawPos=new Point();
  private TreeView owner = null;

  final TreeView tree;

  /** Creates the canvas for the given tree view. */
  TreeViewCanvas(TreeView tree, TreeView main)  {
    this.tree = tree;
    this.owner = main;
    setHighlighted(true);
  }

  /**
   * Draw the tree items and children.
   */
  public final void paintForeground(Graphics g) {
    drawPos.x = getX();
    // 1 px top margin before the first group.
    drawPos.y = getY()+1;
    synchronized(tree.children2) {
      for (int i=0,size=tree.children2.size();i<size;i++) {
        GroupItem item = (GroupItem)tree.children2.elementAt(i);
        if (item!=null) {
          item.paint(g,drawPos);
        }
      }
    }
    // A change in painted height triggers a relayout so the scroll pane picks up the new size. The
    // next paint with an equal height stops the cycle.
    final int newHeight = drawPos.y-getY();
    if (newHeight!=contentHeight) {
      contentHeight = newHeight;
      //relayout owner to redo height and scrolling
      tree.relayoutTree();
    }
  }

  public final void paintContent(Graphics g) {
    paintBackground(g);
  }

  public final int getPreferredWidth() {
    return 3*10;
  }

  public final int getPreferredHeight() {
    return contentHeight;
  }

  public final void layout() {
    //pick color based on Theme
    this.setFillColor(Theme.groupViewBackground);
  }

  public final void keyStateChanged(int key, boolean down) {
    switch (SyncWaiter.mapKeyToAction(key)) {
    case Canvas.UP:
      moveSelection(true);
      return;
    case Canvas.DOWN:
      moveSelection(false);
      return;
    case Canvas.FIRE:
      if (null == tree.selectedItem) {
        return;
      }
      if (tree.selectedItem instanceof GroupItem) {
        GroupItem group = (GroupItem)tree.selectedItem;
        // Select toggles a group open or closed. A leaf item fires the index listener with -1
        // instead, because its index is not computed.
        group.setExpanded(!group.expanded);
      }
      else {
        //triggered index event for leaf item
        synchronized (owner) {
          if (null != tree.indexListener) {
            tree.indexListener.onIndex(tree.selectedItem,-1);
          }
        }//end of synch block
      }
      break;
    default:
      //default key handling
      super.keyStateChanged(key,down);
    } //end of switch for key event
  } //end of keyStateChanged method

  public final void pointerReleased(int x, int y) {
    // Only a press without a drag counts as a tap; drags go to the superclass for scrolling.
    if (!pressed || moved) {
      //panel scrolling activated
      super.pointerReleased(x,y);
      return;
    }

    //figure out tap target
    Item clicked = null;
    // Hit testing uses bounds from the last paint. Children of collapsed groups are skipped.
    for (int i=0,size=tree.children2.size(); i<size; i++) {
      GroupItem group = (GroupItem)tree.children2.elementAt(i);
      if (group.bounds.contains(x,y)) {
        //group item selected
        clicked = group;
        break;
      }
      else if (group.expanded) {
        //check subitems (even if tree (aka owner) is set to flat
        for (int j=0,maxj=group.children.size(); j<maxj; j++) {
          Item child = (Item)group.children.elementAt(j);
          if (child.bounds.contains(x,y)) {
            //cell item selected
            clicked = child;
            break;
          }
        } //end of child items
        if (null != clicked) {
          break;
        }
      }
    } //end of root items
    if (clicked != null) {
      // The first tap selects an item; a tap on an already selected item performs its action.
      if (clicked.selected) {
        //user re-clicked on selected item - do click-action
        if ((clicked instanceof GroupItem) ) {
          GroupItem group = (GroupItem)clicked;
          group.setExpanded(!group.expanded);
        }
        else {
          //triggered index event for leaf item
          synchronized (owner) {
            if (null != tree.indexListener) {
              tree.indexListener.onIndex(clicked,-1);
            }
          }//end of synch block
        }
      }
      // The selection is updated after any action runs.
      tree.setSelectedItem(clicked);
    }
    super.pointerReleased(x,y);
  } //end of pointerReleased method

  private void moveSelection(boolean up) {
    if (null == tree.selectedItem) {
      // With nothing selected, the first group is chosen, unless there are no groups.
      if (tree.children2.size() > 0) {
        //first item by default
        tree.setSelectedItem((Item)tree.children2.elementAt(0));
      }
      return;
    }
    //find selected group item
    int groupPos = tree.children2.indexOf(tree.selectedItem);
    GroupItem selGroup = null; //init as null for compiler
    // A negative position means the selection is a child, not a group.
    if (groupPos < 0) {
      if (!tree.singleLevel) {
        //got child selected, find its parent
        int size = tree.children2.size();
        for (int i=0; i<size; i++) {
          int selPos = 0;
          selGroup = (GroupItem)tree.children2.elementAt(i);
          if ((selPos = selGroup.children.indexOf(tree.selectedItem)) >= 0) {
            //found corresponding child
            if (up && selPos == 0) {
              //move to parent group
              tree.setSelectedItem(selGroup);
            }
            else if (!up && selPos == (selGroup.children.size() - 1)) {
              //move to next group or root item
              if (i == (size - 1)) {
                //cycle to top-most item
                tree.setSelectedItem((Item)tree.children2.elementAt(0));
              }
              else {
                //jump to next group item
                tree.setSelectedItem((Item)tree.children2.elementAt(i + 1));
              }
            }
            else {
              //select sub/cell item
              selPos = up ? selPos -1 : selPos + 1;
              // Within a group, selection moves by one child. Past the first child it goes to the
              // parent; past the last it goes to the next group, wrapping to the first.
              tree.setSelectedItem((Item)selGroup.children.elementAt(selPos));
            }
            return;
          } //end if found child
        } //end of for group items check
        //not a valid selection, move to first group
        if (size > 0) {
          // If the selected item is in no group, selection falls back to the first group.
          tree.setSelectedItem((GroupItem)tree.children2.elementAt(0));
        }
        return;
      } //end if not flat
      else {
        //move to another independent group item
        int selPos = tree.getSelectedIndex(); //finds parent if applicable
        // In flat mode, selection steps between groups and wraps. From -1 (no match), up reaches
        // the last group and down reaches the first.
        if (up) {
          if (--selPos < 0) {
            selPos = tree.children2.size() - 1;
          }
        }
        else {
          if (++selPos >= tree.children2.size()) {
            selPos = 0;
          }
        }
        selGroup = (GroupItem)tree.children2.elementAt(selPos);
      }
    } //end if not group item
    else {
      //selected group item
      if (up && --groupPos < 0) {
        //move to bottom-most item
        groupPos = tree.children2.size() - 1;
      }
      // Moving up lands on the previous group, or its last child if it is expanded. Moving down
      // enters the current group's first child if it is expanded.
      selGroup = (GroupItem)tree.children2.elementAt(groupPos);
      if (selGroup.expanded && selGroup.children.size() > 0) {
        //move to last child (up) or first child (down)
        int count = up ? selGroup.children.size() - 1 : 0;
        tree.setSelectedItem((Item)selGroup.children.elementAt(count));
        return;
      } //end if expanded with children
      else if (!up) {
        // A collapsed group moving down goes to the next group, wrapping to the first.
        if (++groupPos >= tree.children2.size()) {
          //cycle to first item
          groupPos = 0;
        }
        selGroup = (GroupItem)tree.children2.elementAt(groupPos);
      }
    }
    //select new value (either selGroup is a top-level/sub-level selection)
    tree.setSelectedItem(selGroup);
  } //end of moveSelection method

  public final String getSelectedText() {
    Item item = tree.selectedItem;
    // Returns an empty string when nothing is selected.
    return (item==null)?"":item.label;
  }

  /**
   * Overridden to wrap the text as needed.
   */
  public final void setSize(int width, int height)
  {
    // A new size changes the wrap width, so leaf labels are rewrapped. Group labels are not
    // rewrapped here.
    super.setSize(width, height);
    for (int i=0,size=tree.children2.size();i<size;i++) {
      GroupItem item = (GroupItem)tree.children2.elementAt(i);
      if (item!=null) {
        //let sub-items calc their wrapped text as needed
        for (int j=0, subSize=item.children.size(); j<subSize; j++) {
          Item subItem = (Item) item.children.elementAt(j);
          if (subItem != null && subItem instanceof LeafItem) {
            ((LeafItem)subItem).wrapText();
          }
        }
      }
    }
  }

} //end of TreeViewCanvas class
