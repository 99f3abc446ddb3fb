/*
 * A plain tree row holding a label, an optional icon and a selection flag. It paints itself at the
 * shared point and records the area it covered in bounds. Each row knows its owning view, which it
 * notifies on selection and label changes, and its parent group, which addChild sets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Item {
    boolean selected = false;
    String label = null;
    public Picture icon = null;

    GroupItem parent = null;
    protected TreeView owner = null;
    protected HitRect bounds = new HitRect();

    
    public Item (final TreeView treeView, final String text) {

        this.owner = treeView;
	// owner must be set before this call because setLabel invalidates it.
	setLabel (text);
    } /* Item */


    public Item (final GroupItem parent, final String text) {

        // Takes the view from the parent but leaves the parent link to GroupItem.addChild.
        this (parent.owner, text);
    } /* Item */


    
    public final boolean isSelected () {

        return this.selected;
    } /* isSelected */


    public final void setSelected (final boolean select) {
	
        if (select == this.selected) {
	    return;
	}
        
        this.selected = select;

        if (select) {
	    // Only selecting is reported to the view; deselecting just clears the flag.
	    this.owner.setSelectedItem (this);
	}


        // In single-level mode a group and its first child select together. A child writes its
        // parent's flag directly, and a parentless group forwards to its first child, whose call
        // only writes that field, so the calls do not loop.
        if (this.owner.singleLevel)
	    { if (null != this.parent) { this.parent.selected = select; }
              else
	      {
		  if (this instanceof GroupItem) {
		      Item child = ((GroupItem)this).getChild(0);
		      if (null != child)
			  { child.setSelected (select); }
		      
		  }
	      }
	    }

	
	this.owner.invalidate();
    } /* setSelected */


    public final String getLabel () {
	
        return this.label;
    } /* getLabel */


    public final void setLabel (final String label) {

        if (null == label)
	    { return; }

        if (!label.equals (this.label)) {
            this.label = label;

            this.owner.invalidate();
        }
    } /* setLabel */


    public final void setIcon (final Picture icon) {

        
	// Unlike setLabel, this requests no invalidate.
	this.icon = icon;
    } /* setIcon */

    
    public void paint (final Graphics g, final Point p) {
	

        final Picture icon = this.icon;


        this.bounds.x = p.x;
        this.bounds.y = p.y;
        this.bounds.width = this.owner.getItemWidth();
        this.bounds.height = Theme.groupViewItemFont.font.getHeight();
	

        if (null != icon) {
            // The row grows to the icon's height when the icon is taller than the font.
            this.bounds.height = 
		(this.bounds.height > icon.getHeight()) ?
		this.bounds.height : icon.getHeight();
	}

	
        if (this.selected) {
            RgbColor.applyTo(g, Theme.groupViewSelBackground);
            g.fillRect (this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            RgbColor.applyTo(g, Theme.groupViewItemForeground);
	}

	// Content is indented 16 px, and bounds.x keeps that indent afterwards while bounds.width
	// stays the full item width.
	this.bounds.x += 16;
	int offsetX = this.bounds.x; 

        if (null != icon) {
	    Picture.draw(icon, g, this.bounds.x, p.y + (bounds.height - icon.getHeight()) / 2);
            offsetX += (icon.getWidth() + 2);
	}

      
        TextFont.draw(Theme.groupViewItemFont, g, this.label, offsetX, p.y);

        // Moves the shared point below this row plus a 1 px border, so the next row starts there.
        p.y += this.bounds.height + 1;	/* border */
    } /* paint */

} /* Item */

    
 
    
/* EOF */
