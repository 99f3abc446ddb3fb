/*
 * Keeps an ordered Vector of BarItem headers plus a selected index, and routes every selection
 * change through setSelectedIndex, which swaps the enabled content, marks children dirty, repaints
 * and notifies the listener. Size queries combine the header strip extents (sumMainExtent,
 * maxItemHeight) with the largest content sizes. paintForeground sets the selected content's
 * bounds beside the strip, paints it, and then draws each header cell along the strip axis. Key
 * and pointer handlers turn input back into an index using the same header geometry that painting
 * uses.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Tab-style container. Each BarItem pairs a header (text and/or icon) with a content widget. Only
 * the selected item's content is enabled, and it is exposed as the single child. headerPlacement
 * places the headers: 1 in a row on top, 2 in a column on the left, 3 in a column on the right, 4
 * in a row at the bottom.
 */
public final class ChoiceBar extends Container
{
    public ChoiceBar ()
    {
        // Header placement starts at 1, a row along the top.
        this (1);
    }

    private ChoiceBar (int layout)
    {
        this.setHighlighted (true);
        this.setLayout (1);
    }

    public final void setLayout(int layout)
    {
        // Setting the current value again returns early, so no repaint is requested.
        if (headerPlacement == layout) return;
        headerPlacement = layout;
        this.invalidate();
    }

    public final void layout ()
    {
        // Theme font and colors are reapplied on each layout pass after the superclass layout, so
        // header measurements use the current theme font.
        super.layout ();
        this.setFont (Theme.tabbedPaneFont);
        this.setFillColor (Theme.tabbedPaneBackground);
        this.setBorderColor (Theme.tabbedPaneForeground);
    }

    public final int getItemCount ()
    {
        // items is created at field initialisation; the null check only matters if the public
        // field is set to null, and the count is then 0.
        if (null == items) return 0;
        return items.size ();
    }

    public final Widget getItem (int index)
    {
        // Out-of-range indexes, including the -1 meaning no selection, yield null instead of
        // throwing.
        if (index < 0 || index >= this.getItemCount ()) return null;
        return ( (BarItem) items.elementAt (index)).content;
    }

    public final void setSelectedIndex (int index)
    {
        // Reselecting the current index does nothing and fires no event.
        if (selectedIndex == index) return;
        // An out-of-range request is ignored and the old selection is kept.
        if (index < 0 || index >= this.getItemCount ()) return;
        /* enable display of target content widget */
        Widget item = this.getItem (index);
        if (null != item) item.setEnabled (true);
        /* disable display of previously selected content widget */
        item = this.getItem (selectedIndex);
        // On the first selection selectedIndex is still -1, so getItem returns null and nothing is
        // disabled.
        if (null != item) item.setEnabled (false);
        /* save current select state */
        selectedIndex = index;
        // getChild answers with the selected content, so the set of children changes with the
        // index and is marked stale here.
        this.markChildrenDirty ();
        /* refresh display & fire selection event */
        this.invalidate ();
        // The listener is read and called while this object's monitor is held, after selectedIndex
        // has already been updated, so the callback sees the new index.
        synchronized (this)
        {
            if (null != listener)
            {
                listener.onIndex (this,selectedIndex);
            }
        }
    }

    /**
     * Main-axis size of the header strip: the sum of header widths in row placements, or the
     * widest header plus 2 in column placements. For example, headers 30 and 40 wide give 70 in a
     * row and 42 in a column.
     */
    private final int sumMainExtent ()
    {
        final boolean inRow = (1 == headerPlacement || 4 == headerPlacement);
        int result = 0;
        /* compute total size of items widgets */
        final int count = this.getItemCount ();
        for (int i = 0 ; i < count ; ++i)
        {
            final BarItem item = (BarItem) items.elementAt (i);
            if (null != item)
            {
                if (inRow)
                  result += item.getPreferredWidth ();
                else
                  result = Math.max (result,item.getPreferredWidth ());
            }
        }
        if (! inRow) result += 2;
        return result;
    }

    /**
     * Widest content preferred width plus 2; null content counts as 0, and an empty bar gives 2.
     */
    private final int maxPreferredWidth ()
    {
        int result = 0;
        /* compute total size of items widgets */
        final int count = this.getItemCount ();
        for (int i = 0 ; i < count ; ++i)
        {
            final BarItem item = (BarItem) items.elementAt (i);
            if (null != item)
            {
                result = Math.max (result,null == item.content? 0 : item.content.getPreferredWidth ());
            }
        }
        return result + 2;
    }

    /**
     * Height of one header cell: the tallest header plus one pixel above and below. A 12-pixel
     * font with a 10-pixel icon gives 14; an empty bar gives 0.
     */
    private final int maxItemHeight ()
    {
        int result = 0;
        final int count = this.getItemCount ();
        for (int i = 0 ; i < count ; ++i)
        {
            final BarItem item = (BarItem) items.elementAt (i);
            if (null != item)
            {
                result = Math.max (result,1 + item.getPreferredHeight () + 1);
            }
        }
        return result;
    }

    /**
     * Tallest content preferred height plus 2, computed the same way as maxPreferredWidth.
     */
    private final int maxPreferredHeight ()
    {
        int result = 0;
        /* compute total size of items widgets */
        final int count = this.getItemCount ();
        for (int i = 0 ; i < count ; ++i)
        {
            final BarItem item = (BarItem) items.elementAt (i);
            if (null != item)
            {
                result = Math.max (result,null == item.content? 0 : item.content.getPreferredHeight ());
            }
        }
        return result + 2;
    }

    /**
     * Side columns add the header strip to the content width, while rows take the larger of the
     * two. With header widths 30 and 40 and content 50 wide: placement 1 gives max(70, 52) = 70,
     * and placement 2 gives 42 + 52 = 94.
     */
    public final int getPreferredWidth ()
    {
        if (2 == headerPlacement || 3 == headerPlacement)
           return sumMainExtent () + maxPreferredWidth ();
        return Math.max (sumMainExtent (),maxPreferredWidth ());
    }

    /**
     * Top and bottom rows stack one header cell on the content height; side columns take the
     * larger of the two.
     */
    public final  int getPreferredHeight ()
    {
        if (1 == headerPlacement || 4 == headerPlacement)
          return (maxItemHeight () + maxPreferredHeight ());
        return Math.max (maxItemHeight (),maxPreferredHeight ());
    }

    /**
     * Empty; all drawing for this bar, including header fills, happens in paintForeground.
     */
    public final void paintBackground (Graphics g)
    {
    }

    public final void paintForeground (Graphics g)
    {
        int offsetX = getX();
        int offsetY = getY();
        // myWidth is the strip extent and myHeight one header cell's height. In columns every cell
        // is myWidth wide; in rows each cell's width is replaced by that header's own width.
        final int myWidth = sumMainExtent ();
        final int myHeight = this.maxItemHeight ();
        /* TRUE if items are arranged side by side */
        final boolean inRow = (1 == headerPlacement || 4 == headerPlacement);
        /* paint static items header, display */
        RgbColor.applyTo(g,Theme.tabbedPaneHighlight);
        // With no selection, no content is laid out or painted, and only the headers are drawn.
        final BarItem tab = selectedIndex >= 0 ? (BarItem) items.elementAt (selectedIndex) : null;
        if (null != tab) {
            if (1 == headerPlacement)
            {
                final int HEADER_SPACING = 1;
                final int height = this.maxItemHeight () + HEADER_SPACING;
                // Content bounds are set relative to this bar's origin, starting one pixel below
                // the header row. For example, a 14-pixel cell places content at y 15 with height
                // getHeight2() minus 15.
                tab.content.setBounds (0, height,
                       this.getWidth2(), this.getHeight2() - height);
                g.drawLine (offsetX,offsetY + myHeight,
                            offsetX + this.getWidth2(), offsetY + myHeight);
            }
            else if (2 == headerPlacement)
            {
                final int HEADER_SPACING = 1;
                final int width = this.sumMainExtent () + HEADER_SPACING;
                // Left column: content starts one pixel to the right of the header strip and keeps
                // the full height.
                tab.content.setBounds (width, 0,
                    this.getWidth2() - width, this.getHeight2());
                g.drawLine (offsetX + myWidth,offsetY,
                            offsetX + myWidth,offsetY + this.getHeight2());
            }
            else if (3 == headerPlacement)
            {
                final int HEADER_SPACING = 1;
                final int width = this.sumMainExtent () + HEADER_SPACING;
                tab.content.setBounds (0, 0,
                    this.getWidth2() - width, this.getHeight2());
                // Right column: content fills the left part, and offsetX is moved past it so the
                // separator line and then the headers are drawn at its right edge.
                offsetX += tab.content.getWidth2();
                g.drawLine (offsetX,
                            offsetY,
                            offsetX,
                            offsetY + this.getHeight2());
                // Skips the one-pixel separator so the header cells start just right of it.
                ++offsetX;
            }
            else /* (4 == headerPlacement) */
            {
                tab.content.setBounds (0, 0,
                   this.getWidth2(), this.getHeight2() - maxItemHeight ());
                // Bottom row: content sits above the headers, and offsetY is moved to its bottom
                // for the separator line; the increment below starts the headers past that line.
                offsetY += tab.content.getHeight2();
                g.drawLine (offsetX,
                            offsetY,
                            offsetX + this.getWidth2(),
                            offsetY);
                ++offsetY;
            }
            /* paint maharaja (aka selected item) widget */
            final int x = getX();
            final int y = getY();
            // Because the content bounds are relative to this bar, the origin is shifted by getX
            // and getY for the content paint and restored in finally, even if painting throws.
            g.translate (x,y);
            try
            {
                tab.content.paint (g);
            }
            finally
            {
                g.translate (-x,-y);
            }
        }
        /* paint static items header display */
        int x = offsetX;
        int y = offsetY;
        int width = myWidth;
        final int height = myHeight;
        final int count = this.getItemCount ();
        for (int i = 0 ; i < count ; ++i)
        {
            final BarItem item = (BarItem) items.elementAt (i);
            if (null != item)
            {
                int w = width;
                // In rows each cell takes its header's preferred width; in columns every cell
                // keeps the shared strip width.
                if (inRow) w = item.getPreferredWidth ();
                /* paint tab header background */
                if (selectedIndex == i)
                   RgbColor.applyTo(g,Theme.tabbedPaneHighlight);
                else
                   RgbColor.applyTo(g,this.getFillColor());
                // The selected header is filled with the highlight color and the others with this
                // bar's fill color, before the border is drawn over the fill.
                g.fillRect (x,y,w,height);
                /* paint tab header border */
                RgbColor.applyTo(g,Theme.tabbedPaneBorder);
                g.drawRect (x,y,w,height);
                /* paint tab header focus indicator */
                if (this.hasFocus() && selectedIndex == i)
                {
                    // The focus outline calls super.paintRect because this class overrides
                    // paintRect with an empty body.
                    super.paintRect
                         (g,x + 1,y + 1,w - 2,height - 2);
                }
                /* paint icon indicator */
                if (null != item.icon)
                {
                    // The icon sits 2 pixels in from the cell's left edge and is centered
                    // vertically in the cell.
                    Picture.draw
                      (item.icon,g,
                       x + 2,y + (height - item.icon.getHeight()) / 2);
                }
                /* paint tab header caption */
                if (null != item.text)
                {
                    RgbColor.applyTo(g,this.getBorderColor());
                    int textLeft = x;
                    int textWidth = w;
                    if (null != item.icon)
                    {
                        // With an icon, the caption is centered in the space to its right. For
                        // example, a 60-pixel cell with a 10-pixel icon gives textLeft x+12 and
                        // textWidth 48, so a 30-pixel caption starts at x+21.
                        textLeft += 2 + item.icon.getWidth();
                        textWidth -= 2 + item.icon.getWidth();
                    }
                    TextFont.draw(this.getFont(),g,item.text,
                                   textLeft + (textWidth - this.getFont().stringWidth (item.text)) / 2,
                                   y + 1);
                }
                // The next cell's origin advances along the strip axis by the cell just drawn.
                if (inRow) x += w;
                else          y += height;
            }
        }
    }

    /**
     * An empty body means calls to paintRect on this bar draw nothing; paintForeground reaches the
     * inherited version through super.
     */
    public final void paintRect (final Graphics g,
                              final int x,final int y,
                              final int width,final int height)
    {
    }

    public final void addItem (final String text,final Picture icon,
                               final Widget content,
                               final int direction)
    {
        // An item needs content and at least a caption or an icon; otherwise the call is silently
        // ignored.
        if ((null == text && null == icon) || null == content) return;
        Picture image = null;
        // Icons are scaled to 10x10 before they are stored, so header widths and heights count 10
        // pixels for any icon.
        if (null != icon) image = UiUtils.resizeImage (icon,10,10);
        final BarItem item = new BarItem(this,text,image,content);
        items.addElement (item);
        /* disable display, make widget a child of this component */
        content.setParent (this);
        // New content starts disabled, and only setSelectedIndex enables it. The first item added
        // is then selected, which enables it and notifies the listener.
        content.setEnabled (false);
        /* select the first item if nothing is selected yet */
        if (selectedIndex < 0) this.setSelectedIndex (0);
    }

    /* methods implementing Container (hierarchical) container API */
    public final int getChildCount ()
    {
        // At most one child is exposed whatever the item count, so container traversal only
        // reaches the selected content.
        if (this.getItemCount () > 0) return 1;
        return 0;
    }

    public final Widget getChild (int index)
    {
        // Only index 0 is valid; it maps to the selected item, or to item 0 while nothing is
        // selected.
        if (index > 0 || 0 == this.getChildCount ()) return null;
        if (selectedIndex < 0) index = 0;
        else                   index = selectedIndex;
        if (index >= this.getItemCount ()) return null;
        return this.getItem (index);
    }

    /* methods implementing widget keyboard input */
    public final void keyStateChanged (final int keyCode,final boolean pressed)
    {
        // Without focus, every key goes to the superclass handler.
        if (! this.hasFocus ()) {
            super.keyStateChanged (keyCode,pressed); return;
        }
        final int key = SyncWaiter.mapKeyToAction (keyCode);
        // Keys that do not map to an action also go to the superclass.
        if (! SyncWaiter.isActionKey (key)) {
            super.keyStateChanged (keyCode,pressed); return;
        }
        int selected = selectedIndex;
        // Rows step with LEFT/RIGHT and columns with UP/DOWN. Any other action key moves focus
        // instead; its direction flag is false only for UP in rows or LEFT in columns.
        final boolean inRow = (1 == headerPlacement || 4 == headerPlacement);
        /* update current tab selection */
        if (inRow)
        {
            if (Canvas.LEFT == key) --selected;
            if (Canvas.RIGHT == key) ++selected;
        }
        else
        {
            if (Canvas.UP == key) --selected;
            if (Canvas.DOWN == key) ++selected;
        }
        /* handle tab selection change or invoke tab traversal */
        if (selected == selectedIndex)
          moveFocus (null,! (inRow? Canvas.UP == key : Canvas.LEFT == key));
        else
        {
           // Stepping wraps around: with 3 items, RIGHT at index 2 gives 3 and becomes 0, and LEFT
           // at 0 gives -1 and becomes 2. With a single item the wrap lands back on 0, so nothing
           // changes and focus stays.
           if (selected < 0) selected = this.getItemCount () - 1;
           if (selected >= this.getItemCount ()) selected = 0;
           if (selected != selectedIndex) this.setSelectedIndex (selected);
        }
    }

    /* methods implementing pointer input */
    public final void pointerPressed (final int x,final int y)
    {
        final int width = this.getWidth2();
        final int height = this.getHeight2();
        // Only clicks past the right or bottom edge are rejected here; the placement checks below
        // limit clicks to the header strip.
        if (x >= getX() + width || y >= getY() + height) return;
        /* check if click should be processed */
        switch (headerPlacement)
        {
          case 1:
            // Top row: clicks deeper than one header cell below the top fall on the content and
            // are ignored.
            if (y > getY() + this.maxItemHeight ()) return;
            break;
          case 2:
            if (x > getX() + this.sumMainExtent ()) return;
            break;
          case 3:
            // Right column: only clicks within the strip's width from the right edge count.
            if (x < getX() + this.getWidth2() - this.sumMainExtent()) return;
            break;
          case 4:
            // Bottom row: only clicks within one cell height of the bottom edge count.
            if (y < getY() + this.getHeight2() - this.maxItemHeight()) return;
            break;
          default:
            // Placement values outside 1 to 4 skip the region test.
            break;
        }
        /* compute tab header geometry */
        final int count = this.getItemCount ();
        final boolean inRow = (1 == headerPlacement || 4 == headerPlacement);
        int pos = 0;
        // pos starts at the strip edge, and each header's far edge is added to it; the first edge
        // at or beyond the click coordinate picks the header. With row widths 30 and 40 from x 0,
        // a click at 35 passes 30 and then reaches 70, giving index 1.
        if (inRow) pos = getX();
        else          pos = getY();
        /* check which header was selected */
        for (int i = 0 ; i < count ; ++i)
        {
            final BarItem item = (BarItem) items.elementAt (i);
            if (null != item)
            {
              boolean check;
              if (inRow)
              {    /* hit on x-axis */
                     pos += item.getPreferredWidth (); check = pos >= x;
              }
              else /* not side by side */
              {    /* hit on y-axis */
                     // Every header takes the row height paintForeground gives it, maxItemHeight.
                     pos += this.maxItemHeight (); check = pos >= y;
              }
              if (check)
              {   /* header clicked - update current tab selection */
                  // Selection goes through setSelectedIndex, so clicking the already selected
                  // header does nothing. A click beyond the last edge matches no header and leaves
                  // the selection unchanged.
                  this.setSelectedIndex (i); /* done - get out of here */
                  return;
              }
            }
        }
    }

    /**
     * Assigning this public field directly bypasses the invalidate done by setLayout.
     */
    public int headerPlacement = 1;
    /**
     * A value of -1 means no selection; it becomes 0 when the first item is added.
     */
    public int selectedIndex = -1;
    /**
     * Holds BarItem objects in header order; the loops cast every element to BarItem.
     */
    public Vector items = new Vector ();
    /**
     * Receives onIndex after each selection change, including the automatic one made in addItem.
     */
    public IndexListener listener = null;
}
