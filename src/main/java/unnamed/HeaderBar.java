package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * <p>A header bar that draws a row of titled columns.</p>
 * 
 */
public final class HeaderBar extends Widget
{ 
    /**
     * <p>The title columns used.</p>
     */
    Vector columns = new Vector();
	
    /**
     * <p>The scroll associated to this column.</p>
     */
	ScrollPane scrollPane = null;

    /**
     * <p>The default constructor.</p>
     * 
     */
    public HeaderBar()
    {
        layout();
    }
    
    /**
     * <p>Returns a column.</p>
     * 
     * @param index The column's index.
     * 
     * @return The corresponding column.
     */
    public final Column getColumn(int index)
    {
        // An out-of-range index yields null, which callers skip.
        return (index >= 0 && index < columns.size()?
            (Column) columns.elementAt(index): null);
    }
    
    /**
     * <p>Creates and aggregates an column to be shown.</p>
     * 
     * @param name The title.
     * @param align The align.
     * @param pixels The width in pixels, or the ratio of the width if lower than 1.
     * @param index The insertion index, or a negative or out of range value to append
     * to the end of the collection.
     */
    public final void addColumn(String name, int align,double pixels, int index)
    {
        // Does nothing with null names
        if(name == null){
            return;
        }

        // Create instance and add
        Column column = new Column(this,name,align,pixels);
        // An out-of-range or negative index appends.
        if(index >= 0 && index < columns.size()){
            columns.insertElementAt(column, index);
        }else{
            columns.addElement(column);
        }

        // Set dirty
        layoutDirty = paintDirty = true;
        invalidate();
    }
    
    /**
     * <p>This method sets the size of this widget.</p>
     * 
     * @param width The widget's width in pixels.
     * @param height The widget's height in pixels.
     */
	public final void setSize(int width, int height)
	{
        // Overriding
        super.setSize(width,height);

        // Size of the scroll bar
		if(scrollPane != null){
			// When the vertical bar is enabled, its width is subtracted before the ratios
			// are applied.
			ScrollBar sb = scrollPane.verticalScrollBar;
			if(sb != null && sb.isEnabled()){
                width -= sb.getPreferredWidth();
			}
		}
        
        // Size of columns
		for(int i=0;i<columns.size();++i){
			Column column = (Column) columns.elementAt(i);
			// Ratio 0.0 marks a fixed-pixel column, which keeps its width. For a ratio column,
			// width 200 at ratio 0.25 gives 50.
			if(column == null || 0.0 == column.ratio){
				continue;
			}
			column.width = (int)(width * column.ratio);
		}
	}
    
    /**
     * <p>Invalidate and set the font used for the TitleBar Widget.</p>
     * 
     */
    public final void layout()
    {
        // Set character style, size and the foreground color
        setFont(Theme.headerFont);
        setFillColor(Theme.headerBackground);
        setBorderColor(Theme.headerForeground);
    }

    /**
	 * <p>Measures the intrinsic width of this widget, as the sum of the
	 * widths of its columns.</p>
     *
	 * @return The preferred width of this widget, in pixels.
	 * @see #getPreferredHeight()
	 */
	public final int getPreferredWidth()
	{
		// The summed width is cached in cachedWidth and recomputed only while layoutDirty is set,
		// for example after addColumn.
		if(layoutDirty){
            layoutDirty = false;
            
            // Calculate width
			cachedWidth = 0;
			int count = columns.size();
            for(int i=0;i<count;++i){
                Column column = getColumn(i);
                if(column != null){
                    cachedWidth += column.width;
                }
            }
  		}
        
		return cachedWidth;
	}

    /**
	 * <p>Measures the intrinsic height of this widget, as the height
	 * of its font.</p>
	 * 
	 * @return The preferred height of this widget, in pixels.
	 * @see #getPreferredWidth()
	 */
	public final int getPreferredHeight()
	{
        // Height of the font
        return getFont().font.getHeight();
	}
    
    /**
     * <p>Paints the columns of this widget.</p>
     *
     * @param canvas The graphics to paint the widget on.
     */
	public final void paintForeground(Graphics canvas)
    {
        // column start position
        int x = getX();
        int width = 0;
        int height = getFont().font.getHeight();

        // Show columns
		int size = columns.size();
		for(int i=0;i<size;++i){
            Column column = getColumn(i);
            if(column == null){
                continue;
            }

            // Set color
            RgbColor.applyTo(canvas, getFillColor());
            // width holds the column width here and is reused below for the centring offset. A
            // column of 80 with a label of 30 gives an offset of 25. A label wider than its column
            // gives a negative offset.
            canvas.fillRect(x, getY(), (width = column.width), height);
            RgbColor.applyTo(canvas, getBorderColor());
            
            // Get the text position and show it
            width = (width - getFont().stringWidth(column.label)) / 2;
			TextFont.draw(getFont(), canvas, column.label, x + width, getY());
            RgbColor.applyTo(canvas, Theme.headerBorder);
            canvas.drawRect(x, getY(), column.width, height);

            // Set to draw next position
            x += column.width;
		}
    }
}
