package unnamed;

/**
 * Main browser screen.
 */
final class BrowserScreen extends FormPanel
  implements ActionHandler {

  //vars that must be initialized before methods are called
  PageView contents = new PageView();

  BrowserScreen() {
    final MainCanvas app = MainCanvas.getInstance();

    //header bar setup
    setTitle2(app.getString("tit.browser"));
    //focus/layout order for panel
    layout2.addChild(contents,5);

    //setup toolbar with a cancel item
    final StatusBar menu = new StatusBar();
    // The only toolbar item; any ListItem2 action returns to the root screen.
    ListItem2 backItem = new ListItem2(app.getString("btn.cancel"));
    menu.setRightItem(backItem);
    menu.setCallback(this);
    setMenu(menu);
  }

  public final void onAction(Object list) {
    // Only actions from a ListItem2 are handled; anything else is ignored.
    if(list instanceof ListItem2) {
      MainCanvas.getInstance().removeWidget(this);
    }
  } //end of onAction method

} //end of BrowserScreen class
