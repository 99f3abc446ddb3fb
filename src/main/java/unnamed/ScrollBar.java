/*
 * A scroll bar with a 12 px arrow cell at each end and a proportional thumb between them; position
 * is kept within 0..max-thumbSize and each change is reported to the listeners. Painting draws the
 * bar and also records where the arrows and thumb lie. pointerPressed and pointerMoved hit-test
 * against those rectangles, so pointer input relies on an earlier paint. Keys and arrow taps move
 * by step, while pressing the track or dragging maps the pointer onto a position.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends TouchComponent {
  /**
   * Distance from the thumb's leading edge to the point where the pointer grabbed it, so a drag
   * keeps the thumb under that same spot.
   */
  private int dragOffset = 0;

  public int position = 0;
  private int pressOffset = 0;

  public int max = 0;
  public int thumbSize = 0;

  int step = 10;

  private boolean vertical = true;
  private Vector listeners = new Vector();

  private HitRect thumbRect = new HitRect();
  private HitRect startArrowRect = new HitRect();
  private HitRect endArrowRect = new HitRect();

  public ScrollBar(boolean vertical) {
    this.vertical = vertical;
    layout();
    setVisible(true);
    setHighlighted(false);
  }

  public final void addListener(IndexedFlagListener listener) {
    if (listener == null) return;
    else if (listeners.contains(listener)) return;
    listeners.addElement(listener);
  }

  public final boolean setPosition(int newPosition) {
    // Example: max 300 and thumbSize 100 clamp 250 to 200 and -5 to 0; true is returned only when
    // the position changed.
    int newerPosition = Math.min(Math.max(newPosition, 0), max-thumbSize);
    if (newerPosition == position) return false;
    position = newerPosition;
    for (int i = 0, n = listeners.size(); i < n; i++) {
      IndexedFlagListener listener = (IndexedFlagListener)listeners.elementAt(i);
      if (listener == null) continue;
      listener.onChanged(this, position, false);
    }
    invalidate();
    return true;
  }

  public final void setMax(int newMax) {
    if (newMax == max) return;
    max = newMax;
    // A newMax of zero or less leaves the thumb as it is, since setThumbSize rejects sizes of zero
    // or less.
    if (thumbSize > max) setThumbSize(max);
    invalidate();
  }

  public final void setThumbSize(int newThumbSize) {
    if (0 >= newThumbSize || newThumbSize > max) return;
    if (newThumbSize == thumbSize) return;
    thumbSize = newThumbSize;
    invalidate();
  }

  public final void layout() {
    setFillColor(Theme.scrollBarBackground);
    setBorderColor(Theme.scrollBarForeground);
  }

  public final int getPreferredWidth() {
    return vertical ? 12 : 36;
  }

  public final int getPreferredHeight() {
    return vertical ? 36 : 12;
  }

  public final void paintForeground(Graphics g) {
    int r = getX()+getWidth2();          // Right.
    int b = getY()+getHeight2();         // Bottom.
    int sr = getX()+12;                  // Start right.
    int sb = getY()+12;                  // Start bottom.
    int er = r-12;                       // End right.
    int eb = b-12;                       // End bottom.
    int usableSize = (vertical ? getHeight2() : getWidth2())-24-4;

    float thumbScale = (float)thumbSize/(float)(max);
    thumbScale = (thumbScale > 1) ? 1 : thumbScale;
    // This local shadows the field: it holds the drawn length in pixels, at least 18, while
    // this.thumbSize stays in position units.
    int thumbSize = (int)(((float)usableSize)*(double)thumbScale);
    thumbSize = (thumbSize<18) ? 18 : thumbSize;

    float thumbPositionScale = ((float)position)/(float)(max-this.thumbSize);
    // Example: a 228 px tall bar has a 200 px track, so thumbSize 100 of max 400 gives a 50 px
    // thumb, and position 150 of 300 places it 75 px down. When max equals thumbSize the position
    // is 0, and the resulting 0/0 gives NaN, which casts to 0.
    int thumbPosition = (int)(((float)(usableSize-thumbSize))*thumbPositionScale);

    RgbColor.applyTo(g, getBorderColor());
    g.drawRect(getX(), getY(), getWidth2()-1, getHeight2()-1); // Border.

    if (vertical) {
      r--;
      // Up arrow.
      startArrowRect.x = getX();
      startArrowRect.y = getY();
      startArrowRect.width = 12;
      startArrowRect.height = 12;
      UiUtils.drawArrowUp(g, er, getY(), 10);
      g.drawLine(er+1, sb, r, sb);        // Up arrow tick mark.
      // Down arrow.
      endArrowRect.x = getX();
      endArrowRect.y = eb-1;
      endArrowRect.width = 12;
      endArrowRect.height = 12;
      UiUtils.drawArrowDown(g, er, eb, 10);
      g.drawLine(er+1, endArrowRect.y, r, endArrowRect.y);   // Down arrow tick mark.
      // Thumb.
      thumbRect.x = er+2;
      thumbRect.y = sb+thumbPosition+2;
      thumbRect.width = 8;
      thumbRect.height = thumbSize;
      g.fillRect(thumbRect.x, thumbRect.y, thumbRect.width, thumbRect.height);
      // If the thumb would run past the bar's end, re-clamping through setPosition pulls it back
      // and requests a repaint.
      if (thumbRect.y+thumbRect.height>getY()+getHeight2()) {
        setPosition(position);
      }
    } else {
      b--;
      // Left arrow.
      startArrowRect.x = getX();
      startArrowRect.y = eb;
      startArrowRect.width = 12;
      startArrowRect.height = 12;
      UiUtils.drawArrowRight(g, getX(), eb, 10);
      g.drawLine(sr, eb, sr, b);        // Left arrow tick mark.
      // Right arrow.
      endArrowRect.x = er;
      endArrowRect.y = eb;
      endArrowRect.width = 12;
      endArrowRect.height = 12;
      UiUtils.drawArrowLeft(g, er, eb, 10);
      g.drawLine(er, eb, er, b);   // Right arrow tick mark.
      // Thumb.
      thumbRect.x = sr+thumbPosition+2;
      thumbRect.y = eb+2;
      thumbRect.width = thumbSize;
      thumbRect.height = 8;
      g.fillRect(thumbRect.x, thumbRect.y, thumbRect.width, thumbRect.height);
      if (thumbRect.x+thumbRect.width>getX()+getWidth2()) {
        setPosition(position);
      }
    }
  }

  private void scrollByStep(boolean reverse) {
    if (reverse) {
      setPosition(position-step);
    } else {
      setPosition(position+step);
    }
  }

  public final void keyStateChanged(int keyCode, boolean down) {
    int id = SyncWaiter.mapKeyToAction(keyCode);
    // Only arrows along the bar's own axis are consumed; UP and LEFT scroll back, and any other
    // key goes to the superclass.
    if (!SyncWaiter.isActionKey(id) ||
      (vertical && (Canvas.UP != id) && (Canvas.DOWN != id)) ||
      (!vertical && (Canvas.LEFT != id) && (Canvas.RIGHT != id))) {
      super.keyStateChanged(keyCode, down);
      return;
    }
    scrollByStep((Canvas.UP == id) || (Canvas.LEFT == id));
  }

  public final void pointerMoved(int x, int y) {
    if (!pressed) return;
    float max = (float)this.max;
    float usableSize = (float)(vertical ? getHeight2() : getWidth2())-24;
    int level = vertical ? y-getY() : x-getX();
    // Maps the pointer along the track, which excludes 24 px of arrow cells, to a position.
    // Example: with a 236 px tall bar, max 424, dragOffset 0 and the pointer 112 px down, the
    // result is 424*100/212 = 200.
    setPosition((int)(max*((float)(level-dragOffset-12))/usableSize));
  }

  public final void pointerPressed(int x, int y) {
    super.pointerPressed(x, y);
    if (startArrowRect.contains(x, y)) {
      dragOffset = 0;
      scrollByStep(true);
      return;
    } else if (endArrowRect.contains(x, y)) {
      dragOffset = 0;
      scrollByStep(false);
      return;
    } else if (!thumbRect.contains(x, y)) {
      // A press on the track away from the thumb centres the thumb on the pointer at once by
      // treating the grab point as the thumb's middle.
      dragOffset = vertical ? thumbRect.height/2 : thumbRect.width/2;
      pointerMoved(x, y);
      return;
    }
    // Pressing the thumb itself only records the grab offset, so the thumb doesn't jump when
    // dragging starts.
    dragOffset = vertical ? y-thumbRect.y : x-thumbRect.x;
  }
}
