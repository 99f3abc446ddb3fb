/*
 * Base class for text renderers. Subclasses supply measure and paint, and the static helpers use
 * one to draw a string into a new Picture, its width the measured text and its height the font
 * size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TextPainter
{
  protected String text = "";
  protected float fontSize;
  protected float lineWidth;
  protected int maxLines = 0;
  protected boolean wrapped = false;
  protected int lineSpacing = 10;

  protected int alignment = 0;

  protected static int round(float x)
  {
    // Rounds half up, for example 2.5 gives 3 and -2.5 gives -2.
    return (int)Math.floor(x + 0.5F);
  }

  protected final int scaleValue(int w, float originalSize, float currentSize)
  {
    // Example: w 10 with original size 20 and current size 30 gives 15.
    return round(new Float(w).floatValue() * currentSize / originalSize);
  }

  protected abstract float measure();

  public abstract void paint(Picture picture, RgbColor color);

  public static synchronized Picture createText(int iType, String strText, float fTextSize, int iAlign, RgbColor crForeground, RgbColor crBackground)
  {
    Picture result = null;

    // Only types 9, 10 and 13 fall through to rendering. Every other type returns null.
    switch (iType)
    {
    default:
      result = null;
      return null;
    case 9:
    case 10:
    case 13:
    }

    TextPainterImpl rndr = new TextPainterImpl();

    rndr.fontSize = fTextSize;
    rndr.text = strText;
    rndr.alignment = 2;

    // The measured width is cut to an int. The height is the font size cut to an int.
    result = new Picture((int)rndr.measure(), (int)rndr.fontSize);

    // crBackground, if given, fills the whole picture before the text is painted with
    // crForeground.
    if (crBackground != null)
    {
      Graphics g = result.getGraphics();

      RgbColor.applyTo(g, crBackground);
      g.fillRect(0, 0, result.getWidth(), result.getHeight());
    }

    rndr.paint(result, crForeground);

    return result;
  }

  public static synchronized Picture createDefaultText(int iType, String strText)
  {
    // Renders type 9 at size 80 in black on white.
    return createText(9, strText, 80.0F, 2, RgbColor.BLACK, RgbColor.WHITE);
  }
}
