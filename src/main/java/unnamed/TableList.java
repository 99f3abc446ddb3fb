package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Implements a tabular list containing multiple columns for
 * each row
 */
public final class TableList extends TouchComponent implements TextProvider
{
	/**
	 * selectedRow is -1 when nothing is selected. records holds one TableRow per row, with cell
	 * strings in children. icons holds the icons, looked up by slot.id rather than by row position.
	 */
	public int selectedRow;
	boolean showGridLines;
	int maxIconWidth;
	public Vector icons;
	int minRowHeight;
	Vector records;
	Vector listeners;
	private Widget owner;
	private HeaderBar columns;


	public TableList(Widget owner, HeaderBar columns)
	{
		// Define initial values.
		this.selectedRow = -1;
		this.showGridLines = true;
		this.maxIconWidth = 0;
		this.minRowHeight = 0;
		this.icons = new Vector();
		this.records = new Vector();
		this.listeners = new Vector();
		this.owner = null;
		this.columns = null;

		// Apply style.
		layout();
		this.columns = columns;
		this.owner = owner;
		setHighlighted(true);
	}


	/**
	 * Gets the icon assigned to a specific row in the list.
	 * @param index The row index of the icon to retrieve.
	 * @return The desired icon, or <code>null</code> if the row
	 * index is invalid.
	 */
	public final Picture getRowIcon(int index)
	{
		// The index is a slot id, not a display row. An id outside the list yields no icon.
		synchronized (icons)
		{
			if (index < 0 || index >= icons.size())
				return (null);
			return ((Picture)icons.elementAt(index));
		}
	}


	/**
	 * Sets the selected row to the given index.
	 * @param index The row index to be selected.
	 */
	public final void setSelectedRow(int index) {
		// Only the upper bound is checked, so -1 (or any negative value) is stored as given.
		if (index == selectedRow || index >= records.size())
			return;
		selectedRow = index;
		invalidate();
	}


	/**
	 * Refreshes the style settings of the component.
	 */
	public final void layout() {

		setFont(Theme.listViewFont);
		setFillColor(Theme.listViewBackground);
		setBorderColor(Theme.listViewForeground);
	}


	/**
	 * Returns the preferred width for this list component.
	 * @return The preferred width value.
	 */
	public final int getPreferredWidth() {
		return (columns.getPreferredWidth());
	}


	/**
	 * Returns the preferred height for this list component.
	 * @return The preferred height value.
	 */
	public final int getPreferredHeight() {
		TextFont font = getFont();
		// Height is one row height per record, plus 12 when the horizontal bar is shown. For example,
		// a 14 px font with 10 records and the bar visible gives 152. The parent must be a
		// ScrollPane.
		int height = Math.max(minRowHeight, font.font.getHeight()) * records.size();

		// Indicate scroll bar space if in a scroll pane.
		ScrollPane pane = (ScrollPane)getParent();
		if (pane.horizontalScrollBar != null && pane.horizontalScrollBar.isEnabled())
			height += 12;
		return (height);
	}


	/**
	 * Paints the component.
	 * @param g The graphics object to receive the procedure.
	 */
	public final void paintForeground(Graphics g) {

		TextFont font = getFont();
		int rowHeight = minRowHeight;
		// A row is at least one font line high. For example, minRowHeight 20 with a 14 px font
		// gives 20.
		rowHeight = Math.max(rowHeight, font.font.getHeight());
		int y = getY();
		int width = columns.getPreferredWidth();
		if (showGridLines != false)
		{
			RgbColor.applyTo(g, Theme.listViewBorder);
			g.drawLine(getX(), y, getX() + width, y);
		}

		synchronized (records)
		{
			// Render each row for the table (so long as it is at least
			// partially visible).
			int count = records.size();
			for (int n = 0; n < count; n++) {

				// Skip if not visible.
				if (y < -rowHeight) {
					// Rows above the visible area are skipped, but y still advances so the rows
					// after them keep their positions.
					y += rowHeight;
					continue;
				}

				// Ensure data exists for row.
				TableRow slot = (TableRow)records.elementAt(n);
				if (slot == null || slot.children == null)
					continue;

				// Determine fill color for row.
				int x = getX() + 1;
				RgbColor bg = Theme.listViewBackground;
				// The selected row uses the hover background. Other rows are filled only if their
				// slot carries its own colour in background.
				if (slot.background != null || selectedRow == n) {

					// Set fill color.
					bg = (selectedRow != n ? slot.background : Theme.listViewHoverBackground);
					RgbColor.applyTo(g, bg);
					g.fillRect(x, y + 1, width, rowHeight);
				}

				// Display icon.
				Picture icon = getRowIcon(slot.id);
				if (icon != null) {

					// Display icon and shift columns over.
					Picture.draw(icon, g, x, y + (rowHeight - icon.getHeight()) / 2);
					x += icon.getWidth() + 1;
				}

				// Render the columns for this row.
				int columnCount = slot.children.size();
				int ncols = columns.columns.size();
				// Only columns present in both the header and this row are drawn. Extra cells on
				// either side are ignored.
				for (int m = 0; m < ncols && m < columnCount; m++) {

					// Skip if the column does not exist.
					Column column = columns.getColumn(m);
					if (column == null)
						continue;

					// Fill the column (same color as row).
					RgbColor.applyTo(g, bg);
					g.fillRect(x, y + 1, column.width - 1, rowHeight - 1);

					// Use the border color for the text.
					RgbColor.applyTo(g, getBorderColor());


					// Display the column's data.
					String value = (String)slot.children.elementAt(m);
					if (value != null)
					{

						// Adjust width if there was an icon.
						int renderWidth = column.width;
						// The first cell is narrowed by the icon so right- and centre-aligned text
						// stays inside the column. x is shifted back afterwards so later cells
						// line up with the header.
						if (m == 0 && icon != null)
							renderWidth = column.width - icon.getWidth() - 1;

						// Show the data for the column with its alignment.
						switch (column.align)
						{
							// Align 1 draws at the left edge and align 2 right-aligns with a 1 px
							// inset. Any other value is centred.
							case 1:
								TextFont.draw(font, g, value, x, y);
								break;

							case 2:
								TextFont.draw(
									font, g, value,
									x + renderWidth - 1 - font.stringWidth(value), y);
								break;

							default:
								TextFont.draw(
									font, g, value,
									x + (renderWidth - font.stringWidth(value)) / 2, y);
								break;
						}
					}

					// Shift position.
					x += column.width;

					// Shift back for icon adjustment.
					if (m == 0 && icon != null)
						x -= icon.getWidth() + 1;
				}

				// Advance to the next row.
				y += rowHeight;

				// Draw grid lines (after row is painted).
				if (showGridLines != false)
				{
					RgbColor.applyTo(g, Theme.listViewBorder);
					g.drawLine(getX(), y, getX() + width, y);
				}
				// Painting stops once the next row would start below the parent's height.
				if (y > getParent().getHeight2())
					break;
			}
		}

		// Paint vertical lines for all columns.
		if (showGridLines != false)
		{
			int x = getX();
			int columnCount = columns.columns.size();
			RgbColor.applyTo(g, Theme.listViewBorder);
			// The loop runs count + 1 times: one line at the left edge and one after each column.
			// Each line reaches down to the last painted row.
			for (int n = 0; n <= columnCount; n++) {

				// Draw dividing line before each column.
				g.drawLine(x, getY(), x, y);

				// Shift with each column.
				Column column = columns.getColumn(n);
				if (column != null)
					x += column.width;
			}
		}
	}

	public final void paintRect(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height)
	{
		paintBackground(g);
	}



	/**
	 * Notifies all index listeners of a selection event.
	 */
	private void notifyListeners() {

		// Notify all index listeners.
		synchronized (listeners) {
			int count = listeners.size();
			for (int n = 0; n < count; n++) {

				// Fire event.
				IndexListener listener = (IndexListener)listeners.elementAt(n);
				if (listener != null)
					listener.onIndex(owner, selectedRow);
			}
		}
	}


	/**
	 * Handles a key event (if overridden, base implementation must
	 * be called for normal key handling).
	 * @param code The key that was acted upon.
	 * @param down <code>true</code> if the key is pressed (else
	 * the key has been released).
	 */
	public final void keyStateChanged(int code, boolean down) {

		// Handle up and down keys.
		int action = SyncWaiter.mapKeyToAction(code);
		// UP and DOWN move the selection, clamped to [0, size-1]. From -1, moving
		// down selects row 0. With no records the row stays -1 and nothing changes.
		if (Canvas.UP == action || Canvas.DOWN == action) {

			// Update selection.
			int row = selectedRow;
			if (Canvas.UP == action)
			{
				if (--row < 0)
					row = 0;
			}
			else
			{
				if (++row >= records.size())
					row = records.size() - 1;
			}

			// Update the selected row.
			if (row != selectedRow) {

				// Update selection.
				requestFocus();
				setSelectedRow(row);

				// Update scroll bar of parent scroll pane.
				TextFont font = getFont();
				ScrollPane pane = (ScrollPane)getParent();
				// The scroll position is row × row height. For example, row 3 with a 14 px font
				// gives 42.
				pane.verticalScrollBar.setPosition(Math.max(minRowHeight, font.font.getHeight()) * row);
				return;
			}
		}
		super.keyStateChanged(code, down);
	}

	public final void keyPressed(int code)
	{
		int action = SyncWaiter.mapKeyToAction(code);
		if (Canvas.FIRE != action)
		{
			super.keyPressed(code);
			return;
		}

		// FIRE fires the listeners only on a valid selection. Otherwise the key is passed to
		// the base handler.
		if (selectedRow >= 0 && selectedRow < records.size())
		{
			// Notify action listeners.
			notifyListeners();
		}
		else
			super.keyPressed(code);

	}

	public final void pointerPressed(int x, int y)
	{
		super.pointerPressed(x, y);

		TextFont font = getFont();
		// The row comes from the pointer offset divided by the row height. For example, 50 px
		// below the top with a 14 px font gives row 3.
		int index = (y - getY()) / Math.max(minRowHeight, font.font.getHeight());
		if (index != selectedRow) {

			// Merely update the index (by creating a high
			// threshold for a single-click tap).
			pressed = false;
			setSelectedRow(index);
		}
	}


	public final void pointerReleased(int x, int y)
	{
		// This fires only when the press landed on the already selected row and the pointer did
		// not move.
		if (pressed != false && moved == false) {

			// Determine where the pointer was released (if no move
			// occurred). This is still relative to the row the
			// pointer was originally pressed on.
			TextFont font = getFont();
			int index = (y - getY()) / Math.max(minRowHeight, font.font.getHeight());
			if (index == selectedRow)
				notifyListeners();
		}

		// Call parent handler.
		super.pointerReleased(x, y);
	}


	/**
	* Returns the currently-selected text
	*/
	public final String getSelectedText()
	{
		synchronized (records)
		{
			if (selectedRow < 0 || selectedRow >= records.size())
				return "";

			TableRow slot = (TableRow)records.elementAt(selectedRow);
			if (slot == null)
				return "";

			// Cells are joined with tabs. A tab is added only once the result is non-empty, so
			// leading empty cells leave no tab: "", "a", "b" gives "a\tb". No selection or a null
			// slot gives "".
			String result = "";

			for (int n = 0; n < slot.children.size(); n++)
			{
				if (result.length() > 0)
					result += "\t";
				result += (String)slot.children.elementAt(n);
			}

			return (result);
		}
	}

}
