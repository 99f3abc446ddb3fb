/*
 * Collects details for a new account and submits them to the service on a background thread. The
 * register command calls beginBusy and starts run(), which checks the fields in order and stops at
 * the first problem with an alert and a focus move. Only after the checks pass does it call
 * submitRecord. On success the window closes and the username and password are handed to the
 * listener, if one is set. onAction also shows the bundled legal text, picked by the language
 * setting, and an email hint dialog.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.TextField;

public class RegistrationWindow
	extends FormPanel
	implements ActionHandler, IndexListener, Runnable {

	/**
	 * Receives the new credentials after a successful registration; it is null unless a caller
	 * assigns it, in which case nobody is notified.
	 */
	LoginWindow listener;

	private String busyLabel;

	private TextLabel userLabel;

	private TextInput userInput;

	private TextLabel passwordLabel;

	private TextInput passwordInput;

	private TextLabel firstNameLabel;

	private TextInput firstNameInput;

	private TextLabel lastNameLabel;

	private TextInput lastNameInput;

	private TextLabel sexLabel;

	private ListBox sexChoice;

	private TextLabel birthLabel;

	private SettingsScreen birthDate;

	private TextLabel emailLabel;

	private TextInput emailInput;

	private Button emailHint;
	private LinkLabel legalLink;
	private CheckBox allowLicense;

	private ListItem2 registerButton;
	private ListItem2 backButton;

	/**
	 * Returns false at once when either field is null. Otherwise it requires the username to use
	 * only letters, digits and underscore, and the password to use only those plus the listed
	 * punctuation. On the first failure it shows an alert listing the allowed characters and
	 * focuses the bad field.
	 */
	public static boolean validateCredentials(TextInput userNameField, TextInput passwordField) {
		if ((null == userNameField) || (null == passwordField)) {
			return false;
		}

		String text;

		if (!EbusChannel.consistsOf(text = userNameField.getText(), "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_")) {
			String tmpl;
			String tmp;

			tmpl = ConfigReader.getString("WndRegr", "invusr");
			// Turns literal backslash-n sequences in the configured text into real line breaks.
			tmpl = TextUtil.replaceAll(tmpl, "\\n", "\n");
			// The @usr@ placeholder is replaced by the list of allowed characters.
			tmp = TextUtil.replaceAll(tmpl, "@usr@", "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_");
			Dialog.showAlert(tmp);
			userNameField.requestFocus();
			return false;
		}

		if (!EbusChannel.consistsOf(text = passwordField.getText(), "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_~!@#$%^&*()_+[]\\;',./{}|:\"<>?")) {
			String tmpl;
			String tmp;

			tmpl = ConfigReader.getString("WndRegr", "invpwd");
			tmpl = TextUtil.replaceAll(tmpl, "\\n", "\n");
			tmp = TextUtil.replaceAll(tmpl, "@pwd@", "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_~!@#$%^&*()_+[]\\;',./{}|:\"<>?");
			Dialog.showAlert(tmp);
			passwordField.requestFocus();
			return false;
		}

		return true;
	}

	public RegistrationWindow() {
		super(true, ConfigReader.getString("WndRegr", "name"));
		this.listener = null;
		this.busyLabel = null;

		// Create interface widgets
		PageView switchNotices;
		Container regGroup;
		(regGroup = new Container()).setLayout(new TwoColumnLayout());
		userLabel = new TextLabel(ConfigReader.getString("WndRegr", "user"));
		// Constraint 0 leaves input unrestricted; the username and password accept up to 48
		// characters.
		userInput = new TextInput("", 0, 48);
		passwordLabel = new TextLabel(ConfigReader.getString("WndRegr", "pswd"));
		passwordInput = new TextInput("", TextField.PASSWORD, 48);
		firstNameLabel = new TextLabel(ConfigReader.getString("WndRegr", "fnam"));
		firstNameInput = new TextInput("", 0, 16);
		lastNameLabel = new TextLabel(ConfigReader.getString("WndRegr", "lnam"));
		lastNameInput = new TextInput("", 0, 16);
		sexLabel = new TextLabel(ConfigReader.getString("WndRegr", "sex"));
		sexChoice = new ListBox();
		birthLabel = new TextLabel(ConfigReader.getString("WndRegr", "birth"));
		// The birth date picker starts at 1980/06/15.
		birthDate = new SettingsScreen(CalendarDate.parse("1980/06/15"));
		emailLabel = new TextLabel(ConfigReader.getString("WndRegr", "email"));
		emailInput = new TextInput("", TextField.EMAILADDR, 128);
		emailHint = new Button();
		legalLink = new LinkLabel(ConfigReader.getString("WndAbout", "p.lega"));
		allowLicense = new CheckBox(ConfigReader.getString("WndRegr", "alwlic"));

		registerButton = new ListItem2(ConfigReader.getString(Screens.buttonSection, "regr"));
		backButton = new ListItem2(ConfigReader.getString(Screens.buttonSection, "back"));

		// Item order sets the value sent as sex: index 0 is the first entry, index 1 the second.
		sexChoice.addItem(ConfigReader.getString("Sex", "man"));
		sexChoice.addItem(ConfigReader.getString("Sex", "woman"));

		userInput.setName(userLabel.text);
		passwordInput.setName(passwordLabel.text);
		firstNameInput.setName(firstNameLabel.text);
		lastNameInput.setName(lastNameLabel.text);
		emailInput.setName(emailLabel.text);

		// Assemble the registration form
		regGroup.addChild(userLabel, -1);
		regGroup.addChild(userInput, -1);
		regGroup.addChild(passwordLabel, -1);
		regGroup.addChild(passwordInput, -1);
		regGroup.addChild(firstNameLabel, -1);
		regGroup.addChild(firstNameInput, -1);
		regGroup.addChild(lastNameLabel, -1);
		regGroup.addChild(lastNameInput, -1);
		regGroup.addChild(sexLabel, -1);
		regGroup.addChild(sexChoice, -1);
		regGroup.addChild(birthLabel, -1);
		regGroup.addChild(birthDate, -1);

		Container ecGroup;
		ecGroup = new Container();

		emailHint.setIcon(Theme.infoImage);
		emailHint.listener = this;
		ecGroup.addChild(emailInput, 5);
		ecGroup.addChild(emailHint, 1);

		regGroup.addChild(emailLabel, -1);
		regGroup.addChild(ecGroup, -1);

		legalLink.setAlignment(3);
		legalLink.listener = this;
		regGroup.addChild(legalLink, -1);
		regGroup.addChild(allowLicense, -1);

		(switchNotices = new PageView()).appendTextWithColor(ConfigReader.getString("WndRegr", "swhdr"), RgbColor.BLUE, 0);
		switchNotices.appendLine(0.6d, RgbColor.GRAY, 0);
		switchNotices.appendText(ConfigReader.getString("WndRegr", "swtch"));
		switchNotices.appendBreak();
		switchNotices.appendText(ConfigReader.getString("WndRegr", "swkey"));
		switchNotices.appendBreak();

		layout2.addChild(new ScrollPane(regGroup, false, true), 5);
		layout2.addChild(switchNotices, 4);

		StatusBar commandBar;
		(commandBar = new StatusBar()).setLeftItem(registerButton);
		commandBar.setRightItem(backButton);
		commandBar.setCallback(this);
		setMenu(commandBar);
	}

	/**
	 * Emptiness is checked before validateCredentials, so an empty username or password gets the
	 * generic no-value alert rather than the character-set alert.
	 */
	public void run() {
		try {
			String username;

			if ((null == (username = userInput.getText())) || (0 >= username.length())) {
				Screens.showNoValueAlert();
				userInput.requestFocus();
			} else {
				String password;

				if ((null == (password = passwordInput.getText())) || (0 >= password.length())) {
					Screens.showNoValueAlert();
					passwordInput.requestFocus();
				} else if (validateCredentials(userInput, passwordInput)) {
					// Validate user's personal information
					String firstName;
					if ((null == (firstName = firstNameInput.getText())) || (0 >= firstName.length())) {
						Screens.showNoValueAlert();
						firstNameInput.requestFocus();
					} else {
						String lastName;
						if ((null == (lastName = lastNameInput.getText())) || (0 >= lastName.length())) {
							Screens.showNoValueAlert();
							lastNameInput.requestFocus();
						} else {
							int sex;
							sex = sexChoice.selectedIndex;
							String birthday;
							// The birthday is sent as text produced by formatDate.
							birthday = birthDate.getDate().formatDate();

							// The licence box must be ticked before anything is sent.
							if (!allowLicense.checked) {
								Dialog.showDialog(ConfigReader.getString("WndRegr", "needalw"), null, 2);
								allowLicense.requestFocus();
							} else {
								// Submit the new account information
								int recode;
								// The email is passed as entered and is not checked, so it may be
								// empty. Zero means success; 521 gets its own "aused" message, and
								// any other code shows the text for lastErrorCode.
								if (0 != (recode = Screens.serviceEndpoint.submitRecord(username, password, firstName, lastName, sex, birthday, emailInput.getText()))) {
									if (521 == recode) {
										Dialog.showDialog(ConfigReader.getString("WndRegr", "aused"), null, 2);
									} else {
										Dialog.showDialog(Screens.errorMessage(Screens.serviceEndpoint.lastErrorCode), null, 3);
									}
								} else {
									// Close the dialog and return to the login
									MainCanvas.getInstance().removeWidget(this);

									if (null != listener) {
										listener.setCredentials(username, password);
									}
								}
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			Log.log(ex);
		} finally {
			// Runs on every path, including validation failures and exceptions.
			endBusy(busyLabel);
		}
	}

	public final void onAction(Object command) {
		if (command == backButton) {
			MainCanvas.getInstance().removeWidget(this);
			return;
		} else {
			if (command == registerButton) {
				// Validation runs on the new thread as well, so the busy state covers the checks
				// and the request.
				busyLabel = beginBusy(0, null);
				Thread t;
				(t = new Thread(this)).start();
			} else {
				if (command == legalLink) {
					String lang;
					lang = ConfigReader.getString(Screens.languageSection, "locale");
					String content;
					try {
						ByteArrayOutputStream legalTxt;
						// A locale starting with "zh" selects the Chinese text; any other locale,
						// including null, selects the English text.
						if (null != lang && lang.startsWith("zh")) {
							legalTxt = TextUtil.readAll(TextUtil.openResource("/res/lng/legal.zh-CN"), true);
						} else {
							legalTxt = TextUtil.readAll(TextUtil.openResource("/res/lng/legal.en-US"), true);
						}
						try {
							// Decodes the text as UTF-8 and falls back to the platform default
							// encoding if decoding throws.
							content = new String(legalTxt.toByteArray(), "utf-8");
						} catch (Throwable ex) {
							content = legalTxt.toString();
						}
						legalTxt.reset();
					} catch (Throwable ex) {
						// Any read failure leaves the content empty, but the dialog is still
						// shown.
						content = "";
					}
					Dialog.showCallback(ConfigReader.getString("WndAbout", "p.lega"), ((null == content) ? "" : content), null, null);
				} else {
					if (command == emailHint) {
						Dialog.showCallback(ConfigReader.getString(Screens.systemSection, "op_info"), ConfigReader.getString("WndRegr", "hinteml"), null, null);
					}
				}
			}
		}
	}

	/**
	 * Index changes are ignored.
	 */
	public final void onIndex(Object sender, int index) {
	}
}
