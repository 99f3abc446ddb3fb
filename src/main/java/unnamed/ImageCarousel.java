/*
 * Full-screen switcher that shows thumbnails of the open screen stacks: the previous one at the
 * left edge, the current one larger in the centre, the next one at the right edge. step moves the
 * index by one and re-renders the three thumbnails while holding the shared Vector's lock. Keys,
 * horizontal swipes and a background thread started by the constructor drive step. FIRE or a tap
 * chooses a stack, and jumpBy makes it current on the display and hides the overlay.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ImageCarousel
  extends PopupScreen
  implements Runnable
{
  public ImageCarousel (Vector screens, final int index)
  {
    super(true);

    this.items = screens;
    // Stored one past the requested index because the thread started below calls step(false),
    // which moves back by one and renders the first thumbnails; for example, 2 becomes 3, then 2
    // again.
    this.index = index + 1;

    fillScreen();
    // The first rendering runs on a separate thread, so the constructor returns before the images
    // exist and paintForeground draws nothing until that step finishes.
    new Thread(this).start();
  }

  private void step (boolean forward)
  {
    final Vector screens = this.items;
    // Holds the Vector's monitor while reading it, so code that also synchronizes on it cannot
    // change it in the middle of a render.
    synchronized (screens)
    {
      {
        int index = this.index;
        if (forward)
        {
          if (index < screens.size() - 1)
          {
            index ++;
          }
          else return;
        }
        else
        {
          if (index > 0)
          {
            index --;
          }
          else return;
        }
        this.index = index;

        final MainCanvas screen = MainCanvas.getInstance();
        final int width  = screen.getWidth();
        final int height = screen.getHeight();
        final int half_width  = screen.getWidth () / 2;
        final int half_height = screen.getHeight() / 2;
        // For a 240x320 screen the side thumbnails are 120x160 and the centre one is 180x240.
        final int centre_width  = half_width  * 3 / 2;
        final int centre_height = half_height * 3 / 2;

        if (index > 0)
        {
          final ScreenStack stack = (ScreenStack)screens.elementAt(index - 1);
          if (stack != null)
          {
            // Each stack is painted at full screen size and then scaled down; a null entry leaves
            // its slot empty.
            this.prevImage = new Picture(width, height);
            stack.paint(this.prevImage.getGraphics(), width, height);
            this.prevImage = UiUtils.resizeImage(this.prevImage, half_width,  half_height);
          }
          else
          {
            this.prevImage = null;
          }
        }
        else
        {
          this.prevImage = null;
        }

        {
          final ScreenStack stack = (ScreenStack)screens.elementAt(index);
          if (stack != null)
          {
            this.currImage = new Picture(width, height);
            stack.paint(this.currImage.getGraphics(), width, height);
            this.currImage = UiUtils.resizeImage(this.currImage, centre_width, centre_height);
          }
          else
          {
            this.currImage = null;
          }
        }

        if (index + 1 < screens.size())
        {
          final ScreenStack stack = (ScreenStack)screens.elementAt(index + 1);
          if (stack != null)
          {
            this.nextImage = new Picture(width, height);
            stack.paint(this.nextImage.getGraphics(), width, height);
            this.nextImage = UiUtils.resizeImage(this.nextImage, half_width,  half_height);
          }
          else
          {
            this.nextImage = null;
          }
        }
        else
        {
          this.nextImage = null;
        }
      }
    }

    // Asks for the discarded full-size images to be reclaimed.
    System.gc();

    MainCanvas.getInstance().repaint();
  }

  public final void paintForeground (Graphics g)
  {
    final MainCanvas display = MainCanvas.getInstance();
    if (display == null)
    {
      return;
    }

    final int half_width  = display.getWidth () / 2;
    final int half_height = display.getHeight() / 2;

    if (this.prevImage != null)
    {
      // On a 240-wide screen, prev is drawn at x = 30 - 3 - 120 = -93, so only its right 27 px
      // show at the left edge; next starts at 240 - 30 + 3 = 213.
      Picture.draw(this.prevImage, g,
                  half_width / 4 - spacing - this.prevImage.getWidth(),
                  half_height - this.prevImage.getHeight()/2);
    }
    if (this.currImage != null)
    {
      Picture.draw(this.currImage, g,
                  half_width - this.currImage.getWidth()/2,
                  half_height - this.currImage.getHeight()/2);
    }
    if (this.nextImage != null)
    {
      Picture.draw(this.nextImage, g,
                  display.getWidth() - half_width / 4 + spacing,
                  half_height - this.nextImage.getHeight()/2);
    }
  }

  public void run ()
  {
  try
  {
    this.step(false);
  }
  catch (final java.lang.Throwable x)
  {
    Log.log(x);
  }
  }

  private void jumpBy (int delta)
  {
    final MainCanvas display = MainCanvas.getInstance();
    // The same index used into items is passed to the display's getScreen. The overlay is hidden
    // even when no stack is found.
    this.index += delta;
    final ScreenStack stack = display.getScreen(this.index);
    if (stack != null)
    {
      display.setCurrentScreen(stack);
    }
    display.hideOverlay();
  }

  public void keyStateChanged (int code, boolean press)
  {
    // UP and LEFT call step(true), moving to the next index; RIGHT and DOWN go back; any other
    // action is ignored.
    final int act = SyncWaiter.mapKeyToAction(code);
    switch (act)
    {
      case Canvas.UP:
      case Canvas.LEFT:
      {
        step(true);
        break;
      }

      case Canvas.RIGHT:
      case Canvas.DOWN:
      {
        step(false);
        break;
      }

      case Canvas.FIRE:
      {
        this.jumpBy(0);
        break;
      }
    }
  }

  public void pointerPressed (int x, int y)
  {
    this.touchStart.x = x;
    this.touchStart.y = y;
    this.touchActive  = true;
  }

  public void pointerReleased (int x, int y)
  {
    // A release without a recorded press is ignored.
    if (!this.touchActive) return;
    this.touchActive = false;

    // Horizontal travel of more than 20 px counts as a swipe: a leftward swipe moves forward and a
    // rightward swipe moves back; a shorter movement counts as a tap.
    if (java.lang.Math.abs(x - this.touchStart.x) > 20)
    {
      this.step(x <= this.touchStart.x);
    }
    else
    {
      final MainCanvas screen = MainCanvas.getInstance();
      final int half_width  = screen.getWidth () / 2;
      final int half_height = screen.getHeight() / 2;
      final int centre_width  = half_width  * 3 / 2;
      final int centre_height = half_height * 3 / 2;

      final HitRect pHit;
      final HitRect cHit;
      final HitRect nHit;
      // For 240x320 the tap areas are prev (0,80,27,160), centre (30,40,180,240) and next
      // (213,80,27,160).
      pHit = new HitRect(0, half_height/2,
                          (screen.getWidth() - centre_width) / 2 - spacing,
                          half_height);
      cHit = new HitRect((screen.getWidth() - centre_width) / 2,
                          (screen.getHeight() - centre_height) / 2,
                          centre_width, centre_height);
      nHit = new HitRect(pHit.width + cHit.width + spacing*2, half_height/2,
                          (screen.getWidth() - centre_width) / 2 - spacing,
                          half_height);

      final int delta;
      if (pHit.contains(x, y)) delta = -1;
      else if (cHit.contains(x, y)) delta = 0;
      else if (nHit.contains(x, y)) delta = +1;
      else delta = 0;
      jumpBy(delta);
    }
  }

  private static int spacing = 3;

  private Vector items = null;
  private int index = -1;

  private Picture prevImage = null;
  private Picture currImage = null;
  private Picture nextImage = null;

  private boolean touchActive = false;
  private Point touchStart = new Point();
}
