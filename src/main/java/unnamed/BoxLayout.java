/*
 * Arranges every enabled child in one horizontal row at its preferred size, separated by gap. The
 * row is placed in the parent by alignment and centered vertically. The cached preferred width and
 * height are also the extent of the row that layoutChildren positions, so both sizes are computed
 * first.
 */
package unnamed;

public final class BoxLayout extends Layout {

    /** The alignment of this box. */
    private int alignment = 3;
    private int gap = 5;
    private int padding = 5;

    
    public BoxLayout () {
	this (3);
    } /* BoxLayout */


    public BoxLayout (final int alignment) {

	this (alignment, 5, 5);
    } /* BoxLayout */


    public BoxLayout (final int alignment,
                      final int gap,
                      final int padding) {

	this.gap = gap;
	this.padding = padding;
	this.alignment = alignment;
    } /* BoxLayout */


    public final void layoutChildren (final Container parent) {

        final int width = getPreferredWidth (parent);
	final int height = getPreferredHeight (parent);

	// 1 aligns left, 2 aligns right, anything else centers.
	int x = 0;
        switch (this.alignment) {
            case 1:
                x = 0;
                break;
            case 2:
                // Right alignment starts one gap further left so the row's trailing gap still
                // fits.
                x = parent.getWidth2 () - width - this.gap;
                break;
            default:
                // Preferred width counts a gap before the first child and after each one, so
                // centering leaves equal gaps at both ends; example: parent 100 and width 50 give
                // x 25 and the first child at 30.
                x = (parent.getWidth2 () - width) / 2;
                break;
        }

	int y = (parent.getHeight2 () - height) / 2;

	Widget w;
        final int ic = parent.getChildCount ();
	
	int wd;
        for (int i = 0; i < ic; ++i) {
            if ((null != (w = parent.getChild (i))) && w.isEnabled ()) {
                wd = w.getPreferredWidth ();

		// Children are offset by padding from y because the preferred height includes padding
		// above and below.
		w.setBounds (x + this.gap, y + padding, wd, w.getPreferredHeight ());

                x += (wd + this.gap);
            }
        }
    } /* layoutChildren */


    public final int getPreferredWidth (final Container parent) {

        if (this.widthDirty) {
            this.widthDirty = false;

	    // Starts with one leading gap; each enabled child then adds its width plus a trailing gap.
	    this.prefWidth = this.gap;

	    Widget widget;
	    final int limit = parent.getChildCount ();
	    for (int idx = 0; idx < limit; ++idx) {

		if ((null != (widget = parent.getChild (idx))) && widget.isEnabled ())
		    { this.prefWidth += (widget.getPreferredWidth () + this.gap); }
		
	    }
        }

        return this.prefWidth;
    } /* getPreferredWidth */


    public final int getPreferredHeight (final Container parent) {
	
        if (this.heightDirty) {
            this.heightDirty = false;
            this.prefHeight = 0;

            Widget widget;
	    final int limit = parent.getChildCount ();
	    for (int idx = 0; idx < limit; ++idx) {

		if ((null != (widget = parent.getChild (idx))) && widget.isEnabled ()) {
                    this.prefHeight = Math.max (this.prefHeight,
						widget.getPreferredHeight ());
		}
	    }
            // Padding is added twice, above and below the tallest child.
            this.prefHeight += (this.padding << 1);
        }

        return this.prefHeight;
    } /* getPreferredHeight */

} /* BoxLayout */

    
 
    
/* EOF */
