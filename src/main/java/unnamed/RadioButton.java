/*
 * A CheckBox drawn with radio on or off pictures beside its label, which FIRE and a completed tap
 * set to checked, leaving the clearing of other buttons to RadioGroup.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RadioButton extends CheckBox {
  public RadioButton() {
    this(null);
  }

  public RadioButton(String label) {
    super(label);
    layout();
  }

  public final void layout() {
    setFont(Theme.radioButtonFont);
    setFillColor(Theme.radioButtonBackground);
    setBorderColor(Theme.radioButtonForeground);
  }

  public final void paintForeground(Graphics g) {
    Picture p = checked ? Theme.radioOnImage : Theme.radioOffImage;
    // The picture is centred vertically one pixel in from the left, and the label starts just
    // right of it.
    Picture.draw(p, g, getX()+1, getY()+(getHeight2()-p.getHeight())/2);

    if (null != label) {
      RgbColor.applyTo(g, getBorderColor());
      TextFont.draw(getFont(), g, label, getX()+p.getWidth()+1, getY());
    }
  }

  public final void keyStateChanged(int keyCode, boolean down) {
    if (SyncWaiter.mapKeyToAction(keyCode) != Canvas.FIRE) {
      super.keyStateChanged(keyCode, down);
      return;
    }
    setChecked(true);
  }

  public final void pointerReleased(int x, int y) {
    if (pressed && !moved && contains(x, y)) {
      setChecked(true);
    }
    super.pointerReleased(x, y);
  }
}
