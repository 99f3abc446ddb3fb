/*
 * A tree row that heads a group. It paints a header bar with an expand-state icon, its label, a
 * right-aligned text and an optional centered icon, and then, when expanded, paints each child
 * directly below it. Painting shares one Point, and each row moves p.y down past itself, so the
 * group and its children stack in order. The child Vector is guarded by locking on it, and the two
 * state icons by locking on the item. Every change except addChild invalidates the owning view,
 * and setExpanded also reports the new state to the view's toggle listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GroupItem extends Item {
    /**
     * Shown right-aligned in the header; setText never stores null.
     */
    public String text = "";
  
    boolean expanded = false;
    /**
     * When set, replaces the category background for an unselected header; the selection
     * background always wins.
     */
    public RgbColor background = null;

    private Picture openIcon = null;
    private Picture closedIcon = null;

    /**
     * Holds Item entries; a null entry is skipped by paint.
     */
    protected Vector children = new Vector();

    
    public GroupItem (TreeView owner, String labelText) {
	
        super (owner, labelText);
    } /* GroupItem */

    public final void paint (final Graphics g, final Point p) {
	
        final int width = this.owner.getItemWidth();

        this.bounds.x = p.x;
        this.bounds.y = p.y;
        this.bounds.width = width;
        // The header is always one line of the category font high; icons are centered in it but do
        // not enlarge it.
        this.bounds.height = Theme.groupViewCatgFont.font.getHeight();

        int offsetX = 1;
        final Picture i = this.icon;
        Picture stateIcon = null;

	// Pick the icon for the current state.
	synchronized (this) {
	    // Read under the same lock that setIcons writes under, so the open and closed pair is
	    // never seen half-updated.
	    stateIcon = this.expanded ? this.openIcon : this.closedIcon;
	}

	RgbColor bkgn = Theme.groupViewSelBackground;
        if (!this.selected) {
	    bkgn = this.background == null ? Theme.groupViewCatgBackground : this.background;
	}

	
        // Draw the background color.
	RgbColor.applyTo(g, bkgn);
        g.fillRect (p.x, p.y, width, this.bounds.height);

	
	if ((null != stateIcon) && (null != stateIcon.getImage())) {
            Picture.draw(stateIcon, g, p.x + 1, p.y + (this.bounds.height - stateIcon.getHeight()) / 2);
            offsetX += (stateIcon.getWidth() + 2);
	}

	RgbColor.applyTo(g, Theme.groupViewCatgForeground);
        TextFont.draw(Theme.groupViewCatgFont, g, this.label, p.x + offsetX, p.y);

	// The text is right-aligned with 3 px of margin. The strip behind it is cleared first so it
	// covers any label that ran long. Example: text 20 px wide gives textSpan 23, and a 26 px
	// strip is filled at the right edge.
	final int textSpan = Theme.groupViewCatgFont.stringWidth (this.text) + 3;

        RgbColor.applyTo(g, bkgn);
        g.fillRect (this.bounds.x + width - textSpan - 3, p.y, textSpan + 3, this.bounds.height);

	RgbColor.applyTo(g, Theme.groupViewCatgForeground);
        TextFont.draw(Theme.groupViewCatgFont,
                             g,
                             this.text,
                             this.bounds.x + width - textSpan,
                             p.y);

	
	// This icon is centered over the full row width and drawn last, so it lies on top of the label
	// and text.
	if (null != i) {
            Picture.draw(i, g,
			 p.x + (this.bounds.width - i.getWidth()) / 2,
			 p.y + (this.bounds.height - i.getHeight()) / 2);
	}

	
        // In single-level mode no 1 px border is left below the header.
        if (this.owner.singleLevel) {
            p.y += this.bounds.height; /* border */
        } else {
            p.y += (this.bounds.height + 1); /* border */
        }

	
        if (!this.expanded)
	    { return; }

	
        Item ii = null;
        // The size is read once, but getChild checks the bounds again and returns null, so a child
        // removed meanwhile is skipped.
        final int limit = this.children.size();

	for (int idx = 0; idx < limit; ++idx) {
            ii = getChild (idx);

	    if (null != ii) {
                ii.paint (g, p);
	    }
	}
    } /* paint */


    public final void setText (final String s) {
	
        // Null counts as empty text, and an unchanged value returns early without a repaint.
        final String sTmp = (null == s) ? "" : s;

        if (true == this.text.equals(sTmp))
	    { return; }

        this.text = sTmp;

	this.owner.invalidate();
    } /* setText */


    public final void setIcons (Picture op, final Picture cl) {
	synchronized (this) {
	    this.openIcon = op;
	    this.closedIcon = cl;
	}

	
	this.owner.invalidate();
    } /* setIcons */

    
    public final boolean isExpanded () {
	
        return this.expanded;
    } /* isExpanded */

    
    public final void setExpanded (final boolean expanded) {

        if (this.expanded == expanded)
	    { return; }

        this.expanded = expanded;

	// The listener runs after the state has changed and while the view is locked, so listener code
	// holds that lock.
	this.owner.invalidate();

	final TreeView view = this.owner;
	final boolean state = expanded;
	final GroupItem item = this;
	
	synchronized (view) {
	    if (null != view.toggleListener)
		{ view.toggleListener.onToggle (item, state); }
	}
	
    } /* setExpanded */


    public final void addChild (Item i, final int pos) {
	
        // The parent link is set here rather than in Item's constructor; a null item is still
        // inserted.
        if (null != i) {
	    i.parent = this;
	}

	
	synchronized (this.children) {
            // A negative pos appends, while a pos beyond the size makes Vector throw
            // ArrayIndexOutOfBoundsException; no invalidate follows, unlike removal.
            this.children.insertElementAt (i, (pos < 0) ? this.children.size() : pos);
	}
	
    } /* addChild */


    public final void removeChild (final Item i) {
	synchronized (this.children) {
	    this.children.removeElement (i);
	}
	
	this.owner.invalidate();
    } /* removeChild */


    public final void removeAllChildren () {
	synchronized (this.children) {
	    this.children.removeAllElements ();
	}
	this.owner.invalidate();
    } /* removeAllChildren */


    public final Item getChild (final int index) {
	
	synchronized (this.children) {
            // An out-of-range index gives null rather than an exception.
            return ((index < 0) || (index >= this.children.size())) ? null : (Item)(this.children.elementAt (index));
	}
    } /* getChild */


    public final int getChildCount () {
        int limit;
	synchronized (this.children) {
	    limit = this.children.size();
	}

	
        return limit;
    } /* getChildCount */

} /* GroupItem */
