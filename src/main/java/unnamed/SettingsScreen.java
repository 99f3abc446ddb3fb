/*
 * Date field whose list always holds a single entry, the formatted date. Key action 8 or a touch
 * repositions the calendar popup. An index event from the calendar removes that popup and, for a
 * non-negative index with a selected date, takes that date.
 */
package unnamed;

/**
 * A list box that always shows one formatted date; the date itself is kept in calendar.
 */
public final class SettingsScreen 
  extends ListBox
  implements IndexListener
{
  //--- constructor
  public SettingsScreen ()
  {
    this(null);
  }

  //--- constructor
  public SettingsScreen (CalendarDate initialDate)
  {
    if (initialDate == null)
      initialDate = new CalendarDate();

    // The date is set before the listener is registered.
    setDate(initialDate);
    this.calendar.setChangeListener(this);
  }

  public void setDate (CalendarDate date)
  {
    if (date == null)
    {
      return;
    }
    this.calendar.setTimeMillis(date.getMillis());
    // The list is cleared before the new text is added, so it holds exactly one entry.
    clear();
    addItem(date.formatDate());
  }

  public CalendarDate getDate ()
  {
    // Reads the calendar grid's selected date rather than the shown text.
    return this.calendar.calendarGrid.selectedDate;
  }

  public int getPreferredWidth ()
  {
    return this.calendar.getPreferredWidth();
  }

  public void keyStateChanged (int code, boolean press)
  {
    final int act = SyncWaiter.mapKeyToAction(code);
    switch (act)
    {
      case 8:
      {
        calendarPopup.reposition();
        break;
      }

      default:
      {
        super.keyStateChanged(code, press);
        break;
      }
    }
  }

  public void pointerPressed (int x, int y)
  {
    calendarPopup.reposition();
  }

  public void onIndex (Object cmd, int idx)
  {
    // The popup is removed first in every case, so a negative index closes it without changing the
    // date.
    MainCanvas.getInstance().removeWidget(calendarPopup);

    if (idx < 0)
    {
      return;
    }
    final CalendarDate date = this.calendar.calendarGrid.selectedDate;
    if (date == null)
    {
      return;
    }

    setDate(date);
  }

  public CalendarScreen calendar = new PopupCalendar(this);
  private PopupMenu calendarPopup = new PopupMenu(this);
}
