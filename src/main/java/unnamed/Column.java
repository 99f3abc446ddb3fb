package unnamed;

/**
 * <p>This is a Title Column used by the HeaderBar class.</p>
 * 
 */
public final class Column{
    /**
     * <p>The column's label, the name of the column.</p>
     * 
     */
    public String label;
    
    /**
     * <p>The column's align.</p>
     * 
     */
    public int align;
    
    /**
     * <p>The column's width.</p>
     * 
     */
    public int width;
    
    /**
     * <p>The column's ratio.</p>
     * 
     */
    public double ratio = 0.0;
    
    /**
     * <p>The default constructor.</p>
     * @param bar The parent title bar.
     * @param label The label.
     * @param align The item alignment.
     * @param ratio If 1 or greater, this is the amount of pixels to reserve.
     * Otherwise represents the ratio of the width to use in the column.
     */
    public Column(HeaderBar bar, String label, int align,double ratio)
    {
        this.label = label;
        this.align = align;
        // A value of 1 or more is a fixed pixel width, truncated, with ratio left at 0.0. A
        // smaller value is a ratio, and the width stays 0 until HeaderBar.setSize.
        if(ratio >= 1.0){
            width = (int)ratio;
        }else{
            this.ratio = ratio;
        }
    }
}
