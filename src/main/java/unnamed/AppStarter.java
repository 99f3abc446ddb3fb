/*
 * Starts the application on a worker thread. run prepares the app state and language, marks the
 * current top widget busy, and sets the main title and backdrop. It then opens the login screen,
 * opens a soft-key screen as well when loadSoftKeys returns false, and finally removes the start
 * screen handed to the constructor. putStrings copies the localized button, system, date, week and
 * snapshot strings into the display's table under short keys that other screens read with
 * getString. Any failure during start is logged and reported in a dialog instead of being thrown.
 */
package unnamed;

public final class AppStarter
  implements java.lang.Runnable
{
  //--- constructor
  public AppStarter (PopupScreen last, MainCanvas display, AppMidlet midlet)
  {
    this.nextScreen = last;
    this.display    = display;
    // The top widget is captured when the starter is built, not when run executes, so the busy
    // label goes on whichever screen was on top at construction.
    this.currentScreen = display.getTopWidget();
  }

  /**
   * prepare must run before beginBusy so the busy label text is already in the display's table;
   * the returned token is what run later passes to endBusy.
   */
  private String registerStrings (MainCanvas display)
  {
    AppState.prepare();

    final PopupScreen screen = this.currentScreen;
    // The busy label begins after prepare has applied the language, which registers the strings
    // (see putStrings), so run can end it from its finally block.
    final String  ret = screen.beginBusy(0, null);

    return ret;
  }

  /**
   * Copies the shared strings of the current language into the display's table. NormalSettings
   * calls it each time it applies a language.
   */
  static void putStrings (MainCanvas display)
  {
  // Any failure while reading or storing a string is swallowed: keys stored before it stay set,
  // the remaining keys are left as they were, and the caller never sees the error.
  try
  {
    String brwsr = null;
    final MainCanvas disp = display;

    brwsr = Screens.buttonSection;
    disp.putString("btn.back",   ConfigReader.getString(brwsr, "back"));
    disp.putString("btn.cancel", ConfigReader.getString(brwsr, "cancel"));
    disp.putString("btn.copy",   ConfigReader.getString(brwsr, "copy"));
    disp.putString("btn.delete", ConfigReader.getString(brwsr, "delt"));
    disp.putString("btn.detail", ConfigReader.getString(brwsr, "detail"));
    disp.putString("btn.ignore", ConfigReader.getString(brwsr, "ignore"));
    disp.putString("btn.new",    ConfigReader.getString(brwsr, "new"));
    disp.putString("btn.no",     ConfigReader.getString(brwsr, "no"));
    disp.putString("btn.ok",     ConfigReader.getString(brwsr, "ok"));
    disp.putString("btn.open",   ConfigReader.getString(brwsr, "open"));
    disp.putString("btn.oper",   ConfigReader.getString(brwsr, "oper"));
    disp.putString("btn.paste",  ConfigReader.getString(brwsr, "paste"));
    disp.putString("btn.refr",   ConfigReader.getString(brwsr, "refr"));
    disp.putString("btn.save",   ConfigReader.getString(brwsr, "save"));
    disp.putString("btn.yes",    ConfigReader.getString(brwsr, "yes"));

    brwsr = Screens.systemSection;
    disp.putString("str.busy",    ConfigReader.getString(brwsr, "sysbusy"));
    disp.putString("str.exit",    ConfigReader.getString(brwsr, "exitcfm"));
    disp.putString("str.dpfocus", ConfigReader.getString(brwsr, "dpfocus"));
    disp.putString("str.newfldr", ConfigReader.getString(brwsr, "newfldr"));
    disp.putString("str.wnd_sel", ConfigReader.getString(brwsr, "wnd_sel"));
    disp.putString("tit.eror",    ConfigReader.getString(brwsr, "op_eror"));
    disp.putString("tit.fc.open", ConfigReader.getString(brwsr, "fc_open"));
    disp.putString("tit.fc.save", ConfigReader.getString(brwsr, "fc_save"));
    disp.putString("tit.fc.exist",ConfigReader.getString(brwsr, "fc_exist"));
    disp.putString("tit.info",    ConfigReader.getString(brwsr, "op_info"));
    disp.putString("tit.qust",    ConfigReader.getString(brwsr, "op_qust"));
    disp.putString("tit.warn",    ConfigReader.getString(brwsr, "op_warn"));
    disp.putString("tit.browser", ConfigReader.getString(brwsr, "browser"));

    brwsr = "Date";
    disp.putString("dat.year",   ConfigReader.getString(brwsr, "year"));
    disp.putString("dat.picker", ConfigReader.getString(brwsr, "picker"));

    brwsr = "Week";
    // Keys wek.1 to wek.7 map one to one onto the entries named "1" to "7" in the Week section.
    disp.putString("wek.1", ConfigReader.getString(brwsr, "1"));
    disp.putString("wek.2", ConfigReader.getString(brwsr, "2"));
    disp.putString("wek.3", ConfigReader.getString(brwsr, "3"));
    disp.putString("wek.4", ConfigReader.getString(brwsr, "4"));
    disp.putString("wek.5", ConfigReader.getString(brwsr, "5"));
    disp.putString("wek.6", ConfigReader.getString(brwsr, "6"));
    disp.putString("wek.7", ConfigReader.getString(brwsr, "7"));

    brwsr = "Snapshot";
    disp.putString("snp.title", ConfigReader.getString(brwsr, "name"));
    disp.putString("snp.snap",  ConfigReader.getString(brwsr, "snap"));
  }
  catch (final java.lang.Throwable x)
  {
  }
  }

  public void run ()
  {
    // Declared outside the try so the finally block can reach it; it stays null if registerStrings
    // throws.
    String loading = null;

  try
  {
    final MainCanvas display = this.display;

    loading = registerStrings(display);

    final ScreenStack stack = Screens.screenStack;

    stack.setTitle(ConfigReader.getString("WndMain", "name"));

    ScreenStack.loadBackdrop("/res/alpha.png");

    // The Class objects are cached in static fields, so a later run reuses them instead of looking
    // the names up again.
    if (entryClass == null) entryClass = loadClass("unnamed.LoginWindow");
    Screens.openScreen(entryClass);

    // The soft-key screen is opened only when loadSoftKeys returns false, and it goes on top of
    // the entry screen opened just before.
    if (!(SoftKeyWindow.loadSoftKeys()))
    {
      if (platformClass == null) platformClass = loadClass("unnamed.SoftKeyWindow");
      Screens.openScreen(platformClass);
    }

    // The start screen is removed only after the new screens are open; if any earlier step throws,
    // it stays on the display.
    display.removeWidget(this.nextScreen);
  }
  catch (final java.lang.Throwable x)
  {
    Log.log(x);
    Dialog.showDialog("Initial app fail: " + x.toString(), null, 3);
  }
  finally
  {
    // This always runs: it drops the start screen reference and ends the busy label, which is
    // null if registerStrings threw.
    this.nextScreen = null;
    this.currentScreen.endBusy(loading);
  }
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the same
   * message, so run needs no throws clause and its Throwable catch still logs and reports it.
   */
  private static Class loadClass (final String path)
  {
    try
    {
      return java.lang.Class.forName(path);
    }
    catch (final java.lang.ClassNotFoundException x)
    {
      throw new java.lang.NoClassDefFoundError(x.getMessage());
    }
  }

  private PopupScreen currentScreen;

  private PopupScreen nextScreen;
  private MainCanvas        display;
  private static Class entryClass;
  private static Class platformClass;
}
