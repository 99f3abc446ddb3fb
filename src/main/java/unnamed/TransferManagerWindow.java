/*
 * Keeps one shared window listing the active file transfers, refreshed by its own thread about
 * once a second, with a command to cancel the selected transfer. show() creates the window lazily
 * while holding the windowName lock and registers it as its own close listener. When select() is
 * called it stops the refresh loop and clears the instance, so the next show() builds a new
 * window.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class TransferManagerWindow
	extends FormPanel
	implements ActionHandler, SelectionHandler, Runnable {

	/**
	 * Serves as the config section, the thread name and the lock for instance; the static
	 * initializer sets it before show can lock on it.
	 */
	public static String windowName;

	private static TransferManagerWindow instance;

	/**
	 * Snapshot of transfers in table row order, so a selected row index maps to its transfer;
	 * access is guarded by this vector's monitor.
	 */
	private Vector transfers;

	/**
	 * Controls the refresh loop; select() clears it.
	 */
	private boolean running;

	/**
	 * Scratch values for one row (percent, size, path), reused for every transfer; the file name
	 * goes into the group label.
	 */
	private String[] rowValues;

	private MenuPanel transferTable;

	private ListItem2 cancelButton;
	private ListItem2 backButton;

	public static void show() {
		synchronized (windowName) {
			if (null == instance) {
				(instance = new TransferManagerWindow()).addCloseListener(instance);
				MainCanvas.getInstance().addScreen(new ScreenStack(instance), instance);
			}

			MainCanvas.getInstance().showWidget(instance);
		}
	}

	static {
		windowName = "WndTransferMngr";
	}

	public TransferManagerWindow() {
		super(true, ConfigReader.getString(windowName, "name"));
		transfers = new Vector();
		running = true;
		rowValues = new String[3];

		transferTable = new MenuPanel();

		// Icon 0 marks uploads and icon 1 downloads, matching the group type set in refreshTable.
		transferTable.addIcon(Picture.loadFile("/res/arrow_up.png"));
		transferTable.addIcon(Picture.loadFile("/res/arrow_down.png"));

		transferTable.addTextWithValue(ConfigReader.getString(windowName, "file"), 1, 100d);
		transferTable.addTextWithValue(ConfigReader.getString(windowName, "perc"), 3, 50d);
		transferTable.addTextWithValue(ConfigReader.getString(windowName, "size"), 2, 80d);
		transferTable.addTextWithValue(ConfigReader.getString(windowName, "path"), 1, 500d);

		layout2.addChild(transferTable, 5);

		cancelButton = new ListItem2(ConfigReader.getString(Screens.buttonSection, "cancel"));
		backButton = new ListItem2(ConfigReader.getString(Screens.buttonSection, "back"));

		StatusBar commandBar;
		(commandBar = new StatusBar()).setLeftItem(cancelButton);
		commandBar.setRightItem(backButton);
		commandBar.setCallback(this);
		setMenu(commandBar);

		new Thread(this, "WndTransferMngr").start();
	}

	/**
	 * Overwrites existing rows in place, appends rows for extra transfers, then removes leftover
	 * rows. With 5 rows and 3 transfers, rows 0 to 2 are updated, then rows 4 and 3 are removed,
	 * highest first, so that removing one row does not shift the index of the next.
	 */
	private synchronized void refreshTable() {
		FileTransfer item;

		int itemCount;
		int groupCount;

		groupCount = transferTable.getGroupCount();
		Hashtable transferList;
		// The lock order is always the shared transfer table first, then the snapshot.
		synchronized (transferList = FileTransfer.getTransfers()) {
			synchronized (transfers) {
				transfers.removeAllElements();
				itemCount = 0;

				for (Enumeration it = transferList.elements(); it.hasMoreElements();) {
					item = (FileTransfer) it.nextElement();
					transfers.addElement(item);

					rowValues[0] = TextUtil.formatDecimal(item.getValue(), 2);
					rowValues[1] = TextUtil.formatBytes(item.getTotalSize());
					rowValues[2] = item.getFilePath();

					if (groupCount > itemCount) {
						transferTable.setItemText(itemCount, 0, item.getFileName());
						transferTable.setItemText(itemCount, 1, rowValues[0]);
						transferTable.setItemText(itemCount, 2, rowValues[1]);
						transferTable.setItemText(itemCount, 3, rowValues[2]);
						transferTable.setGroupType(itemCount, (item.isUpload() ? 0 : 1));
					} else {
						transferTable.addGroupWithItems(item.getFileName(), (item.isUpload() ? 0 : 1), rowValues);
					}

					itemCount++;
				}

				// Drop rows of transfers that no longer exist
				if (groupCount > itemCount) {
					for (int i = groupCount - 1; i >= itemCount; i--) {
						transferTable.removeGroup(i);
					}
				}
			}
		}
	}

	/**
	 * Wakes every 300 ms and refreshes once more than 1000 ms have passed, so rows update roughly
	 * every 1.0 to 1.3 seconds. After running is cleared, the loop ends at its next check.
	 */
	public final void run() {
		try {
			refreshTable();
			long lastUpdateTime = System.currentTimeMillis();
			long now;
			do {
				if ((now = System.currentTimeMillis()) - lastUpdateTime > 1000) {
					lastUpdateTime = now;
					refreshTable();
				}

				try {
					Thread.sleep(300);
				} catch (Throwable ignoredException) {
				}
			} while (running);
		} catch (Throwable ex) {
			Log.log(ex);
		}
	}

	public final void onAction(Object command) {
		// A null command forces an immediate refresh.
		if (null == command) {
			refreshTable();
			return;
		} else {
			if (command == backButton) {
				MainCanvas.getInstance().removeWidget(this);
				return;
			} else {
				if (command == cancelButton) {
					// A negative row means nothing is selected.
					int selectedIndex = transferTable.view.selectedRow;
					if (selectedIndex >= 0) {
						FileTransfer selectedTransfer = null;

						synchronized (transfers) {
							// The selected row can lie beyond the snapshot, in which case nothing
							// is cancelled.
							if (selectedIndex >= transfers.size()) {
								return;
							}

							selectedTransfer = (FileTransfer) transfers.elementAt(selectedIndex);
						}
						if (null == selectedTransfer) {
							return;
						}

						// cancel runs outside the snapshot lock, and endBusy runs even if cancel
						// throws.
						String token = beginBusy(0, null);
						try {
							selectedTransfer.cancel();
						} finally {
							endBusy(token);
						}

					}
				}
			}
		}
	}

	public final boolean canSelect(PopupScreen selectedItem) {
		return true;
	}

	/**
	 * Stops the refresh thread and clears the shared instance under the same lock that show uses.
	 */
	public final void select(PopupScreen selectedItem) {
		running = false;

		synchronized (windowName) {
			instance = null;
		}
	}
}
