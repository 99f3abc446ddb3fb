/*
 * A square button, as wide and tall as its font height, that draws a cross over a title-coloured
 * box and removes its host popup from the display when pressed, acting as its own listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class CloseButtonItem 
  extends Button
  implements ActionHandler
{
  //--- constructor
  public CloseButtonItem (PopupScreen host)
  {
    this.target = host;
    this.listener = this;
  }

  public int getPreferredWidth ()
  {
    return this.getFont().font.getHeight();
  }

  public int getPreferredHeight ()
  {
    return this.getFont().font.getHeight();
  }

  public void paintForeground (final Graphics screen)
  {
    // Example: a 20x20 button gives a 16x16 box at (x+2, y+2), and the cross then runs 11 px from
    // (x+4, y+4).
    int x1 = this.getX() + 2;
    int y1 = this.getY() + 2;
    int w1 = this.getWidth2() - 4;
    int h1 = this.getHeight2() - 4;

    RgbColor.applyTo(screen, Theme.titleBackgroundX);
    screen.fillRect(x1, y1, w1, h1);

    x1 += 2;
    y1 += 2;
    w1 -= 5;
    h1 -= 5;

    RgbColor.applyTo(screen, Theme.titleForegroundX);
    screen.drawLine(x1, y1, x1 + w1, y1 + h1);
    screen.drawLine(x1, y1 + h1, x1 + w1, y1);
  }

  public void onAction (final Object source)
  {
    // Actions from other sources are ignored.
    if (source != this) return;

    PopupScreen subwnd = this.target;
    MainCanvas screen = MainCanvas.getInstance();
    screen.removeWidget(subwnd);
  }

  private PopupScreen target = null;
}
