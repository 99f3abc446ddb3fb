package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The bar code painter behind TextPainter: the text as a Code 128 symbol (code set B, printable
 * ASCII). measure() gives its width in pixels, and paint() draws the bars over the picture's full
 * height.
 */
final class TextPainterImpl extends TextPainter
{
  /**
   * Bar and space widths in modules, six digits for each symbol value 0 to 106. The stop symbol
   * (106) is last and has a seventh digit, its closing bar.
   */
  private static final String PATTERNS =
      "212222222122222221121223121322131222122213122312132212221213221312231212112232122132122231"
    + "113222123122123221223211221132221231213212223112312131311222321122321221312212322112322211"
    + "212123212321232121111323131123131321112313132113132311211313231113231311112133112331132131"
    + "113123113321133121313121211331231131213113213311213131311123311321331121312113312311332111"
    + "314111221411431111111224111422121124121421141122141221112214112412122114122411142112142211"
    + "241211221114413111241112134111111242121142121241114212124112124211411212421112421211212141"
    + "214121412121111143111341131141114113114311411113411311113141114131311141411131211412211214"
    + "2112322331112";

  /**
   * The symbol values: start B (104), one per character, the check value, then stop (106). A
   * character outside ' ' to DEL is sent as '?'.
   */
  private int[] encode()
  {
    int length = text.length();
    int[] codes = new int[length + 3];
    int sum = codes[0] = 104;
    for (int i = 1; i <= length; i++)
    {
      int c = text.charAt(i - 1) - 32;
      codes[i] = (c < 0 || c > 95) ? '?' - 32 : c;
      sum += codes[i] * i;
    }
    codes[length + 1] = sum % 103;
    codes[length + 2] = 106;
    return codes;
  }

  protected float measure()
  {
    // A module is 2 pixels at the default height of 80 and follows the height, at least 1.
    lineWidth = Math.max(1, scaleValue(2, 80.0F, fontSize));
    // 11 modules a symbol, 2 more for the stop bar, and a quiet zone of 10 on each side.
    return lineWidth * (11 * (text.length() + 3) + 2 + 20);
  }

  public void paint(Picture picture, RgbColor color)
  {
    Graphics g = picture.getGraphics();
    RgbColor.applyTo(g, color);

    int module = (int)lineWidth;
    int x = 10 * module;
    int[] codes = encode();
    for (int i = 0; i < codes.length; i++)
    {
      int start = codes[i] * 6;
      String widths = PATTERNS.substring(start, (106 == codes[i]) ? start + 7 : start + 6);
      // Even positions are bars, odd ones spaces.
      for (int j = 0; j < widths.length(); j++)
      {
        int w = (widths.charAt(j) - '0') * module;
        if (0 == (j & 1)) g.fillRect(x, 0, w, picture.getHeight());
        x += w;
      }
    }
  }
}
