/*
 * Base for layouts that cache preferred width and height. Each getter recomputes only while its
 * dirty flag is set, and invalidate sets both flags.
 */
package unnamed;

public abstract class Layout {
    
    protected int prefWidth = 0;
    protected int prefHeight = 0;
    
    protected boolean widthDirty = true;
    protected boolean heightDirty = true;


    public final void invalidate () {

        this.widthDirty = true;
        this.heightDirty = true;
    } /* invalidate */


    public abstract void layoutChildren (final Container parent);
    public abstract int getPreferredHeight (final Container parent);
    public abstract int getPreferredWidth (final Container parent);

} /* Layout */

    
 
    
/* EOF */
