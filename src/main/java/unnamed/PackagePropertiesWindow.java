package unnamed;

/**
 * Shows the attributes of an installed package (entry): name, version, stored size and path. The
 * opener starts run on a thread under the busy label result, which run ends.
 */
public class PackagePropertiesWindow extends FormPanel
	implements ActionHandler, Runnable
{
	public PackageEntry entry = null;
	public String result = null;

	private MenuPanel table = new MenuPanel();
	private ListItem2 backButton = new ListItem2(ConfigReader.getString(Screens.buttonSection, "back"));

	public PackagePropertiesWindow()
	{
		super(true, ConfigReader.getString(Screens.buttonSection, "atri"));

		table.addTextWithValue("k", 2, 0.42d);
		table.addTextWithValue("v", 1, 0.58d);
		table.setGridLines(false);
		table.model.setEnabled(false);
		layout2.addChild(table, 5);

		StatusBar bar = new StatusBar();
		bar.setRightItem(backButton);
		bar.setCallback(this);
		setMenu(bar);
	}/*-- PackagePropertiesWindow() --*/

	public void run()
	{
		try {
			byte[] data = ResourceLoader.readBytes(entry.path);

			addRow(MarketScreen.marketPrefix, "lv_name", entry.name);
			addRow(MarketScreen.marketPrefix, "lv_vers", entry.version);
			addRow(TransferManagerWindow.windowName, "size", TextUtil.formatBytes(null == data ? 0 : data.length));
			addRow(TransferManagerWindow.windowName, "path", entry.path);
		} catch (Throwable err) {
			Log.log(err);
		} finally {
			this.endBusy(result);
		}
	}/*-- run() --*/

	private void addRow(String section, String key, String value)
	{
		table.addGroupWithItems(ConfigReader.getString(section, key), -1, new String[] { value });
	}/*-- addRow() --*/

	public final void onAction(Object sender)
	{
		if (sender == backButton) {
			MainCanvas.getInstance().removeWidget(this);
		} /* endif */
	}/*-- onAction() --*/
}
