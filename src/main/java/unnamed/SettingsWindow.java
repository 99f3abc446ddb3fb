package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The settings window, one at a time (instance): font size, window switching, sound and vibration
 * hints, language and theme (NormalSettings), network type, compression and encryption
 * (NetworkSettings). Save stores them all: the language and theme apply at once, the network
 * settings too while no connection is open, otherwise at the next start.
 */
public class SettingsWindow extends FormPanel
	implements ActionHandler, SelectionHandler
{
	/**
	 * Language section of the window; also guards instance.
	 */
	public static String appSection = "WndSetting";

	/**
	 * The open settings window, or null.
	 */
	public static SettingsWindow instance = null;

	private NormalSettings normal = new NormalSettings();
	private NetworkSettings network = new NetworkSettings();
	private ListBox fontSize = new ListBox();
	private CheckBox switchWindow = new CheckBox(ConfigReader.getString(appSection, "wndswch"));
	private CheckBox sound = new CheckBox(ConfigReader.getString(appSection, "sound"));
	private CheckBox vibrate = new CheckBox(ConfigReader.getString(appSection, "vibrate"));
	private ListBox language = new ListBox();
	private ListBox skin = new ListBox();
	private ListBox netType = new ListBox();
	private CheckBox useZip = new CheckBox(ConfigReader.getString(appSection, "usezip"));
	private CheckBox useEnc = new CheckBox(ConfigReader.getString(appSection, "useenc"));
	/* the paths of the language and skin rows */
	private Vector langPaths = new Vector();
	private Vector skinPaths = new Vector();
	private ListItem2 saveButton = new ListItem2(ConfigReader.getString(Screens.buttonSection, "save"));
	private ListItem2 backButton = new ListItem2(ConfigReader.getString(Screens.buttonSection, "back"));

	public SettingsWindow()
	{
		super(true, ConfigReader.getString(appSection, "name"));
		instance = this;
		addCloseListener(this);

		normal.loadSettings();
		network.loadSettings();

		/* font sizes 0 (default), 8 and 16 are rows 0, 1 and 2 */
		for (int i = 0; i < 3; i++) {
			fontSize.addItem(ConfigReader.getString(appSection, "font" + i));
		}
		fontSize.selectItem(normal.getFontSize() / 8);
		switchWindow.setChecked(normal.isSwitchWindow());
		sound.setChecked(0 != (normal.getHintMode() & 1));
		vibrate.setChecked(0 != (normal.getHintMode() & 2));

		/* installed languages plus the two built in, each named by its [Language] name */
		Hashtable names = loadNames(true);
		IniReader reader = new IniReader();
		reader.path = NormalSettings.LANG_EN_US_PATH;
		names.put(reader.get(Screens.languageSection, "name", "en-US"), reader.path);
		reader.path = NormalSettings.LANG_ZH_CN_PATH;
		names.put(reader.get(Screens.languageSection, "name", "zh-CN"), reader.path);
		fill(language, langPaths, names, normal.getLangPath());

		/* the built-in theme has the empty path */
		names = loadNames(false);
		names.put(ConfigReader.getString(appSection, "skin0"), "");
		fill(skin, skinPaths, names, normal.getSkinPath());

		/* type 6 (Wi-Fi) is offered only where NetworkSettings keeps it */
		for (int i = 0; i <= (UiUtils.isRimDevice(3) ? 6 : 5); i++) {
			netType.addItem(ConfigReader.getString(appSection, "net" + i));
		}
		netType.selectItem(network.netType);
		useZip.setChecked(network.useZip);
		useEnc.setChecked(network.useEnc);

		Container f = new Container();
		f.setLayout(new ColumnLayout());
		addField(f, "font", fontSize);
		f.addChild(switchWindow, -1);
		f.addChild(sound, -1);
		f.addChild(vibrate, -1);
		addField(f, "lang", language);
		addField(f, "skin", skin);
		addField(f, "nettype", netType);
		f.addChild(useZip, -1);
		f.addChild(useEnc, -1);
		layout2.addChild(new ScrollPane(f, false, true), 5);

		StatusBar bar = new StatusBar();
		bar.setLeftItem(saveButton);
		bar.setRightItem(backButton);
		bar.setCallback(this);
		setMenu(bar);
	}/*-- SettingsWindow() --*/

	/**
	 * Returns the installed languages (or themes), name to path; empty when none can be read.
	 */
	private static Hashtable loadNames(boolean languages)
	{
		Hashtable names = null;
		try {
			names = languages ? PackageRegistry.loadLocaleNames() : PackageRegistry.loadSknNames();
		} catch (Throwable err) {
			Log.log(err);
		}
		return null == names ? new Hashtable() : names;
	}/*-- loadNames() --*/

	/**
	 * Lists the names in the box, their paths in the same order, and selects the current path.
	 */
	private static void fill(ListBox box, Vector paths, Hashtable names, String current)
	{
		for (Enumeration it = names.keys(); it.hasMoreElements();) {
			String name = (String) it.nextElement();
			box.addItem(name);
			paths.addElement(names.get(name));
		}
		box.selectItem(Math.max(0, paths.indexOf(null == current ? "" : current)));
	}/*-- fill() --*/

	private void addField(Container f, String key, Widget field)
	{
		f.addChild(new TextLabel(ConfigReader.getString(appSection, key)), -1);
		f.addChild(field, -1);
	}/*-- addField() --*/

	public final void onAction(Object sender)
	{
		if (sender == saveButton) {
			normal.setFontSize(fontSize.selectedIndex * 8);
			normal.setSwitchWindow(switchWindow.checked);
			normal.setHintMode((sound.checked ? 1 : 0) | (vibrate.checked ? 2 : 0));
			normal.setLangPath((String) langPaths.elementAt(language.selectedIndex));
			normal.setSkinPath((String) skinPaths.elementAt(skin.selectedIndex));
			network.setNetType(netType.selectedIndex);
			network.useZip = useZip.checked;
			network.useEnc = useEnc.checked;

			if (normal.saveSettings() & network.saveSettings()) {
				Dialog.showDialog(ConfigReader.getString(Screens.systemSection, "save_ok"), null, 1);
				MainCanvas.getInstance().removeWidget(this);
			} else {
				Dialog.showDialog(ConfigReader.getString(Screens.errorSection, "sav_fail"), null, 3);
			}
		} else if (sender == backButton) {
			MainCanvas.getInstance().removeWidget(this);
		} /* endif */
	}/*-- onAction() --*/

	public final boolean canSelect(PopupScreen screen)
	{
		return true;
	}

	public final void select(PopupScreen screen)
	{
		synchronized (appSection) {
			instance = null;
		}
	}
}
