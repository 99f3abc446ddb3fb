package unnamed;

/**
 * Creates and manages a calendar for the user interface, complete with
 * quick access buttons for month traversal.
 */
public class CalendarScreen extends Container implements ActionHandler
{

	/**
	 * Class data.
	 */

	/** Set array of booleans indicating which days to mark (what
	 * this means depends on the application)
	 */
	public boolean[] markedDays = null;

	/** The action listener.
	 */
	ActionHandler listener = null;

	/** Optional change listener.
	 */
	IndexListener changeListener = null;

	/** The previous year button.
	 */
	private Button prevYearButton = new Button();

	/** The previous month button.
	 */
	private Button prevMonthButton = new Button();

	/** The next month button.
	 */
	private Button nextMonthButton = new Button();

	/** The next year button.
	 */
	private Button nextYearButton = new Button();

	/** The date label object.
	 */
	private TextLabel dateLabel = new TextLabel();

	/** The today button.
	 */
	private Button todayButton = new Button();

	/** The button row container.
	 */
	private Container buttonRow = new Container();

	/** The calendar grid component.
	 */
	public CalendarGrid calendarGrid = new CalendarGrid(this);



	/**
	 * Creates the calendar screen for the current time.
	 */
	public CalendarScreen()
	{
		this(System.currentTimeMillis());
	}




	/**
	 * The header, with its date label and navigation buttons, is built and wired but hidden. The
	 * grid and the focus label are the visible parts.
	 */
	private CalendarScreen(long millis)
	{
		MainCanvas canvas = MainCanvas.getInstance();

		prevMonthButton.setVisible(false);
		nextMonthButton.setVisible(false);
		prevYearButton.setVisible(false);
		nextYearButton.setVisible(false);
		todayButton.setVisible(false);

		prevMonthButton.setIcon(Theme.prevImage);
		nextMonthButton.setIcon(Theme.nextImage);
		prevYearButton.setIcon(Theme.prev2Image);
		nextYearButton.setIcon(Theme.next2Image);
		todayButton.setIcon(Theme.todayImage);
		prevMonthButton.listener = this;
		nextMonthButton.listener = this;
		prevYearButton.listener = this;
		nextYearButton.listener = this;
		todayButton.listener = this;

		buttonRow.setVisible(false);
		buttonRow.setLayout(new GridLayout(3, 0, 1, 1));

		buttonRow.addChild(prevYearButton, -1);
		buttonRow.addChild(prevMonthButton, -1);
		buttonRow.addChild(todayButton, -1);
		buttonRow.addChild(nextMonthButton, -1);
		buttonRow.addChild(nextYearButton, -1);

		// Create the header container with the date label and
		// the button row.
		Container headerRow = new Container();
		headerRow.setVisible(false);
		dateLabel.setAlignment(3);
		headerRow.addChild(dateLabel, 5);
		headerRow.addChild(buttonRow, 1);


		TextLabel focusLabel = new TextLabel(canvas.getString("str.dpfocus"));
		focusLabel.setBorderColor(new RgbColor(0xff,0x00,0x00));


		// Add all children to the screen.
		addChild(headerRow, 3);
		addChild(calendarGrid, 5);
		addChild(focusLabel, 4);

		// Initialize current date.
		setTimeMillis(millis);
		// This runs again now that the children exist, so the theme reaches the label and button
		// row.
		layout();

	}


	/**
	 * Sets styles and config for all widgets in this screen.
	 */
	public final void layout() {

		// Call parent handler.
		super.layout();

		// Update title format and background.
		setFillColor(Theme.datePickerBackground);
		setBorderColor(Theme.datePickerForeground);

		// Update children.
		if (dateLabel != null) {
			// Container's constructor calls layout() before this class's fields are initialised.
			// dateLabel and buttonRow are still null on that first call, which is why they are
			// checked.
			dateLabel.setFont(Theme.datePickerHeadFont);
			dateLabel.setBorderColor(Theme.datePickerForeground);
			dateLabel.setFillColor(Theme.datePickerBarBackground);
		}
		if (buttonRow != null)
			buttonRow.setFillColor(Theme.datePickerBarBackground);
	}


	/**
	 * Sets the change listener for the date picker.
	 * @param listener The listener to be notified.
	 */
	public final void setChangeListener(IndexListener listener)
	{
		synchronized (this)
		{
			// This uses the same lock that CalendarGrid.notifySelection takes on its owner.
			changeListener = listener;
		}
	}


	/**
	 * Sets the time value of the date picker.
	 * @param ms The date time specified in milliseconds (UNIX time).
	 */
	public final void setTimeMillis(long ms) {
		CalendarDate date = new CalendarDate(ms);
		updateTitle(date);
		// The grid stores its own copy, so later changes to this date do not affect it.
		calendarGrid.setDate(date);
	}

	/**
	 * Updates the calendar title for the given date.
	 * @param date The date to be displayed.
	 */
	public final void updateTitle(CalendarDate date) {

		synchronized (this) {
		}

		// Show the year and month.
		StringBuffer buf = new StringBuffer();
		buf.append(date.getYear());
		buf.append("/");
		// The month is zero-padded to two digits, so 3 shows as "03".
		buf.append(TextUtil.padNumber(date.getMonth(), 2));
		dateLabel.setText(buf.toString());
	}


	/**
	 * Returns the user-selected date.
	 * @return The selected time and date.
	 */
	public final CalendarDate getDate() {
		// This returns the grid's own object, not a copy. Changing it changes the grid's
		// selection.
		return (calendarGrid.selectedDate);
	}


	/**
	 * Refreshes the calendar to highlight the given date. This change
	 * may (or may not) cause the user-selected date to be altered.
	 * @param date The date to be highlighted.
	 */
	final void refreshDate(CalendarDate date) {
		updateTitle(date);
		calendarGrid.invalidate();
		// The action listener hears of every date the user sets.
		if (null != listener)
			listener.onAction(this);
	}



	/**
	 * Handles actions on buttons.
	 */
	public final void onAction(Object sender) {

		// The buttons edit the grid's selected date in place. refreshDate() then updates the title
		// and repaints.
		CalendarDate date = calendarGrid.selectedDate;
		if (sender == prevYearButton) {

			// Set to previous year.
			date.setYear(date.getYear() - 1);
			refreshDate(date);
		}
		else if (sender == prevMonthButton) {

			// Set to previous month.
			date.previousMonth();
			refreshDate(date);
		}
		else if (sender == nextMonthButton) {

			// Set to next month.
			date.nextMonth();
			refreshDate(date);
		}
		else if (sender == nextYearButton) {

			// Set to next year.
			date.setYear(date.getYear() + 1);
			refreshDate(date);
		}
		else if (sender == todayButton) {

			// Use the current date.
			date.setMillis(new CalendarDate().getMillis());
			refreshDate(date);
		}
	}

}
