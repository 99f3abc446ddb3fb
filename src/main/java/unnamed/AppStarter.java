package unnamed;

/**
 * Registers the shared UI strings, opens the entry screen and then removes the start screen; meant
 * to run once, off the caller's thread.
 */
public final class AppStarter
  implements java.lang.Runnable
{
  //--- constructor
  public AppStarter (PopupScreen last, MainCanvas display, AppMidlet midlet)
  {
    this.nextScreen = last;
    this.display    = display;
    // The top widget at construction time is the one whose title is saved and later restored.
    this.currentScreen = display.getTopWidget();
  }

  private String registerStrings (MainCanvas display)
  {
    AppState.prepare();

    final PopupScreen screen = this.currentScreen;
    // The label is read before any string is registered, so run can restore it from its finally
    // block.
    final String  ret = screen.getLabel(0, null);

  // Any lookup failure silently stops registration; keys registered before it stay, and later ones
  // are left unset.
  try
  {
    String brwsr = null;
    final MainCanvas disp = display;

    brwsr = Screens.buttonSection;
    disp.putString("btn.back",   ResourceReader.getString(brwsr, "back"));
    disp.putString("btn.cancel", ResourceReader.getString(brwsr, "cancel"));
    disp.putString("btn.copy",   ResourceReader.getString(brwsr, "copy"));
    disp.putString("btn.delete", ResourceReader.getString(brwsr, "delt"));
    disp.putString("btn.detail", ResourceReader.getString(brwsr, "detail"));
    disp.putString("btn.ignore", ResourceReader.getString(brwsr, "ignore"));
    disp.putString("btn.new",    ResourceReader.getString(brwsr, "new"));
    disp.putString("btn.no",     ResourceReader.getString(brwsr, "no"));
    disp.putString("btn.ok",     ResourceReader.getString(brwsr, "ok"));
    disp.putString("btn.open",   ResourceReader.getString(brwsr, "open"));
    disp.putString("btn.oper",   ResourceReader.getString(brwsr, "oper"));
    disp.putString("btn.paste",  ResourceReader.getString(brwsr, "paste"));
    disp.putString("btn.refr",   ResourceReader.getString(brwsr, "refr"));
    disp.putString("btn.save",   ResourceReader.getString(brwsr, "save"));
    disp.putString("btn.yes",    ResourceReader.getString(brwsr, "yes"));

    brwsr = Screens.systemSection;
    disp.putString("str.busy",    ResourceReader.getString(brwsr, "sysbusy"));
    disp.putString("str.exit",    ResourceReader.getString(brwsr, "exitcfm"));
    disp.putString("str.dpfocus", ResourceReader.getString(brwsr, "dpfocus"));
    disp.putString("str.newfldr", ResourceReader.getString(brwsr, "newfldr"));
    disp.putString("str.wnd_sel", ResourceReader.getString(brwsr, "wnd_sel"));
    disp.putString("tit.eror",    ResourceReader.getString(brwsr, "op_eror"));
    disp.putString("tit.fc.open", ResourceReader.getString(brwsr, "fc_open"));
    disp.putString("tit.fc.save", ResourceReader.getString(brwsr, "fc_save"));
    disp.putString("tit.fc.exist",ResourceReader.getString(brwsr, "fc_exist"));
    disp.putString("tit.info",    ResourceReader.getString(brwsr, "op_info"));
    disp.putString("tit.qust",    ResourceReader.getString(brwsr, "op_qust"));
    disp.putString("tit.warn",    ResourceReader.getString(brwsr, "op_warn"));
    disp.putString("tit.browser", ResourceReader.getString(brwsr, "browser"));

    // These section names are literals, while the two sections above come from Screens fields.
    brwsr = "Date";
    disp.putString("dat.year",   ResourceReader.getString(brwsr, "year"));
    disp.putString("dat.picker", ResourceReader.getString(brwsr, "picker"));

    // Seven entries, keyed "1" to "7", stored under wek.1 to wek.7.
    brwsr = "Week";
    disp.putString("wek.1", ResourceReader.getString(brwsr, "1"));
    disp.putString("wek.2", ResourceReader.getString(brwsr, "2"));
    disp.putString("wek.3", ResourceReader.getString(brwsr, "3"));
    disp.putString("wek.4", ResourceReader.getString(brwsr, "4"));
    disp.putString("wek.5", ResourceReader.getString(brwsr, "5"));
    disp.putString("wek.6", ResourceReader.getString(brwsr, "6"));
    disp.putString("wek.7", ResourceReader.getString(brwsr, "7"));

    brwsr = "Snapshot";
    disp.putString("snp.title", ResourceReader.getString(brwsr, "name"));
    disp.putString("snp.snap",  ResourceReader.getString(brwsr, "snap"));
  }
  catch (final java.lang.Throwable x)
  {
  }

    return ret;
  }

  public void run ()
  {
    String loading = null;

  try
  {
    final MainCanvas display = this.display;

    loading = registerStrings(display);

    final ScreenStack stack = Screens.screenStack;

    stack.setTitle(ResourceReader.getString("WndMain", "name"));

{
  final String picturepath = "/res/alpha.png";
  ScreenStack.loadBackdrop(picturepath);
}

    // The loaded class is cached in a static field, so a successful lookup is not repeated.
    if (entryClass == null) entryClass = loadClass("e");
    final Class start  = entryClass;
    Screens.openScreen(start);

    // The second screen is opened only when loadSoftKeys returns false.
    if (!(SoftKeyWindow.loadSoftKeys()))
    {
      if (platformClass == null) platformClass = loadClass("j");
      final Class soft = platformClass;
      Screens.openScreen(soft);
    }

    // The start screen is removed only when everything above succeeded.
    display.removeWidget(this.nextScreen);
  }
  catch (final java.lang.Throwable x)
  {
    // On any failure the error is logged and shown in a dialog; the start screen stays.
    Log.record(x);
    Dialog.showDialog("Initial app fail: " + x.toString(), null, 3);
  }
  finally
  {
    // This always runs: it drops the start screen reference and restores the saved title, which is
    // null if registerStrings threw.
    this.nextScreen = null;
    this.currentScreen.setTitle(loading);
  }
  }

  /**
   * Converts the checked ClassNotFoundException into an Error, so callers need no throws clause;
   * run's Throwable catch reports it.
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
