/*
 * Shows a login form, fills it from the "login" record of the config store, and logs in on a
 * thread named "Login". The constructor opens a busy label. An automatic login starts only if the
 * auto box is checked, lock is clear and the session was not kicked out. It runs silently
 * (loginMode 0) and retries connect with waits of 3, 6 and 10 seconds until it succeeds, is
 * cancelled or is kicked out. Without automatic login the label ends at once. startLogin checks
 * the fields first and then runs a single attempt that shows errors.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.TextField;

/**
 * This window shows the login form.
 */
public class LoginWindow extends FormPanel 
	implements ActionHandler, Runnable
{
	/**
	 * Blocks the automatic login while set.
	 */
	public static boolean lock = false;

	/**
	 * The main screen opened after a successful login.
	 */
	private static PopupScreen loadingView = null;
	/**
	 * loginMode 0 makes run retry silently; startLogin sets 1 for one attempt that reports errors.
	 * statusText holds the busy label that run's finally block ends.
	 */
	private int loginMode = 0;
	private String statusText = null;

	private TextLabel userField = new TextLabel(ConfigReader.getString("WndLogin", "user"));
	private TextLabel passwordField = new TextLabel(ConfigReader.getString("WndLogin", "pswd"));
	private TextInput userEdit = new TextInput(ConfigReader.getString("WndLogin", "user"), 0, 48);
	private TextInput passwordEdit = new TextInput(ConfigReader.getString("WndLogin", "pswd"), TextField.PASSWORD, 48);
	private CheckBox rememberUser = new CheckBox(ConfigReader.getString("WndLogin", "rusr"));
	private CheckBox rememberPassword = new CheckBox(ConfigReader.getString("WndLogin", "rpwd"));
	private CheckBox autoLogin = new CheckBox(ConfigReader.getString("WndLogin", "auto"));
	private CheckBox hideOnStart = new CheckBox(ConfigReader.getString("WndLogin", "hide"));
	private LinkLabel registerButton = new LinkLabel(ConfigReader.getString("WndLogin", "regr"));
	private LinkLabel forgotButton = new LinkLabel(ConfigReader.getString("WndLogin", "fgot"));
	/**
	 * Settings, about and exit go into the left operations menu; the login button is the right
	 * status bar item.
	 */
	private ClipboardButton settingsLink = new ClipboardButton(ConfigReader.getString(SettingsWindow.appSection, "name"));
	private ClipboardButton aboutLink = new ClipboardButton(ConfigReader.getString("WndAbout", "name"));
	private ClipboardButton exitButton = new ClipboardButton(ConfigReader.getString(Screens.buttonSection, "exit"));
	private ListItem2 operMenu = new ListItem2(ConfigReader.getString(Screens.buttonSection, "oper"));
	private ListItem2 loginButton = new ListItem2(ConfigReader.getString(Screens.buttonSection, "login"));

	/**
	 * Constructor
	 */
	public LoginWindow()
	{
		super(false, ConfigReader.getString("WndLogin", "name"));

		Container c = layout2;
		registerButton.setAlignment(3);
		registerButton.listener = this;
		forgotButton.setAlignment(3);
		forgotButton.listener = this;
		
		Container f = new Container();
		f.setLayout(new ColumnLayout());
		f.addChild(userField, -1);
		f.addChild(userEdit, -1);
		f.addChild(passwordField, -1);
		f.addChild(passwordEdit, -1);
		f.addChild(rememberUser, -1);
		f.addChild(rememberPassword, -1);
		f.addChild(autoLogin, -1);
		f.addChild(hideOnStart, -1);
		f.addChild(registerButton, -1);
		f.addChild(forgotButton, -1);
		f.addChild(new SizedItem(130, 0), -1);
		c.addChild(new ScrollPane(f, false, true), 5);

		StatusBar bar = new StatusBar();

		operMenu.activate(settingsLink);
		operMenu.activate(aboutLink);
		operMenu.activate(exitButton);
		bar.setLeftItem(operMenu);
		bar.setRightItem(loginButton);
		bar.setCallback(this);
		setMenu(bar);

		// This busy label ends either in the else branch below, when no automatic login starts, or
		// in run's finally block on the login thread.
		statusText = this.beginBusy(0, null);

		// If the record is missing or empty, or reading it throws, both remember boxes are checked
		// and the other fields stay as constructed.
		RmsStore store = RmsStore.open(ConfigBase.CONFIG_FILE);
		try {
			byte[] b = store.readValue("login");

			if (null != b && b.length > 0) {
				IniReader cfg = new IniReader();
				cfg.source = new ByteArrayInputStream(b);

				// These keys match what connect writes after a successful login. rusr and rpwd
				// default to checked, auto and hide to unchecked.
				userEdit.setText(cfg.get("conf", "user", ""));
				passwordEdit.setText(cfg.get("conf", "pswd", ""));
				rememberUser.setChecked(cfg.getBoolean("conf", "rusr", true));
				rememberPassword.setChecked(cfg.getBoolean("conf", "rpwd", true));
				autoLogin.setChecked(cfg.getBoolean("conf", "auto", false));
				hideOnStart.setChecked(cfg.getBoolean("conf", "hide", false));
			} else {
				rememberUser.setChecked(true);
				rememberPassword.setChecked(true);
			}
		} catch (Throwable err) {
			rememberUser.setChecked(true);
			rememberPassword.setChecked(true);
		} finally {
			if (null != store) {
				store.close();
			}
		}

		/* Check for auto-login */
		if (autoLogin.checked && !lock && !Screens.serviceEndpoint.kickedOut) {
			// lock is set while a login thread runs and by the main window's logout button, so a
			// manual logout is not followed by an immediate automatic login.
			loginMode = 0;
			new Thread(this, "Login").start();
		} else {
			this.endBusy(statusText);
		}
	}/*-- LoginWindow() --*/

	/**
	 * Fill in the credentials and start the login process.
	 * 
	 * @param user the user
	 * @param pswd the password
	 */
	public final void setCredentials(String user, String pswd) 
	{
		// This goes through startLogin, so the empty-field and credential checks still apply
		// before any thread starts.
		userEdit.setText(user);
		passwordEdit.setText(pswd);
		startLogin();
	}/*-- setCredentials() --*/

	/**
	 * Logs in.
	 * 
	 * @param verbose whether errors are shown to the user
	 * @return the result code, 0 on success
	 */
	private int connect(boolean verbose)
	{
		/* Check package cache */
		if (PackageRegistry.getPackageCount() <= 0) {
			/* No package loaded yet */
			try {
				// Packages are loaded into the main menu grid so that their ids and tags can go
				// with the login. A load failure is ignored, and the login continues with whatever
				// is registered.
				PackageRegistry.loadAllPackages(MainWindow.selection);
			} catch (Throwable err) { }
		} /* endif */

		/* Check whether the user has changed */
		if (null != Screens.serviceEndpoint.userId 
				&& !Screens.serviceEndpoint.userId.equals(userEdit.getText())) {
			/* Reset caches and screens */
			PackageRegistry.closeAllCaches(true);
			// A different user from the session's last one drops all package caches and the screen
			// history, then adds this window back to the screen stack.
			MainCanvas.getInstance().clearScreens();
			MainCanvas.getInstance().addScreen(Screens.screenStack, this);
		} /* endif */

		// ib joins each package's ids value without its first four characters, separated by
		// commas. For example, "app:12,13" adds "12,13". Values of four characters or fewer are
		// skipped.
		StringBuffer ib = new StringBuffer();
		for (int i = 0;i < PackageRegistry.getPackageCount();i ++) {
			PackageEntry pkg = PackageRegistry.getPackageAt(i);
			if (null != pkg && null != pkg.idList && pkg.idList.length() > 4) {
				if (ib.length() > 0) {
					ib.append(",");
				}
				ib.append(pkg.idList.substring(4));
			} /* endif */
		} /* endfor */

		// tb joins the non-empty tags values with commas, for example "news" and "sport" give
		// "news,sport".
		StringBuffer tb = new StringBuffer();
		for (int i = 0;i < PackageRegistry.getPackageCount();i ++) {
			PackageEntry pkg = PackageRegistry.getPackageAt(i);
			if (null != pkg && null != pkg.tagList && pkg.tagList.length() > 0) {
				if (tb.length() > 0) {
					tb.append(",");
				}
				tb.append(pkg.tagList);
			} /* endif */
		} /* endfor */

		// rc stays -1 when this window is no longer active, so no authentication is attempted.
		int rc = -1;

		if (this.isActive()) {
			try {
				// The flag is 1 normally and 4 when hide-on-start is checked.
				int flags = 1;
				if (hideOnStart.checked) {
					flags = 4;
				}
				rc = Screens.serviceEndpoint.authenticate(userEdit.getText(),
						passwordEdit.getText(), flags, ib.toString(), tb.toString());
			} catch (Throwable err) {
				rc = -1;
			}

			// A cancel turns even a successful return into failure and drops the connection. In
			// run, it also ends the retry loop.
			if (Screens.serviceEndpoint.cancelled) {
				rc = -1;
				Screens.serviceEndpoint.disconnect(true);
			} /* endif */

			if (0 == rc) {
				// Any earlier main window is removed first, so loadingView refers to at most one.
				if (null != loadingView) {
					MainCanvas.getInstance().removeWidget(loadingView);
				}
				loadingView = Screens.openScreen(MainWindow.class, 0);
				MainCanvas.getInstance().removeWidget(this);

				/* Save the information */
				String user = "", pswd = "";
				// The saved record is a [conf] INI section. When a remember box is unchecked, an
				// empty user or password is stored, while all four flags are always written.
				TextBuffer out = new TextBuffer();
				out.writeString("[conf]\n");
				if (rememberUser.checked) {
					user = userEdit.getText();
				} /* endif */
				out.writeString("user=");
				out.writeEncodedString(user, "utf-8");
				out.writeString("\n");
				if (rememberPassword.checked) {
					pswd = passwordEdit.getText();
				} /* endif */
				out.writeString("pswd=");
				out.writeEncodedString(pswd, "utf-8");
				out.writeString("\n");
				out.writeString("rusr=");
				out.writeString(rememberUser.checked ? "1" : "0");
				out.writeString("\n");
				out.writeString("rpwd=");
				out.writeString(rememberPassword.checked ? "1" : "0");
				out.writeString("\n");
				out.writeString("auto=");
				out.writeString(autoLogin.checked ? "1" : "0");
				out.writeString("\n");
				out.writeString("hide=");
				out.writeString(hideOnStart.checked ? "1" : "0");
				out.writeString("\n"); 
				out.writeString("\n");

				// A failed write is ignored, because the login has already succeeded.
				RmsStore store = RmsStore.open(ConfigBase.CONFIG_FILE);
				try {
					store.writeValue("login", out.toByteArray());
				} catch (Throwable err) {
				} finally {
					if (null != store) {
						store.close();
					}
				}
			} else {
				// Only verbose attempts with a non-zero error code show a dialog, so silent
				// retries stay quiet.
				int errCode = Screens.serviceEndpoint.lastErrorCode;
				if (verbose && errCode != 0) {
					String s = Screens.errorMessage(errCode);
					Dialog.showDialog(s, null, 3);
				}
			}
		}

		return rc;
	}/*-- connect() --*/

	public void run() 
	{
		int loop = 0;
		/* Time parameters */
		final long tickarr[] = { 3000, 6000, 10000 };

		try {
			/* login parameters */
			boolean verbose = loginMode != 0;
			int rc;

			lock = true;

			if (verbose) {
				connect(true);
			} else {
				// The delay cycles through the array: loop 0 waits 3000 ms, loop 1 6000, loop 2
				// 10000, and loop 3 goes back to 3000.
				for (loop = 0; ; loop++) {
					rc = connect(false);
					if (Screens.serviceEndpoint.kickedOut 
							|| Screens.serviceEndpoint.cancelled || 0 == rc) {
						break;
					} /* endif */
					try {
						Thread.sleep(tickarr[loop % tickarr.length]);
					} catch (Throwable err) { }
				}/*-- endfor --*/
			}/*-- endif --*/

			lock = false;
		} catch (Throwable err) {
			Log.log(err);
		} finally {
			// Ends the label opened by the constructor or by startLogin on every exit path.
			this.endBusy(statusText);
		}
	}/*-- run() --*/

	private void startLogin()
	{
		String s = userEdit.getText();
		String pswd = passwordEdit.getText();
		// An empty user or password shows the "null" message and starts nothing; after that, the
		// shared credential check must also pass.
		if (null == s || 0 >= s.length() || 
				null == pswd || 0 >= pswd.length()) {
			Dialog.showDialog(ConfigReader.getString("WndLogin", "null"), null, 3);
			return;
		} /* endif */

		if (!RegistrationWindow.validateCredentials(userEdit, passwordEdit)) {
			return;
		} /* endif */

		// Mode 1 makes run do one verbose attempt instead of the retry loop.
		loginMode = 1;
		statusText = this.beginBusy(0, null);
		new Thread(this, "Login").start();
	}

	public final void onAction(Object sender) 
	{
		if (sender == loginButton) {
			startLogin();
		} else if (sender == exitButton) {
			MainCanvas.getInstance().requestExit(true);
		} else if (sender == registerButton) {
			RegistrationWindow d = (RegistrationWindow) Screens.openScreen(RegistrationWindow.class);
			if (null != d) {
				// The registration window gets this form as its listener.
				d.listener = this;
			}
		} else if (sender == forgotButton) {
			Screens.openScreen(ForgotPasswordWindow.class);
		} else if (sender == settingsLink) {
			Screens.openScreen(SettingsWindow.class);
		} else if (sender == aboutLink) {
			Screens.openScreen(AboutWindow.class);
		} /* endif */
	}/*-- onAction() --*/
}
