/*
 * Main menu listing the installed packages in the shared static grid selection, with an operations
 * menu (open, attributes, remove) and a main menu. Background work runs on a thread whose task is
 * chosen by phase. Phase 0, started by the constructor, shows first-run hints. Phase 1 opens the
 * properties window for the selected package, and phase 2 opens a package's cache and shows its
 * first page. Each start sets phase and a busy label before starting the thread, and run's finally
 * block ends that label and clears pkg. execute logs out without asking and reports a kick-out.
 */
package unnamed;

/**
 * The main menu.
 */
public class MainWindow extends FormPanel 
	implements Callback, ActionHandler, IndexListener, Runnable
{
	/**
	 * Static, so every MainWindow shows the same grid; the login window loads packages into this
	 * grid before logging in.
	 */
	public static GridMenu selection = new GridMenu(false);
	/**
	 * The login screen opened after logout.
	 */
	private static PopupScreen loginView = null;

	/* current phase */
	private int phase = -1;
	/* the PackageEntry that is involed in the current phase */
	private PackageEntry pkg = null;
	/**
	 * Set together with phase just before each thread starts, and ended by that thread.
	 */
	private String statusText = null;

	private ScrollPane menuArea = new ScrollPane(selection, false, true);
	private ClipboardButton workBtn = new ClipboardButton(ConfigReader.getString(Screens.buttonSection, "open"));
	private ClipboardButton attribBtn = new ClipboardButton(ConfigReader.getString(Screens.buttonSection, "atri"));
	private ClipboardButton uninstBtn = new ClipboardButton(ConfigReader.getString(Screens.buttonSection, "remv"));
	private ListItem2 menuButton = new ListItem2(ConfigReader.getString(Screens.buttonSection, "menu"));
	private ClipboardButton profileBtn = new ClipboardButton(ConfigReader.getString("WndProfile", "name"));
	private ClipboardButton helpBtn = new ClipboardButton(ConfigReader.getString(SettingsWindow.appSection, "name"));
	private ClipboardButton aboutBtn = new ClipboardButton(ConfigReader.getString("WndAbout", "name"));
	private ClipboardButton logoutBtn = new ClipboardButton(ConfigReader.getString(Screens.buttonSection, "logout"));
	private ClipboardButton exitBtn = new ClipboardButton(ConfigReader.getString(Screens.buttonSection, "exit"));
	private ClipboardButton installBtn = new ClipboardButton(ConfigReader.getString(MarketScreen.marketPrefix, "name"));
	private ClipboardButton transfersBtn = new ClipboardButton(ConfigReader.getString(TransferManagerWindow.windowName, "name"));

	/**
	 * Enables or disables the item buttons.
	 * 
	 * @param enabled
	 */
	private void setButtonsEnabled(boolean enabled)
	{
		workBtn.setInteractive(enabled);
		attribBtn.setInteractive(enabled);
		uninstBtn.setInteractive(enabled);
	}/*-- setButtonsEnabled() --*/

	/**
	 * Show the main menu.
	 */
	public MainWindow()
	{
		super(false, ConfigReader.getString("WndMain", "name"));

		selection.hasBackground = true;
		selection.setPadding(5);
		selection.autoHeight = true;
		synchronized (selection) {
			selection.selectionListener = this;
		}
		selection.setActionListener(this);

		Container c = layout2;
		c.removeAllChildren();
		setButtonsEnabled(true);
		c.addChild(menuArea, 5);
		selection.invalidate();

		onAction(selection);
		NetworkSession session = Screens.serviceEndpoint;
		session.setListener(this);

		/* Setup the menu */
		ListItem2 pmBtn = new ListItem2(ConfigReader.getString(Screens.buttonSection, "oper"));
		pmBtn.activate(workBtn);
		pmBtn.activate(attribBtn);
		pmBtn.activate(uninstBtn);
		synchronized (selection) {
			// The operations menu also serves as the grid's context menu, with this window
			// handling the items chosen from it.
			selection.contextMenu = pmBtn;
			selection.contextHandler = this;
		}
		menuButton.activate(profileBtn);
		menuButton.activate(helpBtn);
		menuButton.activate(aboutBtn);
		menuButton.activate(logoutBtn);
		menuButton.activate(exitBtn);
		menuButton.activate(installBtn);
		menuButton.activate(transfersBtn);

		StatusBar bar = new StatusBar();
		bar.setLeftItem(pmBtn);
		bar.setRightItem(menuButton);
		bar.setCallback(this);
		setMenu(bar);

		// Phase 0 runs the first-run checks once the window is on screen.
		phase = 0;
		statusText = beginBusy(0, null);
		new Thread(this).start();
	}/*-- MainWindow() --*/

	public final void layout() 
	{
		super.layout();
		selection.layout();
	}/*-- layout() --*/

	public void run() 
	{
		try {
			switch (phase) {
			case 0:
				// This thread starts before the window is pushed, and pushing a window drops a modal
				// dialog on top: the hints wait (5 s at most) until the window is pushed.
				for (int i = 0; i < 100 && host.getLastScreen() != this; i++) {
					Thread.sleep(50L);
				}
				/* Trigger an initial update */
				onAction(selection);

				// With no packages installed, shows the hint alert and offers the market. The
				// alert is skipped only when a transport exists and is a socket.
				if (PackageRegistry.getPackageCount() <= 0) { 
					boolean warn = true;
					if (null != Screens.serviceEndpoint.session.transport) {
						warn = !Screens.serviceEndpoint.session.transport.isSocket();
					}
					if (warn) {
						Dialog.showAlert(ConfigReader.getString(Screens.systemSection, "waphint"));
					}

					// A result of 1 from showConfirm is taken as yes.
					if (1 == Dialog.showConfirm(ConfigReader.getString(Screens.systemSection, "insthint"), false)) {
						Screens.openScreen(MarketScreen.class);
					}
				}/*-- endif --*/

				break;
			case 1:
				/* Show the dialog */
				int sel = selection.selectedIndex;
				// The properties window gets its own busy label and thread; its run ends that
				// label.
				PackagePropertiesWindow content = (PackagePropertiesWindow) Screens.openScreen(PackagePropertiesWindow.class);
				if (null != content) {
					PackageEntry pkg = PackageRegistry.getPackageAt(sel);
					content.entry = pkg;
					content.result = content.beginBusy(0, null);
					new Thread(content).start();
				}/*-- endif --*/

				this.endBusy(statusText);
				MainCanvas.getInstance().repaint();

				break;
			case 2:
				/* Open the file */
				SxlLoader loader = PackageRegistry.openCache(pkg);

				/* Display the current file */
				loop:
					if (null != loader && loader.pages.size() > 0) {
						SxlPage p = (SxlPage) loader.pages.elementAt(0);
						if (null == p || null == p.context) {
							break loop;
						}/*-- endif --*/

						if (null == p.context.target) {
							break loop;
						} //-- endif --*/

						// The first page's context target value is the form to show. The loader is
						// added as its close listener and the form goes into the history under
						// loader.document before it is shown.
						FormPanel d = (FormPanel) p.context.target.value;

						if (null == d) {
							break loop;
						} /* endif */

						d.addCloseListener(loader); 

						/* Add the screen into the history */
						MainCanvas.getInstance().addScreen(loader.document, d);
						MainCanvas.getInstance().showWidget(d);
					}/*-- endif-then-if --*/

				break;
			}/*-- switch phase --*/
		} catch (Throwable err) {
			Log.log(err);
		} finally {
			/* Restore */
			pkg = null;
			this.endBusy(statusText);
		}
	}/*-- run() --*/

	/**
	 * Logout the system.
	 * 
	 * @param confirm
	 */
	private void logout(boolean confirm)
	{
		// A result of 0 cancels. A confirmed logout also closes caches and clears the screen
		// history, which the execute path skips.
		if (confirm) {
			if (0 == Dialog.showConfirm(ConfigReader.getString(Screens.errorSection, "lgt_cfrm"), false)) {
				return;
			}/*-- endif --*/
			/* clear data */
			PackageRegistry.closeAllCaches(false);
			MainCanvas.getInstance().clearScreens();
		}/*-- endif --*/

		// Removed as session listener before disconnecting, so status updates no longer reach this
		// window.
		MainCanvas.getInstance().removeWidget(this);
		/* disable status update */
		Screens.serviceEndpoint.setListener(null);
		/* end the session */
		Screens.serviceEndpoint.disconnect(true);
		/* remove the previous screen */
		if (null != loginView) {
			// Only one login window is kept in loginView; any earlier one is removed first.
			MainCanvas.getInstance().removeWidget(loginView);
		}/*-- endif --*/
		loginView = Screens.openScreen(LoginWindow.class, 0);
	}/*-- logout() --*/

	public final void execute() 
	{
		logout(false);
		// Unlike the menu logout, this path neither confirms nor clears caches; it alerts when the
		// session was kicked out.
		if (Screens.serviceEndpoint.kickedOut) {
			/* Alert */
			Dialog.showDialog(ConfigReader.getString(Screens.systemSection, "kickout"), null, 2);
		}/*-- endif --*/
	}/*-- execute() --*/

	public final void onAction(Object sender) 
	{
		if (sender == selection) {
			/* Update the menu */
			StatusBar mm = menu;
			if (null != mm) {
				// The title is the package name when the index is in range and the entry exists;
				// otherwise the title is null and the item buttons are disabled. For example,
				// index 2 with two packages gives null.
				int sel = selection.selectedIndex;
				if (sel >= 0) {
					String title = null;
					if (sel >= PackageRegistry.getPackageCount()) {
						title = null;
					} else {
						PackageEntry pkg = PackageRegistry.getPackageAt(sel);
						title = null == pkg ? null : pkg.name;
					}
					this.setButtonsEnabled(title != null);
					mm.setTitle(title);
				} else {
					this.setButtonsEnabled(false);
					mm.setTitle((String) null);
				}/*-- endif --*/
			}/*-- endif --*/
		} else if (sender == workBtn) {
			// Open goes through onIndex with the current index, which does the range check.
			onIndex(selection, selection.selectedIndex);
		} else if (sender == attribBtn) {
			int sel = selection.selectedIndex;
			if (sel >= 0 && sel < PackageRegistry.getPackageCount()) {
				phase = 1;
				statusText = this.beginBusy(0, null);
				new Thread(this).start();
			} else {
				Screens.showNoSelectionAlert();
			} /* endif */
		} else if (sender == uninstBtn) {
			/* Uninstall the package */
			try {
				PackageRegistry.uninstallPackage(selection);
			} catch (Throwable err) {
				Log.log(err);
			}/*-- try-catch --*/
		} else if (sender == profileBtn) {
			Screens.openScreen(ProfileWindow.class);
		} else if (sender == helpBtn) { 
			// An existing settings window instance is shown again instead of opening a second one.
			synchronized (SettingsWindow.appSection) {
				if (null != SettingsWindow.instance) {
					MainCanvas.getInstance().showWidget(SettingsWindow.instance);
				} else {
					Screens.openScreen(SettingsWindow.class);
				} /* endif */
			}
		} else if (sender == aboutBtn) {
			Screens.openScreen(AboutWindow.class);
		} else if (sender == transfersBtn) {
			TransferManagerWindow.show();
		} else if (sender == installBtn) {
			Screens.openScreen(MarketScreen.class);
		} else if (sender == logoutBtn) {
			// lock is set before logout so the login window opened next does not log in
			// automatically.
			LoginWindow.lock = true;
			logout(true);
		} else if (sender == exitBtn) {
			MainCanvas.getInstance().requestExit(true);
		} /* endif */
	}/*-- onAction() --*/

	public final void onIndex(Object sender, int index) 
	{
		if (sender == selection) {
			// Out-of-range indexes and null entries are ignored; otherwise phase 2 opens the
			// package.
			if (index < 0 || index >= PackageRegistry.getPackageCount()) {
				return;
			}/*-- endif --*/
			pkg = PackageRegistry.getPackageAt(index);
			if (null == pkg) {
				return;
			}/*-- endif --*/
			phase = 2;
			statusText = this.beginBusy(0, null);
			new Thread(this).start();
		} /* endif */
	}/*-- onIndex() --*/
}
