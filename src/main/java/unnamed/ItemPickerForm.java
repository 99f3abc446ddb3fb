/*
 * Window-selection form that lists one row per entry of the given Vector, showing each stack's
 * title, or "?" when the stack is null or its title is empty. The row given by selectIndex starts
 * selected. The open button, or an index event from the list, makes that row's stack current
 * through the display and hides the overlay; the back button only hides the overlay.
 */
package unnamed;

import java.util.Vector;

public final class ItemPickerForm 
  extends FormPanel
  implements ActionHandler, IndexListener
{
  public ItemPickerForm (final Vector screens, final int selectIndex)
  {
    super(false, MainCanvas.getInstance().getString("str.wnd_sel"));

    final MenuPanel list = this.list;
    list.addTextWithValue("?", 3, 0.99f);
    list.model.setEnabled(false);
    this.list.setGridLines(false);
    this.layout2.addChild(list, 5);

    final StatusBar menu = new StatusBar();
    menu.setLeftItem(this.openButton);
    menu.setRightItem(this.backButton);
    menu.setCallback(this);
    setMenu(menu);

    {
      final int total = screens.size();
      for (int i = 0; i < total; i++)
      {
        final ScreenStack stack = (ScreenStack)screens.elementAt(i);

        final String title;
        if (stack == null)
        {
          title = null;
        }
        else
        {
          title = stack.getTitle();
        }

        if(title == null || title.length() <= 0)
        {
          list.addGroup("?");
        }
        else
        {
          list.addGroup(title);
        }
      }
    }

    list.addListener(this);
    // Rows follow the Vector's order, so selectIndex is used directly as a row number.
    list.setSelectedRow(selectIndex);
    list.view.requestFocus();
  }

  private void openSelected ()
  {
    final MainCanvas screen = MainCanvas.getInstance();
    // A negative row means nothing is selected; the overlay is still hidden then, just as when
    // getScreen finds no stack.
    if (this.list.view.selectedRow >= 0)
    {
      final ScreenStack screen2 = screen.getScreen(this.list.view.selectedRow);
      if (screen2 != null)
      {
        screen.setCurrentScreen(screen2);
      }
    }
    screen.hideOverlay();
  }

  // handles button commands
  public void onAction (Object source)
  {
    if (source == this.openButton)
    {
      openSelected();
    }
    else if (source == this.backButton)
    {
      MainCanvas.getInstance().hideOverlay();
    }
  }

  public void onIndex (final Object source, int index)
  {
    // The index argument is ignored; openSelected reads the list's selected row instead.
    openSelected();
  }

  private MenuPanel list = new MenuPanel();

  private ListItem2 openButton = new ListItem2(MainCanvas.getInstance().getString("btn.open"));
  private ListItem2 backButton = new ListItem2(MainCanvas.getInstance().getString("btn.back"));
}
