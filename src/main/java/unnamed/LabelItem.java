/*
 * Paints the title bar from the Theme settings that layout copies in, and opens the display
 * overlay on a touch or on FIRE. keyStateChanged and keyPressed share a flag so that only a FIRE
 * press that came through keyStateChanged first opens the overlay.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Title bar with an optional icon and aligned text; FIRE or a tap opens the overlay.
 */
final class LabelItem
  extends Widget
{
  //--- constructor
  public LabelItem ()
  {
  }

  public void layout ()
  {
    this.setFont       (Theme.titleFont);
    this.setFillColor  (Theme.titleBackground);
    this.setBorderColor(Theme.titleForeground);
  }

  public int getPreferredWidth ()
  {
    // At least 150 px wide, and wider when the text needs more room.
    return Math.max(150, this.getFont().stringWidth(this.text));
  }

  public int getPreferredHeight ()
  {
    return this.getFont().font.getHeight();
  }

  public void paintForeground (final Graphics screen)
  {
    int posX = this.getX();
    // The vertical offset is worked out from 0, clamped to 0 when the font is taller than the bar,
    // and only then shifted by the widget's y.
    int posY = 0;
    int height = this.getHeight2();

    final Picture icon = Theme.titleImage;
    if (this.showIcon && icon != null)
    {
      Picture.draw(icon, screen, posX + 1, this.getY() + (height - icon.getHeight()) / 2);
      posX += icon.getWidth() + 2;
    }
    else
    {
      posX += 1;
    }

    final TextFont font = this.getFont();
    posY += (height - font.font.getHeight()) / 2;
    if (posY < 0)
    {
      posY  = 0;
    }

    posY += this.getY();

    // 1 right-aligns the text and -1 keeps the left position after the icon; any other value
    // centres it. In those two modes the icon offset is discarded. Example: x 0, width 200, text
    // 80 gives posX 60.
    final int method = Theme.titleLayout;
    switch (method)
    {
      default:
      {
        posX = (this.getX() + this.getWidth2() - this.getFont().stringWidth(this.text)) / 2;
        break;
      }

      case 1:
      {
        posX =  this.getX() + this.getWidth2() - this.getFont().stringWidth(this.text);
        break;
      }

      case -1:
      {

        break;
      }
    }

    RgbColor.applyTo(screen, Theme.titleForeground);
    TextFont.draw(this.getFont(), screen, this.text, posX, posY);
  }

  public boolean isHighlighted ()
  {
    // Reports highlighted only on devices without pointer events.
    final MainCanvas display = MainCanvas.getInstance();
    if (!(display.hasPointerEvents()))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public void keyStateChanged (final int code, final boolean press)
  {
    // The flag records that keyStateChanged ran first; keyPressed opens the overlay on FIRE
    // only while it is set.
    backPending = true;
    super.keyStateChanged(code, press);
  }

  public void keyPressed (final int code)
  {
  try
  {
    if (backPending && SyncWaiter.mapKeyToAction(code) == Canvas.FIRE)
    {
      final MainCanvas display = MainCanvas.getInstance();
      display.showOverlay();
    }
    else
    {
      super.keyPressed(code);
    }
  }
  finally
  {
    // Cleared in finally, so a key press that did not pass through keyStateChanged goes to the
    // superclass.
    backPending = false;
  }
  }

  public void pointerPressed (int x, int y)
  {
    // Any touch on the label opens the overlay; the coordinates are not used.
    final MainCanvas display = MainCanvas.getInstance();
    display.showOverlay();
  }

  String text = null;

  private boolean backPending = false;
  boolean showIcon    = true;
}
