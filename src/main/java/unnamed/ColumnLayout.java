/*
 * Stacks enabled children top to bottom at their preferred heights, all given one common width,
 * and positions the column in the parent by alignment. The cached preferred width and height drive
 * the layout. A change in any child therefore needs invalidate on this layout before the next
 * pass.
 */
package unnamed;

public final class ColumnLayout extends Layout {
    
    /** The alignment of this box. */
    private int alignment = 3;
    private int padding = 1;
    private int gap = 1;

    
    public ColumnLayout() {

	this (3);
    } /* ColumnLayout */
    

    /**
     * Constructor.
     */
    public ColumnLayout (final int flow) {

        this (flow, 1, 1);
    } /* ColumnLayout */


    /**
     * Constructor.
     */
    public ColumnLayout (final int flow, final int padding, final int gap) {

        // padding is horizontal, on both sides; gap is vertical, between children.
        this.padding = padding;
        this.gap = gap;
	
	this.alignment = flow;
    } /* ColumnLayout */


    public final void layoutChildren (final Container parent) {

	// The shared width is the widest enabled child plus padding on both sides, capped at the
	// parent width less both paddings; example: widest 40 and padding 1 give 42, but a 40 px
	// parent caps it at 38.
	int width = getPreferredWidth (parent);
	final int height = getPreferredHeight (parent);

	if (width > parent.getWidth2() - (this.padding << 1))
	    { width = parent.getWidth2() - (this.padding << 1); }

	// The column is centered horizontally whatever the alignment.
	int x = (parent.getWidth2 () - width) / 2;
	int y = gap;

	// 1 aligns to the top, 2 to the bottom, anything else centers.
        switch (this.alignment) {
            case 1:
                y = this.gap;
                break;
            case 2:
                // Preferred height already holds a gap after the last child, so bottom alignment
                // leaves that gap at the bottom edge.
                y = parent.getHeight2 () - height;
                break;
            default:
                y = (parent.getHeight2 () - height) / 2;
		
                // Keeps the first child from starting above gap when the column is taller than the
                // parent; the lower children then run past the bottom.
                if (y < this.gap)
		    { y = this.gap; }
                break;
        }

        final int ic = parent.getChildCount ();
	
	Widget w;

        for (int i = 0; i < ic; ++i) {

            if ((null != (w = parent.getChild (i))) && w.isEnabled ()) {

                final int wh = w.getPreferredHeight ();

                w.setBounds (x, y, width, wh);

                y = y + wh + this.gap;
            }
        }
    } /* layoutChildren */


    public final int getPreferredWidth (final Container parent) {
	
	if (this.widthDirty) {
            this.widthDirty = false;

            this.prefWidth = 0;

	    final int ic = parent.getChildCount ();
	    Widget widget;
	    for (int i = 0; i < ic; ++i) {
		if ((null != (widget = parent.getChild (i))) && widget.isEnabled ())
		    { this.prefWidth = Math.max (this.prefWidth, widget.getPreferredWidth ()); }
	    }

            // Both side paddings are added once the widest child is known.
            this.prefWidth += (this.padding << 1);
        }

	return this.prefWidth;
    } /* getPreferredWidth */


    public final int getPreferredHeight (final Container parent) {
	
        if (this.heightDirty) {
            this.heightDirty = false;

            // One leading gap, then each enabled child adds its height and a trailing gap;
            // example: heights 10 and 20 with gap 1 give 33.
            this.prefHeight = this.gap;

	    final int ic = parent.getChildCount ();
	    Widget w;

	    for (int i = 0; i < ic; ++i) {

		if ((null != (w = parent.getChild (i))) && w.isEnabled ())
		    { this.prefHeight += (w.getPreferredHeight () + this.gap); }
	    }
        }

	return this.prefHeight;
    } /* getPreferredHeight */

} /* ColumnLayout */

    
 
    
/* EOF */
