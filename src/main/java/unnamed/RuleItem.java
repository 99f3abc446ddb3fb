package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A horizontal rule or line.
 * By default, it is a gray horizontal line that spans the entire
 * column width.
 */
public final class RuleItem extends PageItem {

  /**
   * The scale factor for this rule - at a scale factor of
   * 1.0 (the default), the rule is drawn to the column border.
   * Default value = 1.0.
   */
  double scale = 1.0;

  /**
   * Optional color for the rule - default is mid-gray.
   */
  RgbColor color = null;

  /**
   * Optional alignment - default is centered (negative for left,
   * positive for right).
   */
  int align = 0;


  /**
   * {@inheritDoc}
   */
  public final boolean renderContent(Graphics g, TextFont f, TextFont sf,
    int maxWidth, Point curPos, Vector links, Point pt
  ) {
    // The 4 px above and the 1+3 px below give the rule 8 px of vertical space in total.
    curPos.y+= 4;
    double width = maxWidth - curPos.x;
    RgbColor.applyTo(g,color==null?RgbColor.GRAY:color);
    if (align<0) {
      g.fillRect(curPos.x,curPos.y,(int)(width*scale),1);
    }
    else if (align==0) {
      // The line is offset by half the unused width. For example, a width of 200 at scale 0.5
      // draws 100 px starting at x+50.
      g.fillRect((int)(curPos.x+(width-(width*scale))/2.0),curPos.y,
        (int)(width*scale),1);
    }
    else {
      // Right alignment makes the scaled line end exactly at maxWidth.
      g.fillRect((int)(maxWidth-(width*scale)),curPos.y,(int)(width*scale),1);
    }
    curPos.x = 0;
    curPos.y+= 1+3; //skip height of rule and small margin
    return false;
  }

} //end of RuleItem class
