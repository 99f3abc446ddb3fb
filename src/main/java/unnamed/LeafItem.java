package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Internal class with sub-level or cell logic.
 */
public final class LeafItem extends Item {

  //cell/child items use line wrapping
  private String[] wrappedLines = null;
  private Picture rightIcon = null;

  /**
   * Initializes a new sub-item in the given group with
   * the specified label.
   */
  public LeafItem(TreeView owner, String label) {
    super(owner,label);
  }

  /**
   * Wraps the label text of this item to the available width.
   */
  final void wrapText() {
    String lab = this.label;
    // The content width, less the left icon and its 2 px gap. The icon is reserved even when it
    // will not be drawn.
    int availWidth = owner.getItemWidth();
    if (icon != null) {
      availWidth -= (icon.getWidth() + 2);
    }
    wrappedLines = UiUtils.wrapText(lab,Theme.groupViewItemFont,availWidth);
  }

  public final void setRightIcon(Picture icon) {
    rightIcon = icon;
    // The owner is invalidated so the new icon is picked up on the next paint.
    owner.invalidate();
  }

  public final void paint(Graphics g, Point pos) {
    final int lineHeight = Theme.groupViewItemFont.font.getHeight();
    final Picture lIcon = icon;
    final Picture rIcon = rightIcon;
    final String[] lines = wrappedLines;

    //calc bounds for item
    bounds.x = pos.x;
    bounds.y = pos.y;
    bounds.width = owner.getItemWidth();
    // The height is one line per wrapped line, with at least one line and at least the icon
    // height. For example, 3 lines of 12 px give 36.
    bounds.height = lineHeight * ((lines==null)?1:lines.length);
    if (lIcon != null) {
      bounds.height = (bounds.height>lIcon.getHeight())?
        bounds.height:lIcon.getHeight();
    }

    if (selected) {
      //highlight background
      RgbColor.applyTo(g,Theme.groupViewSelBackground);
      g.fillRect(bounds.x,bounds.y,bounds.width,bounds.height);
      RgbColor.applyTo(g,Theme.groupViewItemForeground);
    }

    //render wrapped lines (left only)
    int drawX = bounds.x;
    // Left icons are drawn only when the view is active.
    if (owner.active) {
      if (lIcon != null) {
        // The icon is centred vertically within the item.
        Picture.draw(lIcon,g,drawX,pos.y+(bounds.height-lIcon.getHeight())/2);
        drawX+= lIcon.getWidth()+2;
      }
    }
    if (lines != null) {
      for (int i=0;i<lines.length;i++) {
        TextFont.draw(Theme.groupViewItemFont,g,
          lines[i],drawX,pos.y+(lineHeight*i));
      }
    }

    // The cursor advances by the item height plus a 1 px gap. The canvas's painted height is built
    // from this.
    pos.y += bounds.height + 1;

    //draw icon on right edge
    if (rIcon != null) {
      // This runs after pos.y has advanced, so the icon's bottom sits 2 px above the next item.
      // Its x is measured from 0 using the item width.
      Picture.draw(rIcon,g,bounds.width-rIcon.getWidth()-1,pos.y-rIcon.getHeight()-2);
    }
  } //end of paint method

} //end of LeafItem class
