package unnamed;

/**
 * A list box that always shows one formatted date; the date itself is kept in settingsStore.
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
    // A null date is replaced by a new CalendarDate, so the list never starts out empty.
    if (initialDate == null)
      initialDate = new CalendarDate();

    applySettings(initialDate);
    this.settingsStore.setChangeListener(this);
  }

  public void applySettings (CalendarDate date)
  {
    // A null date leaves both the store and the list unchanged.
    if (date == null)
    {
      return;
    }
    this.settingsStore.setTimeMillis(date.getMillis());
    // Clearing before adding keeps the list at exactly one item.
    clear();
    addItem(date.formatDate());
  }

  public CalendarDate getSettings ()
  {
    return this.settingsStore.calendarGrid.selectedDate;
  }

  public int getPreferredWidth ()
  {
    return this.settingsStore.getPreferredWidth();
  }

  public void keyStateChanged (int code, boolean press)
  {
    final int act = SyncWaiter.mapKeyToAction(code);
    switch (act)
    {
      // Action 8 repositions the popup instead of reaching the list's own key handling.
      case 8:
      {
        refresher.reposition();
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
    refresher.reposition();
  }

  public void onIndex (Object cmd, int idx)
  {
    { PopupMenu old = refresher;
      MainCanvas.getInstance().removeWidget(old);
    }

    if (idx < 0)
    {
      return;
    }
    final CalendarDate date = this.settingsStore.calendarGrid.selectedDate;
    if (date == null)
    {
      return;
    }

    applySettings(date);
  }

  public CalendarScreen settingsStore = new NoOpListener(this);
  private PopupMenu refresher = new PopupMenu(this);
}
