/*
 * Places enabled children in equal cells, wraps to a new line after a fixed number of cells, and
 * centers each line horizontally. The cell size comes from the largest enabled child in each
 * direction, and the same per-line count feeds both the layout and the preferred width.
 */
package unnamed;

/**
 * Equal cells sized to the largest enabled child, filled row by row. rows <= 0 derives the count
 * from the child count; with neither count given, the default columns of 1 stays.
 */
public final class GridLayout extends Layout {
    private int columns = 1;
    private int rows = 0;
    private int hGap = 5;
    private int vGap = 5;

    
    public GridLayout (final int columns,
                       final int rows,
                       final int hGap,
                       final int vGap) {
	
        // A non-positive columns is stored only when rows is positive, so the divisions by columns
        // and by rows below never see zero.
        if ((0 < columns) || (0 < rows))
            { this.columns = columns; }
        this.rows = rows;

	this.hGap = hGap;
	this.vGap = vGap;
    } /* GridLayout */
    

    public final void layoutChildren (final Container parent) {
	
	final int ic = parent.getChildCount ();

        // rc is the number of cells per line: rows when positive, otherwise the child count
        // divided by columns and rounded up; example: 7 children and 2 columns give 4.
        int rc = this.rows;

        if (rc <= 0) {
            rc = ic / this.columns;

            if (0 != (ic % columns))
		{ ++rc; }
        }

	final int width = maxChildWidth (parent);
	final int height = maxChildHeight (parent);

	// Centers one line of rc cells; example: parent 200, cells 30 wide, hGap 5 and rc 4 give (200
	// - 120 - 15) / 2 = 32.
	int x = (parent.getWidth2 () - width * rc - this.hGap * (rc - 1)) / 2;
	int start = x;

        int y = this.vGap;

	Widget w;
	for (int i = 0; i < ic; ++i) {
	    if ((null != (w = parent.getChild (i))) && w.isEnabled ()) {

                // The wrap test uses the raw child index, so a disabled child counts toward the
                // line length without taking a cell.
                if ((0 != i) && (0 == (i % rc))) {
                    x = start;
                    y += (height + this.vGap);
                }

                w.setBounds (x, y, width, height);
                x += (width + this.hGap);
            }
        }
    } /* layoutChildren */

        
    /**
     * Widest preferred width over enabled children, or 0 when there are none.
     */
    private static int maxChildWidth (final Container parent) {
	int width = 0;

	final int ic = parent.getChildCount ();

	Widget w;
	for (int i = 0; i < ic; ++i) {
	    if ((null != (w = parent.getChild (i))) && w.isEnabled ())
		{ width = Math.max (width, w.getPreferredWidth ()); }
	}

	return width;
    } /* maxChildWidth */

    
    private static int maxChildHeight (final Container parent) {

	int height = 0;

	final int ic = parent.getChildCount ();

	Widget w;
	for (int i = 0; i < ic; ++i) {
	    if ((null != (w = parent.getChild (i))) && w.isEnabled ())
		{ height = Math.max (height, w.getPreferredHeight ()); }
	}

	return height;
    } /* maxChildHeight */


    public final int getPreferredWidth (final Container parent) {

	if (this.widthDirty) {
            this.widthDirty = false;

            // Cells across are rows when positive, otherwise the child count over columns, rounded
            // up. Each cell then adds its width plus a gap, with one leading gap; example: 4 cells
            // of 30 with hGap 5 give 145.
            this.prefWidth = this.rows;
            if (this.prefWidth <= 0) {
                final int ic = parent.getChildCount ();

                this.prefWidth = ic / this.columns;
                
		if (0 != (ic % this.columns))
		    { ++this.prefWidth; }
	    }

            this.prefWidth =
		(this.prefWidth * (maxChildWidth (parent) + this.hGap)) +
		this.hGap;
	}

        return this.prefWidth;
    } /* getPreferredWidth */


    public final int getPreferredHeight (final Container parent) {
	
	if (this.heightDirty) {
            this.heightDirty = false;

            // Cells down are columns when positive, otherwise the child count over rows, rounded
            // up, followed by the same cell-plus-gap sum with vGap.
            this.prefHeight = this.columns;
            if (this.prefHeight <= 0) {
                final int ic = parent.getChildCount ();

                this.prefHeight = ic / this.rows;
                
		if (0 != (ic % this.rows))
		    { ++this.prefHeight; }
	    }

            this.prefHeight =
		(this.prefHeight * (maxChildHeight (parent) + this.vGap)) +
		this.vGap;
	}

        return this.prefHeight;
    } /* getPreferredHeight */

} /* GridLayout */

    
 
    
/* EOF */
