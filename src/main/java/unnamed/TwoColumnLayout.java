/*
 * Lays children out in rows of two. Even indexes form a left column as wide as its widest enabled
 * child, and odd indexes form a right column that takes the remaining width. Every row gets the
 * same height, the tallest enabled child's, and rows stack from the top with vGap between them.
 * Preferred sizes follow the same pairing and are cached through Layout.
 */
package unnamed;

public final class TwoColumnLayout extends Layout {
    private int hGap = 0;
    private int vGap = 0;
    
    public TwoColumnLayout () {
	// The default gaps are 3 px across and 2 px down.
	this (3, 2);
    } /* TwoColumnLayout */


    public TwoColumnLayout (final int hGap, final int vGap) {
	this.hGap = hGap;
        this.vGap = vGap;
    } /* TwoColumnLayout */


    public final void layoutChildren (final Container parent) {
	
	int lcw = 0;

	final int ic = parent.getChildCount ();

	Widget wi;

	for (int i = 0; i < ic; ++i) {
	    if ((null != (wi = parent.getChild (i))) &&
                wi.isEnabled () &&
                (0 == (i % 2))) {
		lcw = Math.max (lcw, wi.getPreferredWidth ());
	    }
	}

	int rh = 0;

	for (int i = 0; i < ic; ++i) {
	    if ((null != (wi = parent.getChild (i))) && wi.isEnabled ())
		{ rh = Math.max (rh, wi.getPreferredHeight ()); }
        }

	int x = this.hGap;
        int y = this.vGap;
	// Three hGaps cover the left margin, the gap between columns and the right margin; example:
	// parent 200, left column 60 and hGap 3 give a 131 px right column starting at 66.
	final int rw = parent.getWidth2 () - lcw - (this.hGap * 3);
	
	for (int i = 0; i < ic; ++i) {
	    if ((null != (wi = parent.getChild (i))) && wi.isEnabled ()) {
		// The column is picked by raw index parity, so a disabled child does not shift later
		// children to the other column.
		if (0 == (i % 2))
		    { wi.setBounds (x, y, lcw, rh); }
		else {
		    wi.setBounds (x + lcw + this.hGap,
                                  y,
                                  rw,
                                  rh);
		    // A right-column child moves to the next row, as does a disabled one after its left child.
		    y += (rh + this.vGap);
		}
	    } else if ((1 == (i % 2)) && (null != (wi = parent.getChild (i - 1))) && wi.isEnabled ())
		{ y += (rh + this.vGap); }
        }
    } /* layoutChildren */


    public final int getPreferredWidth (final Container parent) {
	
        if (this.widthDirty) {
            this.widthDirty = false;

	    this.prefWidth = 0;
	    
	    int lcw = 0;
            int rcw = 0;

	    Widget widget;
	    int limit = parent.getChildCount ();
	    for (int idx = 0; idx < limit; ++idx) {
		if ((null != (widget = parent.getChild (idx))) && widget.isEnabled ()) {
		    if (0 == (idx % 2))
			{ lcw = Math.max (lcw, widget.getPreferredWidth ()); }
		    else
			{ rcw = Math.max (rcw, widget.getPreferredWidth ()); }
		}
	    }
	    
	    // The three hGaps match the margins and the column gap used in layoutChildren.
	    this.prefWidth = (lcw + rcw + this.hGap * 3);
	}

	return this.prefWidth;
    } /* getPreferredWidth */


    public final int getPreferredHeight (final Container parent) {

	if (this.heightDirty) {
            this.heightDirty = false;

	    this.prefHeight = 0;

	    Widget ll, rr;
	    
            int rh = 0;
            int nLines = 0;
            final int limit = parent.getChildCount ();

	    // Steps by pairs. A pair counts as a row only when its left child is enabled, and the
	    // right child's height is taken whether it is enabled or not.
	    for (int idx = 0; idx < limit; idx += 2) {
		
		if ((null != (ll = parent.getChild (idx))) && ll.isEnabled ()) {
                    final int lh = ll.getPreferredHeight ();

                    int rch = lh;
                    if ((idx + 1 < limit) && (null != (rr = parent.getChild (idx + 1)))) {
                        rch = Math.max (rch, rr.getPreferredHeight ());
		    }

                    ++nLines;
                    rh = Math.max (rh, rch);
		}
	    }
	    
            // Example: 3 rows, tallest 20 and vGap 2 give 3 * 22 - 2 = 64, with no gap after the
            // last row.
            this.prefHeight = (nLines * (rh + this.vGap)) - this.vGap;
	}

	return this.prefHeight;
    } /* getPreferredHeight */

} /* TwoColumnLayout */

    
 
    
/* EOF */
