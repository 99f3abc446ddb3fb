/*
 * Notification form with a message view, an ignore button and, when detail is true, a detail
 * button that passes payload to listener. Either button closes the form, and opening it plays a
 * notification sound with vibration.
 */
package unnamed;

final class NoticeDialog 
  extends FormPanel
  implements ActionHandler
{
  //--- constructor
  NoticeDialog (String title, boolean detail, String detailtx, String noticetx)
  {
    super(false, title);

    // A null or empty label keeps the localized default text.
    if (detailtx != null && detailtx.length() > 0) this.detailButton.text = detailtx;
    if (noticetx != null && noticetx.length() > 0) this.ignoreButton.text = noticetx;

    final StatusBar menu = new StatusBar();
    if (detail) menu.setLeftItem(this.detailButton);
    menu.setRightItem(this.ignoreButton);
    menu.setCallback(this);
    setMenu(menu);

    this.layout2.addChild(this.messageView, 5);

    TextUtil.playWithVibration("/res/notify.mid", "audio/midi", 500);
  }

  // handles button commands
  public void onAction (Object source)
  {
    if (source == this.detailButton)
    {
      // The listener runs before the form is removed; with no listener set, the detail button just
      // closes the form.
      final ActionHandler listener = this.listener;
      if (listener != null)
      {
        Object param = this.payload;
        listener.onAction(param);
      }
    }

    MainCanvas display = MainCanvas.getInstance();
    display.removeWidget(this);
  }

  PageView messageView = new PageView();

  Object payload  = null;
  ActionHandler listener = null;

  private ListItem2 detailButton = new ListItem2(MainCanvas.getInstance().getString("btn.detail"));
  private ListItem2 ignoreButton = new ListItem2(MainCanvas.getInstance().getString("btn.ignore"));
}
