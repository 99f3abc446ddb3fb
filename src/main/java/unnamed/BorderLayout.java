/*
 * Places up to five children by tag: 3 along the top, 4 along the bottom, 1 at the right, 2 at the
 * left and 5 in the space left over. layoutChildren cuts the parent in a fixed order: north and
 * south at full width, then east and west in the band between them, then the center, so later
 * regions get only what earlier ones leave. Absent or disabled children take no space. The
 * preferred sizes are cached through Layout until it is invalidated.
 */
package unnamed;

public final class BorderLayout extends Layout {
    private int hGap = 0;
    private int vGap = 0;

    
    public BorderLayout() {
	this (0, 0);
    } /* BorderLayout */


    public BorderLayout (final int hGap, final int vGap) {

	this.hGap = hGap;
        this.vGap = vGap;
    } /* BorderLayout */


    /**
     * Returns the first child with a matching tag, or null. A disabled match is still returned, so
     * callers test isEnabled, and later children with that tag are never reached.
     */
    private static Widget findChild (final Container parent, final int id) {

        int ic = parent.getChildCount ();
        for (int i = 0; i < ic; ++i) {
            final Widget w = parent.getChild (i);
            if ((null != w) && (w.getTag () == id))
		{ return w; }
        }
        
        return null;
    } /* findChild */


    public final void layoutChildren (final Container parent) {

        // x and y track the top-left corner of the free area; width and height track its right and
        // bottom edges.
        int x = 0;
        int y = 0;

        int height = parent.getHeight2 ();
        int width = parent.getWidth2 ();

	Widget w;
        if ((null != (w = findChild (parent, 3 /* north */))) &&
            w.isEnabled ()) {
            final int h = w.getPreferredHeight ();

            w.setBounds (0, 0, width, h);

            // Example: a 10 px north child with vGap 2 moves the free top to 12.
            y += (h + this.vGap);
        }


        if ((null != (w = findChild (parent, 4 /* south */))) &&
            w.isEnabled ()) {
            final int h = w.getPreferredHeight ();

            w.setBounds (0, height - h, width, h);

            // East, west and center now stop vGap above the south child.
            height -= (h + this.vGap);
        }


        if ((null != (w = findChild (parent, 1 /* east */))) &&
            w.isEnabled()) {
            final int b = w.getPreferredWidth ();

            w.setBounds (width - b, y, b, height - y);

            width -= (b + this.hGap);
        }

        if ((null != (w = findChild (parent, 2 /* west */))) &&
            w.isEnabled ()) {
            final int b = w.getPreferredWidth ();

            w.setBounds (0, y, b, height - y);

            x += (b + this.hGap);
        }

        if ((null != (w = findChild (parent, 5 /* center */))) &&
            w.isEnabled ()) {
            // The center fills the rest, whatever its own preferred size.
            w.setBounds (x, y, width - x, height - y);
        }
    } /* layoutChildren */


    public final int getPreferredWidth (final Container parent) {
	
        if (this.widthDirty) {
            this.widthDirty = false;
            this.prefWidth = 0;

	    Widget w;

            // Side and center widths add up, each side with its gap; example: 20, 30 and 50 with
            // hGap 4 give 108.
            if ((null != (w = findChild (parent, 1 /* east */))) &&
                w.isEnabled ())
		{ this.prefWidth += (w.getPreferredWidth () + this.hGap); }

            if ((null != (w = findChild (parent, 2 /* west */))) &&
                w.isEnabled ())
		{ this.prefWidth += (w.getPreferredWidth () + this.hGap); }

            if ((null != (w = findChild (parent, 5 /* center */))) &&
                w.isEnabled ())
		{ this.prefWidth += w.getPreferredWidth (); }

            // North and south span the full width, so they can only raise the total.
            if ((null != (w = findChild (parent, 3 /* north */))) &&
                w.isEnabled ())
		{ this.prefWidth = Math.max (w.getPreferredWidth (), this.prefWidth); }

            if ((null != (w = findChild (parent, 4 /* south */))) &&
                w.isEnabled ())
		{ this.prefWidth =
		      Math.max (w.getPreferredWidth (), this.prefWidth); }
        }

        return this.prefWidth;
    } /* getPreferredWidth */


    public final int getPreferredHeight (final Container parent) {

        if (this.heightDirty) {
            this.heightDirty = false;
            this.prefHeight = 0;

	    Widget w;
            if ((null != (w = findChild (parent, 1 /* east */))) &&
                w.isEnabled ())
		{ this.prefHeight = Math.max (w.getPreferredHeight (), this.prefHeight); }

            if ((null != (w = findChild (parent, 2 /* west */))) &&
                w.isEnabled ())
		{ this.prefHeight = Math.max (w.getPreferredHeight (), this.prefHeight); }

            if ((null != (w = findChild (parent, 5 /* center */))) &&
                w.isEnabled ())
		{ this.prefHeight = Math.max (w.getPreferredHeight (), this.prefHeight); }

            if ((null != (w = findChild (parent, 3 /* north */))) &&
                w.isEnabled ())
		{ this.prefHeight += (w.getPreferredHeight () + this.vGap); }

            if ((null != (w = findChild (parent, 4 /* south */))) &&
                w.isEnabled ())
		{ this.prefHeight += (w.getPreferredHeight() + this.vGap); }
        }

        return this.prefHeight;
    } /* getPreferredHeight */

} /* BorderLayout */

    
 
    
/* EOF */
