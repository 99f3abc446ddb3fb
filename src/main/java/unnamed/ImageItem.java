package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Displays an optional image with optional label text.
 * A selection border may surround the image.
 * The image is centered by default (negative alignment for left,
 * positive for right).
 */
public final class ImageItem extends LinkItem {

  /**
   * Hit area for taps; it is filled during render and is valid only after the item has been drawn.
   */
  private HitRect bounds = new HitRect();
  Picture image = null;
  private int align = 0;


  /**
   * Associates an optional image with the item.
   * @param img the image for the content (may be null to clear an existing image)
   * @param alignment optional alignment of image relative to label
   */
  public final void setImage(Picture img, int alignment) {
    image = img;
    align = alignment;
  }


  /**
   * {@inheritDoc}
   */
  public final boolean renderContent(Graphics g, TextFont f, TextFont selFont,
    int maxWidth, Point curPos, Vector links, Point pt
  ) {
    boolean linkHighlighted = false;
    if (text!=null) {
      links.addElement(this);
    }
    if (image!=null) {
      int lineHeight = Math.max(f.font.getHeight(),selFont.font.getHeight());
      // If the image does not fit in the rest of the line, wrap first. A line advance uses the
      // taller of the two fonts.
      if ((maxWidth-curPos.x) < image.getWidth()) {
        //move draw pos to next line
        curPos.x = 0;
        curPos.y+= lineHeight;
      }
      if (align<0) { //left aligned
        bounds.x = curPos.x;
        bounds.y = curPos.y;
        Picture.draw(image,g,curPos.x,curPos.y);
        curPos.x+= image.getWidth();
        if (image.getHeight()>lineHeight) {
          // Left-aligned images leave the cursor on the same row, so y grows only by the part of
          // the image taller than a line. For example, a 30 px image on a 12 px line adds 18.
          curPos.y+= (image.getHeight()-lineHeight);
        }
      }
      else { //centered or right justified
        if (align==0) { //centered
          // Centres the image in the remaining width. For example, maxWidth 100, x 20 and image 40
          // gives 20+(100-20-40)/2 = 40.
          bounds.x = curPos.x+(maxWidth-curPos.x-image.getWidth())/2;
          bounds.y = curPos.y;
          Picture.draw(image,g,bounds.x,bounds.y);
        }
        else {
          bounds.x = maxWidth-image.getWidth();
          bounds.y = curPos.y;
          Picture.draw(image,g,bounds.x,bounds.y);
        }
        //move to next line
        curPos.x = 0;
        curPos.y+= image.getHeight();
      }
      // Hit testing needs label text and a tap point. A hit sets selected, and nothing here ever
      // clears it.
      if (text!=null && pt!=null) {
        bounds.width = image.getWidth();
        bounds.height = image.getHeight();
        linkHighlighted = bounds.contains(pt.x,pt.y);
        selected|= linkHighlighted;
      }
      // The border is drawn after the hit test, so a tap registered in this pass is shown at once.
      if (selected) {
        RgbColor.applyTo(g,selectionColor);
        g.drawRect(bounds.x,bounds.y,image.getWidth(),image.getHeight());
      }
    }
    return linkHighlighted;
  }

} //end of ImageItem class
