/*
 * Builds a market window where a category list switches the main area between an index page and a
 * list of packages fetched from a remote service. The constructor starts a background thread that
 * pages through the categories. Choosing a category sets taskState to 1 and starts another thread,
 * which pages through that category's packages in refreshItems. Each package is marked as
 * installed or upgradable by comparing it with the installed registry and with language and skin
 * records read at startup. Choosing a package row opens a detail screen with the matching
 * PackageInfo.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Market window listing remote package categories and their packages.
 */
public class MarketScreen
		extends FormPanel
		implements ActionHandler, IndexListener, Runnable {
	/**
	 * Config section name used for every label lookup in this window.
	 */
	public static String marketPrefix = "WndMarket";

	/**
	 * Tells run what to do: 0 loads categories, 1 loads the selected category's packages, and -1
	 * means idle; run's finally resets it to -1.
	 */
	private int taskState = -1;
	/**
	 * categoryIds index whose packages are currently in items, or -1 for none; refreshItems uses
	 * it to skip reloading the same category.
	 */
	private int loadedIndex = -1;
	private Vector categoryIds = new Vector();
	private Vector items = new Vector();
	/**
	 * Both tables map a package id to its PackageEntry; they are only used for the installed or
	 * upgrade marking.
	 */
	private Hashtable languageRecords = new Hashtable();
	private Hashtable skinRecords = new Hashtable();
	private ListBox categoryList = new ListBox();
	private MenuPanel itemList = new MenuPanel();
	private PageView indexView = new PageView();
	private ListItem2 locaButton;
	private ListItem2 backButton;

	public MarketScreen() {
		super(ConfigReader.getString(marketPrefix, "name"));

		locaButton = new ListItem2(ConfigReader.getString(marketPrefix, "loca"));
		backButton = new ListItem2(ConfigReader.getString(Screens.buttonSection, "back"));
		Container form = layout2;

		categoryList.addSelectionListener(this);
		// Row 0 is a placeholder for the index page, so category row k maps to categoryIds entry k-1.
		categoryList.addItem("");
		itemList.addListener(this);
		itemList.addTextWithValue
				(ConfigReader.getString(marketPrefix, "lv_name"), 1, 0.5);
		itemList.addTextWithValue
				(ConfigReader.getString(marketPrefix, "lv_vers"), 1, 0.25);
		itemList.addTextWithValue
				(ConfigReader.getString(marketPrefix, "lv_dnum"), 2, 0.25);

		form.addChild(indexView, 5);
		form.addChild(categoryList, 4);
		// A failure while reading either store is ignored so the window still opens; that table
		// may then be empty or only partly filled.
		try {
			loadRecords(PackageRegistry.LNG_DB_FILE, languageRecords);
		} catch (Throwable ex) {}
		try {
			loadRecords(PackageRegistry.SKN_DB_FILE, skinRecords);
		} catch (Throwable ex) {}
		StatusBar sbar = new StatusBar();
		sbar.setCallback(this);
		sbar.setLeftItem(locaButton);
		sbar.setRightItem(backButton);
		setMenu(sbar);
		// Load remote package categories.
		taskState = 0;
		new Thread(this).start();
		indexView.loadUrl("rvtp://eba/index_"
								  + ConfigReader.getString("Language", "locale") + ".xml");
	}

	/** Loads package records from the named store into the given table. */
	private static boolean loadRecords(String fileName, Hashtable records) throws IOException, RecordStoreException {
		// Returns false for a null table, a missing store or an unsplittable list; ids whose data
		// is missing or fails to parse are skipped, and the result is still true.
		if (records == null) {
			return false;
		}
		records.clear();
		RmsStore rec = RmsStore.open(fileName);
		if (rec == null) {
			return false;
		}
		try {
			String list;
			byte[] data = rec.readValue(PackageRegistry.LIST_KEY);
			// A missing list key is treated as an empty list.
			list = (data == null ?  "" : new String(data));
			String[] ids = TextUtil.splitString(list, ResourceLoader.NEWLINE);
			if (ids == null) {
				return false;
			}
			PackageEntry pe;
			// Read and create package registry entries.
			for (int i = 0; i < ids.length; i++) {
				if ((data = ResourceLoader.readBytes(ids[i])) != null
							&& (pe = new PackageEntry(ids[i])).parseData
							(ResourceLoader.decodeBytes(data, PackageEntry.DATA_KEY))) {
					records.put(pe.id, pe);
				}
			}
		} finally {
			// The store is closed even when reading an entry throws.
			rec.close();
		}
		return true;
	}

	private boolean refreshItems() {
		// Maps the list row to a categoryIds entry; for example, row 3 gives entry 2, and the
		// placeholder row 0 gives -1, which raises the no-selection alert.
		int i = categoryList.selectedIndex - 1;
		if (i < 0 || i >= categoryIds.size()) {
			Screens.showNoSelectionAlert();
			return false;
		}
		if (i == loadedIndex) {
			return true;
		}
		// Get package list.
		long categoryId = ((Long) categoryIds.elementAt(i)).longValue();
		// items and itemList are filled in step, so a row index in itemList is also an index into
		// items. Once they are cleared no category is loaded until this one is.
		loadedIndex = -1;
		items.removeAllElements();
		itemList.clearGroups();
		// Start from the beginning.
		long itemId = 0;
		EbusMessage responce;
		StringBuffer params = new StringBuffer();
		for (; ; ) {
			params.setLength(0);
			// Parameters are key:value pairs, each ended by a NUL character.
			params.append("i:").append(categoryId).append('\0');
			if (itemId > 0) {
				params.append("o:").append(itemId).append('\0');
			}
			responce = Screens.serviceEndpoint.sendRequest
					(49, null, params.toString());
			if (responce == null) {
				return false;
			}
			if (responce.returnCode != 0
						|| !responce.parseProperties(true)) {
				return false;
			}
			int count = responce.getInt("n", 0);
			PackageEntry pe;
			for (int j = 1; j <= count; j++) {
				PackageInfo pi = new PackageInfo();
				itemId = responce.getLong("i" + j, 0);
				pi.packageId = itemId;
				pi.name = responce.getString("n" + j, "");
				pi.paid = responce.getBoolean("p" + j, false);
				pi.size = responce.getString("s" + j, "");
				pi.version = responce.getString("v" + j, "");
				// The "m" field of each item is read, but its value is not kept.
				responce.getString("m" + j, "");
				pi.author = responce.getString("a" + j, "");
				pi.downloadCount = responce.getString("d" + j, "");
				pi.ebanCode = responce.getString("eban" + j, "");
				items.addElement(pi);
				// Add list item.
				String[] iargs = new String[2];
				iargs[0] = pi.version;
				// The installed registry is checked first, then language and skin records; the
				// first hit wins.
				if (pi.ebanCode != null && pi.ebanCode.length() > 0 &&
							((pe = PackageRegistry.findPackage(pi.ebanCode)) != null
							|| (pe = (PackageEntry) languageRecords.get(pi.ebanCode)) != null
							|| (pe = (PackageEntry) skinRecords.get(pi.ebanCode)) != null
					)) {
					// Versions are compared as strings, character by character; for example,
					// installed "1.2" against offered "1.3" gives a negative result and the
					// upgrade label.
					if (pe.version.compareTo(pi.version) < 0) {
						// Installed package requires upgrade.
						iargs[0] = ConfigReader.getString(marketPrefix, "inst_upg");
					} else {
						// Package is already installed.
						iargs[0] = ConfigReader.getString(marketPrefix, "inst_alr");
					}
				}
				iargs[1] = pi.downloadCount;
				itemList.addGroupWithItems(pi.name, -1, iargs);
			}
			// Do we have more items?
			if (itemId <= 0 || !responce.getBoolean("m", false)) {
				break;
			}
		}
		loadedIndex = i;
		return true;
	}

	public void run() {
		// The label returned here is handed back to endBusy in the finally block.
		String label = beginBusy(0, null);
		try {
			switch (taskState) {
			case 0:
				// Load remote package categories.
				EbusMessage responce;
				categoryIds.removeAllElements();
				long categoryId = 0;
				for (; ; ) {
					String params = "l:" + ConfigReader.getString(Screens.languageSection, "locale") + '\0';
					if (categoryId > 0) {
						// Paging again uses the last category id received as the offset.
						params = params + "o:" + categoryId;
					}
					if ((responce = Screens.serviceEndpoint.sendRequest
								(48, null, params)) == null
								|| responce.returnCode != 0
								|| !responce.parseProperties(true)) {
						// On a failed request the loop stops, and any categories already added
						// stay in the list.
						break;
					}
					int count = responce.getInt("n", 0);
					for (int i = 1; i <= count; i++) {
						categoryId = responce.getLong("i" + i, 0);
						// categoryIds and categoryList grow together, keeping the one-row offset from
						// the placeholder.
						categoryIds.addElement(new Long(categoryId));
						categoryList.addItem(responce.getProperty("n" + i));
					}
					if (categoryId <= 0 || !responce.getBoolean("m", false)) {
						// All items loaded.
						break;
					}
				}
				break;
			case 1:
				// Refresh items of a category.
				refreshItems();
				break;
			}
		} catch (Throwable ex) {
			Log.log(ex);
		} finally {
			// Because of this reset, every caller must set taskState before it starts a new
			// thread.
			taskState = -1;
			endBusy(label);
		}

	}

	public final void onAction(Object command) {
		if (command == backButton) {
			MainCanvas.getInstance().removeWidget(this);
		} else if (command == locaButton) {
			LocalInstallTask dt = new LocalInstallTask(MainWindow.selection);
			dt.url = FileDialog.selectFile(null, "eba");
			// A null or empty path means no file was chosen, so no install thread is started.
			if (dt.url != null && dt.url.length() > 0) {
				new Thread(dt).start();
			}
		}
	}

	public final void onIndex(Object src, int selection) {
		if (src == categoryList) {
			if (selection < 0 || selection >= categoryList.items.size()) {
				return;
			}
			Container form = layout2;
			// Row 0 is the placeholder, so it shows the index page again instead of a package
			// list.
			if (selection == 0) {
				form.removeChild(itemList);
				form.addChild(indexView, 5);
				return;
			}
			form.removeChild(indexView);
			form.addChild(itemList, 5);
			// The worker thread reads categoryList.selectedIndex itself in refreshItems, so only
			// the task is passed through taskState.
			taskState = 1;
			new Thread(this).start();
		} else if (src == itemList) {
			// The row index is also an index into items, because refreshItems fills both in step.
			if (selection < 0 || selection >= items.size()) {
				return;
			}
			PackageInfo pi = (PackageInfo) items.elementAt(selection);
			if (pi == null) {
				return;
			}

			PackageDetailScreen ps = (PackageDetailScreen) Screens.openScreen(PackageDetailScreen.class);

			if (ps != null) {
				ps.startDownload(pi, itemList);
			}
		}
	}
}
