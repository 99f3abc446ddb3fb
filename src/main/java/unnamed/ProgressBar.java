/*
 * Draws a bordered bar whose fill shows value as a percentage of max minus min, with that
 * percentage printed centred over it, and lets LEFT and RIGHT keys step it. When max equals min
 * the bar is indeterminate. In that case isIndeterminate, which setMin, setMax, getPercent,
 * painting and key handling all call, starts a background thread running run. That thread slides a
 * half-width block back and forth and repaints, and isIndeterminate stops it once the range is no
 * longer empty.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget implements Runnable {
  public int min = 0;
  public int max = 100;
  public int value = 0;

  public ProgressBar() {
    this(0, 100);
  }

  private ProgressBar(int min, int max) {
    layout();
    setMin(0);
    setMax(100);
  }

  // Animated.
  private int animOffset = 0;
  private int animWidth = 0;
  private boolean animForward = true;
  private Thread animThread = null;

  // Starts or stops the animation thread depending on whether the range is empty.
  private boolean isIndeterminate() {
    boolean ret = max == min;
    if (ret) {
      if (animThread==null) {
        animThread = new Thread(this);
        animThread.start();
      }
    } else {
      if (animThread!=null) {
        // Clearing animThread before interrupting is what ends run's loop; the interrupt only cuts
        // its current 100 ms sleep short.
        Thread t = animThread;
        animThread = null;
        t.interrupt();
      }
    }
    return ret;
  }

  public final void run() {
    do {
      // Each tick moves the block 5 px toward the current end and reverses at the edge; with a 100
      // px inner width the block is 50 px wide and its offset bounces between 0 and 50.
      int innerWidth = getWidth2()-2;
      animWidth = innerWidth/2;
      if (animForward) {
        animOffset += 5;
        if (animOffset+animWidth>innerWidth) {
          animOffset = innerWidth-animWidth;
          animForward = false;
        }
      } else {
        animOffset -= 5;
        if (animOffset < 0) {
          animOffset = 0;
          animForward = true;
        }
      }
      if (isEnabled() && isInteractive()) invalidate();
      try {
        Thread.sleep(100);
      } catch (Throwable t) {
      }
    } while (animThread!=null);
    // The do-while finishes the tick in progress before it sees animThread cleared, then parks the
    // block at the start.
    animOffset = 0;
    invalidate();
  }

  public final void setMin(int min) {
    if (this.min == min) return;
    this.min = min;
    isIndeterminate();
    invalidate();
  }

  public final void setMax(int max) {
    if (this.max == max) return;
    else if (max < min) return;
    this.max = max;
    isIndeterminate();
    invalidate();
  }

  public final void setValue(int value) {
    if (this.value == value) return;
    this.value = value;
    invalidate();
  }

  public final float getPercent() {
    if (isIndeterminate()) return -1;
    // Example: min 0, max 200 and value 50 give 25; an empty range returns -1 instead of dividing
    // by zero.
    return 100f*(float)value/(float)(max-min);
  }

  public final void setPercent(float percent) {
    if (percent<0 || percent>100) return;
    // Percentages outside 0..100 are ignored; the result truncates, so with max-min 200, 12.5
    // percent gives value 25 and 0.4 percent gives 0.
    this.value = (int)((max-min)*percent/100);
    invalidate();
  }

  public final void layout() {
    setFont(Theme.progressFont);
    setFillColor(Theme.progressBackground);
    setBorderColor(Theme.progressForeground);
  }

  public final int getPreferredWidth() {
    return 100;
  }

  public final int getPreferredHeight() {
    TextFont f = getFont();
    // The two extra pixels leave room for the one-pixel border above and below the text.
    return f.font.getHeight()+2;
  }

  public final void paintBackground(Graphics g) {
  }

  public final void paintForeground(Graphics g) {
    if (hasFocus()) {
      paintRect(g, getX(), getY(), getWidth2()-1, getHeight2()-1);
    } else {
      RgbColor.applyTo(g, getFillColor());
      g.drawRect(getX(), getY(), getWidth2()-1, getHeight2()-1);
    }

    RgbColor.applyTo(g, Theme.progressIndicatorBackground);
    if (isIndeterminate()) {
      // An indeterminate bar draws only the sliding block, at the offset run last computed, and no
      // percentage text.
      g.fillRect(getX()+animOffset+1, getY()+1, animWidth, getHeight2()-2);
    } else {
      float percent = getPercent();
      int innerWidth = getWidth2()-2;
      // Example: a 102 px wide bar has 100 inner pixels, so 37.5 percent fills 37 of them.
      int progressWidth = (int)(((float)innerWidth)*percent/100f);
      g.fillRect(getX()+1, getY()+1, progressWidth, getHeight2()-2);

      RgbColor.applyTo(g, getBorderColor());
      String percentStr = Integer.toString((int)percent)+"%";
      // The text is centred horizontally and drawn one pixel below the top border, with the
      // percent truncated to a whole number.
      TextFont.draw(getFont(), g, percentStr, getX()+(getWidth2()-getFont().stringWidth(percentStr))/2, getY()+1);
    }
  }

  public final void keyStateChanged(int keyCode, boolean down) {
    if (isIndeterminate()) {
      super.keyStateChanged(keyCode, down);
      return;
    }
    int id = SyncWaiter.mapKeyToAction(keyCode);
    if ((Canvas.LEFT != id) && (Canvas.RIGHT != id)) {
      super.keyStateChanged(keyCode, down);
      return;
    }
    // LEFT and RIGHT move one percent, clamped to 0..100, and at least one unit of value when a
    // percent is less than one. Returning when nothing changed avoids a needless repaint.
    float percent = getPercent();
    float newPercent = percent + ((Canvas.LEFT == id) ? -1 : 1);
    if (newPercent < 0) newPercent = 0;
    if (newPercent > 100) newPercent = 100;
    if (percent == newPercent) return;
    int oldValue = value;
    setPercent(newPercent);
    if (value == oldValue) value += (Canvas.LEFT == id) ? -1 : 1;
  }
}
