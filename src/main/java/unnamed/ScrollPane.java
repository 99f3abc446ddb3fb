/*
 * Wraps one content widget with optional scroll bars and moves the content to minus each bar's
 * position, which the bars report through onChanged. setBounds decides for each axis whether the
 * content fits, enables or disables the matching bar and sets the bar ranges and thumb sizes. Keys
 * either scroll by a third of the pane when directScroll is set or adjust the scroll so the
 * focused widget stays in view. A pointer drag scrolls the content along with the pointer.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * verticalScrollBar sits on the east side and moves the content's y offset. horizontalScrollBar
 * sits on the south side and moves the x offset.
 */
public class ScrollPane extends Container implements IndexedFlagListener {
  /**
   * When set, arrow keys scroll by a third of the pane instead of following the focused widget.
   */
  public boolean directScroll = false;
  public Widget content = null;
  public ScrollBar horizontalScrollBar = null;
  public ScrollBar verticalScrollBar = null;

  private boolean dragging = false;

  private int scrollStartX = 0;
  private int scrollStartY = 0;
  private int dragStartX = 0;
  private int dragStartY = 0;

  public ScrollPane() {
    setVisible(true);
    layout();
  }

  public ScrollPane(Widget content, boolean horizontal, boolean vertical) {
    this();
    setContent(content, horizontal, vertical);
  }

  // No adding children except in setContent(...).
  public final boolean addChild(Widget child, int pos) {
    return false;
  }

  /**
   * True if w or any widget nested below it is highlighted; null children are skipped.
   */
  private boolean containsHighlighted(Widget w) {
    if (w instanceof Container) {
      Container container = (Container)w;
      int n = container.getChildCount();
      for (int i = 0; i < n; i++) {
        Widget child = container.getChild(i);
        if (child == null) continue;
        if (containsHighlighted(child)) return true;
      }
    }
    return w.isHighlighted();
  }

  public final void setContent(Widget content, boolean horizontal, boolean vertical) {
    this.content = content;
    super.removeAllChildren();
    super.addChild(content, -1);
    // The content starts at the origin at its preferred size; setBounds later stretches or scrolls
    // it.
    content.setBounds(0, 0, content.getPreferredWidth(), content.getPreferredHeight());
    if (vertical) {
      verticalScrollBar = new ScrollBar(true);
      // Bars start disabled; setBounds enables a bar only when the content overflows that axis.
      verticalScrollBar.setEnabled(false);
      verticalScrollBar.step = 30;
      verticalScrollBar.setThumbSize(100);
      verticalScrollBar.addListener(this);
      super.addChild(verticalScrollBar, 1);
    }
    if (horizontal) {
      horizontalScrollBar = new ScrollBar(false);
      horizontalScrollBar.setEnabled(false);
      horizontalScrollBar.step = 30;
      horizontalScrollBar.setThumbSize(100);
      horizontalScrollBar.addListener(this);
      super.addChild(horizontalScrollBar, 4);
    }
  }

  public final void layout() {
    super.layout();
    setFillColor(Theme.scrollPaneBackground);
  }

  public final void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    // The pane highlights itself only while nothing inside the content is highlighted, and
    // keyStateChanged then sends arrows straight to the bars.
    setHighlighted(!containsHighlighted(content));
    int preferredVisibleWidth = content.getPreferredWidth();
    int preferredVisibleHeight = content.getPreferredHeight();
    // On each axis the content gets its preferred size or the pane's size, whichever is larger,
    // unless there is no bar for that axis, in which case it gets exactly the pane's size.
    if (preferredVisibleWidth <= width) {
      preferredVisibleWidth = width;
      if (horizontalScrollBar != null) {
        horizontalScrollBar.setEnabled(false);
        // The content fits, so reset its x offset.
        content.setPosition(0, content.getY());
      }
    } else if (horizontalScrollBar != null) {
      horizontalScrollBar.setEnabled(true);
    } else {
      // No horizontal scroll bar.
      preferredVisibleWidth = width;
    }
    if (preferredVisibleHeight <= height) {
      preferredVisibleHeight = height;
      if (verticalScrollBar != null) {
        verticalScrollBar.setEnabled(false);
        // The content fits, so reset its y offset.
        content.setPosition(content.getX(), 0);
      }
    } else if (verticalScrollBar != null) {
      verticalScrollBar.setEnabled(true);
    } else {
      // No vertical scroll bar.
      preferredVisibleHeight = height;
    }
    if (horizontalScrollBar != null && horizontalScrollBar.isEnabled()) {
      // An enabled bar takes 12 px off the content's other dimension. Example: pane 200x150 and
      // content preferred 300x100 with both bars: the horizontal bar is enabled and the vertical
      // one disabled, the content becomes 300x138, and the horizontal bar gets max 300 and thumb
      // 200, so it scrolls over 0..100.
      preferredVisibleHeight -= 12;
    }
    if (verticalScrollBar != null && verticalScrollBar.isEnabled()) {
      preferredVisibleWidth -= 12;
    }
    content.setSize(preferredVisibleWidth, preferredVisibleHeight);
    if (horizontalScrollBar != null) {
      horizontalScrollBar.setMax(preferredVisibleWidth);
      if (verticalScrollBar != null && verticalScrollBar.isEnabled()) {
        horizontalScrollBar.setThumbSize(width-12);
      } else {
        horizontalScrollBar.setThumbSize(width);
      }
    }
    if (verticalScrollBar != null) {
      verticalScrollBar.setMax(preferredVisibleHeight);
      if (horizontalScrollBar == null || !horizontalScrollBar.isEnabled()) {
        verticalScrollBar.setThumbSize(height);
      } else {
        verticalScrollBar.setThumbSize(height-12);
      }
    }
  }

  public final int getPreferredWidth() {
    if (verticalScrollBar != null && verticalScrollBar.isEnabled()) {
      return content.getPreferredWidth()+verticalScrollBar.getPreferredWidth();
    }
    return content.getPreferredWidth();
  }

  public final int getPreferredHeight() {
    if (horizontalScrollBar != null && horizontalScrollBar.isEnabled()) {
      return content.getPreferredHeight()+horizontalScrollBar.getPreferredHeight();
    }
    return content.getPreferredHeight();
  }

  public final void paintBackground(Graphics g) {
  }

  public final void paintForeground(Graphics g) {
    // The previous clip is saved so the finally block can restore it even if a child's painting
    // throws; clipRect intersects, so children are cut to both the pane and the outer clip.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.clipRect(getX(), getY(), getWidth2(), getHeight2());
    try {
      super.paintForeground(g);
    } finally {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  public void onChanged(Object source, int position, boolean positionIsAbsolute) {
    // Events from other sources are ignored. A vertical position of 40 sets the content's y to
    // -40, shifting it up by 40.
    if (source == null || (source != horizontalScrollBar && source != verticalScrollBar)) return;
    if (source == horizontalScrollBar) {
      content.setPosition(-position, content.getY());
    } else {
      content.setPosition(content.getX(), -position);
    }
    content.invalidate();
  }

  public final void keyStateChanged(int keyCode, boolean down) {
    int id = SyncWaiter.mapKeyToAction(keyCode);
    if (!SyncWaiter.isActionKey(id)) {
      super.keyStateChanged(keyCode, down);
      return;
    }
    // When true, the key is passed on to the superclass afterwards.
    boolean scrolled = false;
    Point focusPosition = null;
    Widget focused = null;
    // Focus-following mode needs at least one bar, the main canvas, its top popup screen and a
    // focused widget; if any is missing the key goes straight to the superclass.
    if (!directScroll) {
      if ((verticalScrollBar == null) && (horizontalScrollBar == null)) {
        super.keyStateChanged(keyCode, down);
        return;
      }
      MainCanvas mc = MainCanvas.getInstance();
      if (mc == null) {
        super.keyStateChanged(keyCode, down);
        return;
      }
      PopupScreen ps = mc.getTopWidget();
      if (ps == null) {
        super.keyStateChanged(keyCode, down);
        return;
      }

      focused = ps.focused;
      if (focused == null) {
        super.keyStateChanged(keyCode, down);
        return;
      }
      // Taken from the focus as it stands before the superclass sees the key.
      focusPosition = focused.getPositionIn(this);

      // The key is passed on by default here; only the highlighted branches below can hold it
      // back, when their bar moved.
      scrolled = true;
    }

    switch (id) {
    case Canvas.UP: // fall through.
    case Canvas.DOWN:
      if (verticalScrollBar == null) {
        scrolled = true;
        break;
      }
      if (directScroll) {
        if (Canvas.UP == id) {
          // Example: a 90 px tall pane moves 30 per key; the key is passed on only when the bar
          // was already at its limit.
          scrolled = !verticalScrollBar.setPosition(verticalScrollBar.position-getHeight2()/3);
        } else {
          scrolled = !verticalScrollBar.setPosition(verticalScrollBar.position+getHeight2()/3);
        }
      } else {
        if (isHighlighted()) {
          int oldPosition = verticalScrollBar.position;
          verticalScrollBar.keyStateChanged(keyCode, down);
          // The bar consumes the key; the superclass gets it only if the bar was already at its
          // end.
          scrolled = (oldPosition == verticalScrollBar.position);
        } else {
          // Correct the scroll so that the selection is visible.
          if (focusPosition.y<0) {
            // Example: a focused widget 20 px above the view scrolls back by 20, and one whose
            // bottom is 15 px below the view scrolls on by 15.
            verticalScrollBar.setPosition(verticalScrollBar.position+focusPosition.y);
          } else if (focusPosition.y+focused.getHeight2() > getHeight2()) {
            verticalScrollBar.setPosition(verticalScrollBar.position+focusPosition.y+focused.getHeight2()-getHeight2());
          }
        }
      }
      break;
    case Canvas.LEFT: // fall through.
    case Canvas.RIGHT:
      if (horizontalScrollBar == null) {
        scrolled = true;
        break;
      }

      if (directScroll) {
        if (Canvas.LEFT == id) {
          scrolled = !horizontalScrollBar.setPosition(horizontalScrollBar.position-getWidth2()/3);
        } else {
          scrolled = !horizontalScrollBar.setPosition(horizontalScrollBar.position+getWidth2()/3);
        }
      } else {
        if (isHighlighted()) {
          int oldPosition = horizontalScrollBar.position;
          horizontalScrollBar.keyStateChanged(keyCode, down);
          scrolled = (oldPosition == horizontalScrollBar.position);
        } else {
          // Correct the scroll so that the selection is visible.
          if (focusPosition.x<0) {
            horizontalScrollBar.setPosition(horizontalScrollBar.position+focusPosition.x);
          } else if (focusPosition.x+focused.getWidth2() > getWidth2()) {
            horizontalScrollBar.setPosition(horizontalScrollBar.position+focusPosition.x+focused.getWidth2()-getWidth2());
          }
        }
      }
      break;
    }

    if (scrolled) super.keyStateChanged(keyCode, down);
  }

  public final void pointerMoved(int x, int y) {
    if (!dragging) return;
    if (horizontalScrollBar != null && horizontalScrollBar.isEnabled()) {
      // The content follows the pointer: pressing at y 100 with scroll 50 and moving to y 70 sets
      // scroll 80. Disabled bars are left alone.
      horizontalScrollBar.setPosition(scrollStartX-(x-dragStartX));
    }
    if (verticalScrollBar != null && verticalScrollBar.isEnabled()) {
      verticalScrollBar.setPosition(scrollStartY-(y-dragStartY));
    }
  }

  public final void pointerPressed(int x, int y) {
    // A missing bar counts as position 0; the press starts a drag wherever it lands.
    scrollStartX = (horizontalScrollBar == null) ? 0 : horizontalScrollBar.position;
    scrollStartY = (verticalScrollBar == null) ? 0 : verticalScrollBar.position;
    dragStartX = x;
    dragStartY = y;
    dragging = true;
  }

  public final void pointerReleased(int x, int y) {
    dragging = false;
  }
}
