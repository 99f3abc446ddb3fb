package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws one or more lines of wrapped text. If the text is
 * selected (i.e. user clicks on any of the lines) all the text is
 * highlighted.
 * <p>
 * The paragraph can optionally have a background fill color, as well as
 * a text color.
 */
public final class ParagraphItem extends LinkItem {

  /**
   * Optional text color - default is black.
   */
  RgbColor color = null;

  /**
   * Optional paragraph text - default is null.
   */
  String paragraph = null;

  /**
   * Optional alignment - default is centered (negative for left,
   * positive for right).
   */
  int align = 0;

  /**
   * Paragraph background color - only set this color if you want to
   * draw a fill colored background through-out the paragraph (not drawn
   * if the paragraph is rendered with selected state).
   */
  RgbColor backgroundColor = null;

  private String[] lines = null; //var to hold wrapped lines
  private boolean wrapped = false; //var to track if prev renderPageItem call wrapped a (sub)string


  /**
   * {@inheritDoc}
   */
  public final boolean renderContent(Graphics g, TextFont f, TextFont sf,
    int maxWidth, Point curPos, Vector links, Point pt
  ) {
    boolean paragraphSelected = false;
    final int startX = curPos.x;
    final int startY = curPos.y;
    // Selectable paragraphs are measured and drawn with the selection font.
    TextFont fnt = (text!=null)?sf:f;
    if (text!=null) {
      links.addElement(this);
    }

    //re-build lines string array if needed
    if (needsLayout || lines==null) {
      //re-calc the paragraph lines
      if (paragraph==null || paragraph.length()<=0) {
        //carriage-return and exit
        curPos.x = 0;
        // An empty paragraph takes one line and leaves lines null, so this check runs again on
        // every render.
        curPos.y+= fnt.font.getHeight();
        return false;
      }

      Vector v = new Vector();
      String s = paragraph;
      // The first line gets only the width left after curPos.x, because the paragraph may continue
      // a line already in use.
      String renderStr = UiUtils.fitPrefix(s,fnt,(maxWidth - curPos.x));
      // When nothing fits, an empty first line is stored, so the text starts on the next line.
      int maxChars = (renderStr==null)?0:renderStr.length();
      if (maxChars>0) {
        v.addElement(renderStr);
        s = s.substring(maxChars); //get remnants of paragraph
      }
      else {
        //none of the line can fit
        v.addElement("");
      }
      // Records whether text remains after the first line; this decides the cursor position at the
      // end.
      wrapped = (s!=null && s.length()>0); //true if we need to page more lines

      //write remaining string into the wrapped lines
      if (wrapped) {
        // Later lines use the full maxWidth.
        String[] wrapRes = UiUtils.wrapText(s,fnt,maxWidth);
        if (wrapRes!=null) {
          for (int i=0; i<wrapRes.length; i++) {
            v.addElement(wrapRes[i]);
          }
        }
      }
      //convert resulting vector to internal lines array
      lines = new String[v.size()];
      v.copyInto(lines);
      // Lines stay cached until needsLayout is set. A new paragraph or width needs a relayout to
      // take effect.
      v.removeAllElements();
    }

    //render wrapped text lines
    RgbColor.applyTo(g,(color==null)?RgbColor.BLACK:color);
    for (int i=0; i<lines.length; i++) {
      if (i>0) { //carriage return for each line
        curPos.x = 0;
        curPos.y+= fnt.font.getHeight();
      }
      //pad left for right justify/center align
      int startXPos = curPos.x;
      int width = fnt.stringWidth(lines[i]);
      if (align>0) {
        startXPos = curPos.x + (maxWidth - curPos.x - width);
      }
      else if (align==0) {
        // Centring uses the width after curPos.x. For example, maxWidth 120, x 0 and width 60
        // starts at 30.
        startXPos = curPos.x + (maxWidth - curPos.x - width)/2;
      }
      //draw background fill if needed
      if (backgroundColor!=null && !selected) {
        RgbColor.applyTo(g,backgroundColor);
        // The fill is inset 1 px at the top and bottom of each line.
        g.fillRect(startXPos,(curPos.y+1),width,(fnt.font.getHeight()-2));
        RgbColor.applyTo(g,(color==null)?RgbColor.BLACK:color);
      }
      if (selected) {
        //selected style is to fill the background (i.e. unlike image/labels
        //which only draw a border)
        RgbColor.applyTo(g,selectionColor);
        g.fillRect(startXPos,(curPos.y+1),width,(fnt.font.getHeight()-2));
        RgbColor.applyTo(g,textColor);
      }
      TextFont.draw(fnt,g,lines[i],startXPos,curPos.y);
      //check if this string was selected
      if (text!=null && pt!=null &&
          pt.x>=startXPos && pt.x<=(startXPos + width) && pt.y>=curPos.y ) {
        // A tap counts when it falls inside this line's text width and line height.
        boolean lineSelected = (pt.y<=(curPos.y + fnt.font.getHeight()));
        if (lineSelected && !selected) {
          //redraw with new selected style - reset to start of paragraph
          curPos.x = startX;
          curPos.y = startY;
          //redraw the whole paragraph in selected style
          selected = true;
          needsLayout = false;
          // On the first hit, the whole paragraph is redrawn from its start in selected style,
          // reusing the cached lines. Because selected is now true, the nested call does not
          // recurse again.
          renderContent(g,f,sf,maxWidth,curPos,links,pt);
          return true; //exit now
        }
        paragraphSelected|= lineSelected;
      }
    }

    //position for next call carefully
    if (align<0) { //left aligned
      // For left alignment with several lines, the cursor ends after the last line's text, so the
      // next item continues on that row.
      if (1!=lines.length) {
        if (lines.length>1) {
          curPos.x+= fnt.stringWidth(lines[lines.length-1]);
        }
        return paragraphSelected;
      }
      // A single unwrapped line also leaves the cursor right after its text.
      if (!wrapped) { //end at start of next character
        curPos.x+= fnt.stringWidth(lines[0]);
        return paragraphSelected;
      }
    }
    // All other cases end with a line break.
    curPos.x = 0;
    curPos.y+= fnt.font.getHeight();

    return paragraphSelected;
  }

} //end of ParagraphItem class
