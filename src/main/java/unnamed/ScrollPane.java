package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * horizontalBar is built as a vertical ScrollBar and moves the content's y offset. verticalBar
 * moves the x offset.
 */
public class ScrollPane extends Container implements IndexedFlagListener {
  public boolean directScroll = false;
  public Widget content = null;
  public ScrollBar verticalBar = null;
  public ScrollBar horizontalBar = null;

  private boolean dragging = false;

  private int verticalStart = 0;
  private int horizontalStart = 0;
  private int dragStartX = 0;
  private int dragStartY = 0;

  public ScrollPane() {
    setVisible(true);
    layout();
  }

  public ScrollPane(Widget content, boolean vertical, boolean horizontal) {
    this();
    setContent(content, vertical, horizontal);
  }

  // No adding children except in setContent(...).
  public final boolean addChild(Widget child, int pos) {
    return false;
  }

  /**
   * True when w or any descendant is highlighted.
   */
  private boolean hasFocus(Widget w) {
    if (w instanceof Container) {
      Container container = (Container)w;
      int n = container.getChildCount();
      for (int i = 0; i < n; i++) {
        Widget child = container.getChild(i);
        if (child == null) continue;
        if (hasFocus(child)) return true;
      }
    }
    return w.isHighlighted();
  }

  public final void setContent(Widget content, boolean vertical, boolean horizontal) {
    this.content = content;
    super.removeAllChildren();
    super.addChild(content, -1);
    content.setBounds(0, 0, content.getPreferredWidth(), content.getPreferredHeight());
    if (horizontal) {
      // Child order: content, then the bars at indexes 1 and 4.
      horizontalBar = new ScrollBar(true);
      horizontalBar.setEnabled(false);
      horizontalBar.step = 30;
      horizontalBar.setThumbSize(100);
      horizontalBar.addListener(this);
      super.addChild(horizontalBar, 1);
    }
    if (vertical) {
      verticalBar = new ScrollBar(false);
      verticalBar.setEnabled(false);
      verticalBar.step = 30;
      verticalBar.setThumbSize(100);
      verticalBar.addListener(this);
      super.addChild(verticalBar, 4);
    }
  }

  public final void layout() {
    super.layout();
    setFillColor(Theme.scrollPaneBackground);
  }

  public final void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    // The pane highlights itself only when no part of the content is highlighted. Arrow keys then
    // scroll instead of moving focus.
    setHighlighted(!hasFocus(content));
    int preferredVisibleWidth = content.getPreferredWidth();
    int preferredVisibleHeight = content.getPreferredHeight();
    if (preferredVisibleWidth <= width) {
      preferredVisibleWidth = width;
      if (verticalBar != null) {
        verticalBar.setEnabled(false);
        // The content fits, so reset its x offset.
        content.setPosition(0, content.getY());
      }
    } else if (verticalBar != null) {
      verticalBar.setEnabled(true);
    } else {
      // No vertical scroll bar.
      preferredVisibleWidth = width;
    }
    if (preferredVisibleHeight <= height) {
      preferredVisibleHeight = height;
      if (horizontalBar != null) {
        horizontalBar.setEnabled(false);
        // The content fits, so reset its y offset.
        content.setPosition(content.getX(), 0);
      }
    } else if (horizontalBar != null) {
      horizontalBar.setEnabled(true);
    } else {
      // No horizontal scroll bar.
      preferredVisibleHeight = height;
    }
    // Twelve pixels are taken for the thickness of each enabled bar.
    if (verticalBar != null && verticalBar.isEnabled()) {
      preferredVisibleHeight -= 12;
    }
    if (horizontalBar != null && horizontalBar.isEnabled()) {
      preferredVisibleWidth -= 12;
    }
    content.setSize(preferredVisibleWidth, preferredVisibleHeight);
    // Max is the content extent and thumb the visible extent. Example: content 300 wide in a 200
    // pane allows positions 0..100.
    if (verticalBar != null) {
      verticalBar.setMax(preferredVisibleWidth);
      if (horizontalBar != null && horizontalBar.isEnabled()) {
        verticalBar.setThumbSize(width-12);
      } else {
        verticalBar.setThumbSize(width);
      }
    }
    if (horizontalBar != null) {
      horizontalBar.setMax(preferredVisibleHeight);
      if (verticalBar == null || !verticalBar.isEnabled()) {
        horizontalBar.setThumbSize(height);
      } else {
        horizontalBar.setThumbSize(height-12);
      }
    }
  }

  public final int getPreferredWidth() {
    if (horizontalBar != null && horizontalBar.isEnabled()) {
      return content.getPreferredWidth()+horizontalBar.getPreferredWidth();
    }
    return content.getPreferredWidth();
  }

  public final int getPreferredHeight() {
    if (verticalBar != null && verticalBar.isEnabled()) {
      return content.getPreferredHeight()+verticalBar.getPreferredHeight();
    }
    return content.getPreferredHeight();
  }

  public final void paintBackground(Graphics g) {
  }

  public final void paintForeground(Graphics g) {
    // Painting is clipped to the pane, and the old clip is restored even if a child's paint
    // throws.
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
    if (source == null || (source != verticalBar && source != horizontalBar)) return;
    if (source == verticalBar) {
      // Content moves opposite to the bar, so position 40 shows it from its 40th pixel.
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
    if (!directScroll) {
      if ((horizontalBar == null) && (verticalBar == null)) {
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
      focusPosition = focused.getPositionIn(this);

      scrolled = true;
    }

    switch (id) {
    case Canvas.UP: // fall through.
    case Canvas.DOWN:
      if (horizontalBar == null) {
        scrolled = true;
        break;
      }
      // directScroll pages by a third of the pane and passes the key on only at an edge.
      if (directScroll) {
        if (Canvas.UP == id) {
          scrolled = !horizontalBar.setPosition(horizontalBar.position-getHeight2()/3);
        } else {
          scrolled = !horizontalBar.setPosition(horizontalBar.position+getHeight2()/3);
        }
      } else {
        if (isHighlighted()) {
          int oldPosition = horizontalBar.position;
          horizontalBar.keyStateChanged(keyCode, down);
          // The key goes on to move focus only when the bar is already at its limit.
          scrolled = (oldPosition == horizontalBar.position);
        } else {
          // Correct the scroll so that the selection is visible.
          if (focusPosition.y<0) {
            horizontalBar.setPosition(horizontalBar.position+focusPosition.y);
          } else if (focusPosition.y+focused.getHeight2() > getHeight2()) {
            horizontalBar.setPosition(horizontalBar.position+focusPosition.y+focused.getHeight2()-getHeight2());
          }
        }
      }
      break;
    case Canvas.LEFT: // fall through.
    case Canvas.RIGHT:
      if (verticalBar == null) {
        scrolled = true;
        break;
      }

      if (directScroll) {
        if (Canvas.LEFT == id) {
          scrolled = !verticalBar.setPosition(verticalBar.position-getWidth2()/3);
        } else {
          scrolled = !verticalBar.setPosition(verticalBar.position+getWidth2()/3);
        }
      } else {
        if (isHighlighted()) {
          int oldPosition = verticalBar.position;
          verticalBar.keyStateChanged(keyCode, down);
          scrolled = (oldPosition == verticalBar.position);
        } else {
          // Correct the scroll so that the selection is visible.
          if (focusPosition.x<0) {
            verticalBar.setPosition(verticalBar.position+focusPosition.x);
          } else if (focusPosition.x+focused.getWidth2() > getWidth2()) {
            verticalBar.setPosition(verticalBar.position+focusPosition.x+focused.getWidth2()-getWidth2());
          }
        }
      }
      break;
    }

    if (scrolled) super.keyStateChanged(keyCode, down);
  }

  /**
   * The content follows the pointer from the press point. Example: pressed at y=100 with position
   * 40, moving to y=70 gives 70.
   */
  public final void pointerMoved(int x, int y) {
    if (!dragging) return;
    if (verticalBar != null && verticalBar.isEnabled()) {
      verticalBar.setPosition(verticalStart-(x-dragStartX));
    }
    if (horizontalBar != null && horizontalBar.isEnabled()) {
      horizontalBar.setPosition(horizontalStart-(y-dragStartY));
    }
  }

  public final void pointerPressed(int x, int y) {
    verticalStart = (verticalBar == null) ? 0 : verticalBar.position;
    horizontalStart = (horizontalBar == null) ? 0 : horizontalBar.position;
    dragStartX = x;
    dragStartY = y;
    dragging = true;
  }

  public final void pointerReleased(int x, int y) {
    dragging = false;
  }
}
