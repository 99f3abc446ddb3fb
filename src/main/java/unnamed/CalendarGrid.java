package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Presents calendar dates in grid form.
 */
public final class CalendarGrid extends Widget
{

	/** The currently selected date.
	 */
	public CalendarDate selectedDate;

	/** The array of day names.
	 */
	private String[] dayNames;

	/** <code>true</code> if the pointer has been pressed (but not
	 * yet released) at least once on this component.
	 */
	private boolean pointerPressed;



	/** The calendar screen that owns this grid.
	 */
	private final CalendarScreen owner;




	/**
	 * Allocates a new calendar grid.
	 */
	CalendarGrid(CalendarScreen owner)
	{
		// This runs from CalendarScreen's field initialiser, so the owner is not yet fully
		// constructed. Only the reference is kept here.
		this.owner = owner;
		selectedDate = null;
		dayNames = new String[7];
		pointerPressed = false;

		// Set component style.
		layout();
		setHighlighted(true);

		// Get application resources for names.
		MainCanvas app = MainCanvas.getInstance();
		dayNames[0] = app.getString("wek.1");
		dayNames[1] = app.getString("wek.2");
		dayNames[2] = app.getString("wek.3");
		dayNames[3] = app.getString("wek.4");
		dayNames[4] = app.getString("wek.5");
		dayNames[5] = app.getString("wek.6");
		dayNames[6] = app.getString("wek.7");

		// Update the currently-selected date.
		setDate(new CalendarDate());
	}


	/**
	 * Sets the date for the calendar grid.
	 * @param date The system time to be set.
	 */
	public final void setDate(CalendarDate date) {

		// Ignore null parameters.
		if (date == null)
			return;

		// Copy the new date and repaint.
		selectedDate = (CalendarDate)date.copy();
		// The grid stores a copy so later edits to the caller's date do not move the selection.
		invalidate();
	}


	public final void layout() {
		// Set component style.
		setFillColor(Theme.datePickerBackground);
		setBorderColor(Theme.datePickerForeground);
	}


	/**
	 * Returns the visual width for this widget.
	 */
	public final int getPreferredWidth() {

		// Check if recalculation is warranted.
		if (layoutDirty != false) {

			// Reset recalculate switch.
			layoutDirty = false;

			// Choose whichever is greater: the day number or the
			// day name.
			TextFont font = getFont();
			// Cell width is the widest of "30" and the seven day names, plus 6. The total is seven
			// cells plus 6. For example, a widest name of 20 px gives 26 × 7 + 6 = 188.
			// layoutDirty is the trigger for recomputing.
			cachedWidth = font.stringWidth("30");
			for (int n = 0; n < dayNames.length; n++)
				cachedWidth = Math.max(cachedWidth, font.stringWidth(dayNames[n]));
			cachedWidth = (cachedWidth + 6) * 7 + 6;
		}
		return (cachedWidth);
	}


	/**
	 * Returns the visual height for this widget.
	 */
	public final int getPreferredHeight() {

		// Check if repaint is warranted.
		if (paintDirty != false) {

			// Reset repaint switch.
			paintDirty = false;

			// Eight rows of the text height plus two, plus a margin.
			//
			TextFont font = getFont();
			// This covers eight rows of font height plus 2, then a 6 px margin. For example, a 12
			// px font gives 14 × 8 + 6 = 118. paintDirty is reused as the trigger for recomputing.
			cachedHeight = ((font.font.getHeight() + 2) << 3) + 6;
		}
		return (cachedHeight);
	}


	/**
	 * Renders the calendar into the given graphics object.
	 * @param g The graphics object to receive the calendar.
	 */
	public final void paintForeground(Graphics g) {

		int x = getX();
		int y = getY();
		// Each column's width leaves room for six 1 px dividers. For example, a width of 188 gives
		// 26.
		int width = (getWidth2() - 6) / 7;

		// Draw the title bar on top.
		RgbColor.applyTo(g, Theme.datePickerHeadBackground);

		// The font is switched while painting: the head font for the title and labels, the body
		// font for the day numbers. The body font remains set afterwards.
		setFont(Theme.datePickerHeadFont);
		TextFont font = getFont();
		g.fillRect(getX(), getY(), getWidth2() - 1, font.font.getHeight() + 1);

		// Draw the border around the grid.
		RgbColor.applyTo(g, Theme.datePickerGridForeground);
		g.drawRect(getX(), getY(), getWidth2() - 1, getHeight2() - 1);

		// Draw six vertical dividing lines.
		for (int n = 0; n < 6; n++) {
			x += width;
			g.drawLine(x, getY(), x, getY() + getHeight2() - 1);
			x++;
		}

		// Draw the horizontal lines separating the rows.
		font = getFont();
		y += font.font.getHeight() + 1;
		g.drawLine(getX(), y, getX() + getWidth2() - 1, y);
		font = getFont();
		// Each of the six week rows shares the height below the header. For example, 118 high with
		// a 12 px font gives (118 - 14) / 6 = 17.
		int height = (getHeight2() - (font.font.getHeight() + 2)) / 6;
		for (int n = 0; n < 5; n++) {
			y += height;
			g.drawLine(getX(), y, getX() + getWidth2() - 1, y);
		}

		// Draw each of the column labels.
		x = getX();
		RgbColor.applyTo(g, Theme.datePickerHeadForeground);
		setFont(Theme.datePickerHeadFont);
		for (int n = 0; n < 7; n++) {
			int w = getFont().stringWidth(dayNames[n]);
			TextFont.draw(getFont(), g, dayNames[n], x + (width - w) / 2, getY());
			x += width + 1;
		}

		// Create the calendar day starting at the first of the
		// month and then shifting to the first of the week.
		setFont(Theme.datePickerBodyFont);
		// The grid starts at the week containing the 1st, so the first cells can fall in the
		// previous month. 42 consecutive days are drawn.
		CalendarDate date = (CalendarDate)selectedDate.copy();
		date.startOfMonth();
		date.startOfWeek();

		// Draw each of the six weeks in the grid.
		font = getFont();
		y = getY() + font.font.getHeight() + 2;
		for (int month, n = 0; n < 6; n++) {

			// Draw each day of the week.
			x = getX();
			for (int m = 0; m < 7; m++) {

				// Highlight the selected date.
				if (0 == selectedDate.compareDate(date))
				{
					RgbColor.applyTo(g, Theme.datePickerSelBackground);
					g.fillRect(x, y, width, height - 1);
				}

				// Determine if the day is marked (only days of the
				// selected month can be marked).
				month = selectedDate.getMonth();
				boolean marked;
				if (date == null || owner.markedDays == null)
					marked = false;
				else if (date.getMonth() != month)
					marked = false;
				else
				{
					int day = date.getDay();
					// markedDays is indexed by day - 1, so day 1 uses index 0. Days past the
					// array's length are unmarked.
					marked = (owner.markedDays.length >= day ? owner.markedDays[day - 1] : false);
				}

				// If the day is marked, draw a band at the bottom.
				if (marked)
				{
					RgbColor.applyTo(g, RgbColor.GRAY);
					g.fillRect(x, y + height / 2, width, height / 2);
				}

				// Display the proper color for the day number (based on if
				// the date is in or outside of the current month).
				if (date.getMonth() != selectedDate.getMonth())
					RgbColor.applyTo(g, Theme.datePickerOutForeground);
				else
					RgbColor.applyTo(g, Theme.datePickerInForeground);

				// Draw the day number. Finally, advance to the next day
				// in the calendar.
				String str = Integer.toString(date.getDay());
				int w = getFont().stringWidth(str);
				TextFont.draw(getFont(), g, str, x + (width - w) / 2, y + (height - getFont().font.getHeight()) / 2);
				x += width + 1;
				date.addDays(1);
			}

			// Advance to the next row.
			y += height;
		}
	}


	/**
	 * Notifies the change listener that the date was set by the user.
	 *
	 * @param advance Unused.
	 */
	private void notifySelection(boolean advance)
	{
		synchronized (owner)
		{
			if (null == owner.changeListener)
				return;

			owner.changeListener.onIndex(owner, 0);
		}
	}


	/**
	 * Handles a key event (if overridden, base implementation must
	 * be called for normal key handling).
	 *
	 * @param code The key that was acted upon.
	 * @param down <code>true</code> if the key is pressed (else
	 * the key has been released).
	 */
	public final void keyStateChanged(int code, boolean down)
	{
		// Allow shifting into other components
		if (code == Canvas.KEY_STAR)
		{
			// The raw * key is checked before action mapping and moves focus forward, out of the
			// grid.
			owner.moveFocus(this, true);
			return;
		}

		// Determine if the event maps to a valid key action.
		int action = SyncWaiter.mapKeyToAction(code);
		// Non-action keys other than FIRE go to the base handler.
		if (SyncWaiter.isActionKey(action) == false && Canvas.FIRE != action)
		{
			super.keyStateChanged(code, down);
			return;
		}

		// Process the action for the calendar.
		CalendarDate date = owner.calendarGrid.selectedDate;

		switch (action)
		{
			case Canvas.FIRE:
			{
				notifySelection(false);
				break;
			}

			case Canvas.UP:
			{
				// One week back.
				date.addDays(-7);
				break;
			}

			case Canvas.DOWN:
			{
				// One week ahead.
				date.addDays(7);
				break;
			}

			case Canvas.LEFT:
			{
				// One day back.
				date.addDays(-1);
				break;
			}

			case Canvas.RIGHT:
			{
				// One day ahead.
				date.addDays(1);
				break;
			}
		}

		// Update screen display to show new selection.
		owner.refreshDate(date);
	}


	/**
	 * Informs the widget that the pointer has been pressed on the
	 * screen.
	 * @param x The top-level relative pixel x-position of the pointer
	 * event.
	 * @param y The top-level relative pixel y-position of the pointer
	 * event.
	 */
	public final void pointerPressed(int x, int y) {

		// Set switch to true.
		pointerPressed = true;
	}


	/**
	 * Informs the widget that the pointer has been released on the
	 * screen.
	 * @param x The top-level relative pixel x-position of the pointer
	 * event.
	 * @param y The top-level relative pixel y-position of the pointer
	 * event.
	 */
	public final void pointerReleased(int x, int y) {

		// See if the component should handle the event.
		if (pointerPressed == false)
			return;

		// Reset switch.
		pointerPressed = false;

		// Calculate the area of the day grid (below the header).
		HitRect area = new HitRect();
		area.x = getX();
		TextFont font = getFont();
		// The header row, one font line plus 1 px, is excluded, so taps on the day names are
		// ignored.
		area.y = getY() + (font.font.getHeight() + 1);
		area.width = getWidth2();
		font = getFont();
		area.height = getHeight2() - (font.font.getHeight() + 1);

		// Ignore releases outside the day grid.
		if (area.contains(x, y) == false)
			return;

		// Calculate the cell that was selected.
		float width = ((float)area.width / (float)7);
		float height = ((float)area.height / (float)6);
		// Cells are found by float division. For example, a 189 px-wide area with the pointer 60
		// px in gives 27 px cells and column 2.
		int column = (int)((float)(x - area.x) / width);
		int row = (int)((float)(y - area.y) / height);

		// Set the new time and refresh the screen.
		selectedDate.startOfMonth();
		selectedDate.startOfWeek();
		selectedDate.addDays((row * 7) + column);
		owner.refreshDate(selectedDate);

		// Notify the change listener.
		notifySelection(false);
	}



}
