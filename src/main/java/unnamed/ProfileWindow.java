/*
 * Shows a two-tab profile window: one tab lists account figures fetched from the service, the
 * other lets the user change their password. Both service requests run on a background thread
 * through run(), which picks its job from the state field set just before each thread start: 0
 * loads the profile, 1 submits the password change. Every thread start is preceded by beginBusy,
 * and run's finally always calls endBusy with the saved label. After a successful change, the
 * stored login record is rewritten with the new password when that record has password remembering
 * on.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.TextField;

public class ProfileWindow
	extends FormPanel
	implements ActionHandler, Runnable {

	/**
	 * Selects the job run() performs (0 load profile, 1 change password); it must be assigned
	 * before the thread is started, because run reads it only once.
	 */
	private int state;

	/**
	 * Label returned by beginBusy, passed back to endBusy when run finishes.
	 */
	private String busyLabel;

	private MenuPanel profileTable;

	private TextInput oldPassword;

	private TextInput newPassword;

	private TextInput confirmPassword;

	private Button saveButton;
	private ListItem2 backButton;

	public ProfileWindow() {
		super(true, ConfigReader.getString("WndProfile", "name"));
		state = 0;
		busyLabel = null;

		// Create the UI elements
		profileTable = new MenuPanel();
		// All three password inputs mask their text and accept at most 32 characters.
		oldPassword = new TextInput(ConfigReader.getString("WndProfile", "pold"), TextField.PASSWORD, 32);
		newPassword = new TextInput(ConfigReader.getString("WndProfile", "pnew"), TextField.PASSWORD, 32);
		confirmPassword = new TextInput(ConfigReader.getString("WndProfile", "pnew2"), TextField.PASSWORD, 32);
		saveButton = new Button(ConfigReader.getString(Screens.buttonSection, "save"));

		// Layout the inputs
		Container passwordForm;
		(passwordForm = new Container()).setLayout(new TwoColumnLayout());
		passwordForm.addChild(new TextLabel(ConfigReader.getString("WndProfile", "pold")), -1);
		passwordForm.addChild(oldPassword, -1);
		passwordForm.addChild(new TextLabel(ConfigReader.getString("WndProfile", "pnew")), -1);
		passwordForm.addChild(newPassword, -1);
		passwordForm.addChild(new TextLabel(ConfigReader.getString("WndProfile", "pnew2")), -1);
		passwordForm.addChild(confirmPassword, -1);

		Container buttonRow;
		(buttonRow = new Container()).setLayout(new BoxLayout(3));
		buttonRow.addChild(saveButton, -1);

		Container passwordPage;
		(passwordPage = new Container()).setLayout(new ColumnLayout(1));
		passwordPage.addChild(passwordForm, -1);
		passwordPage.addChild(buttonRow, -1);

		ChoiceBar tabs;
		(tabs = new ChoiceBar()).addItem(ConfigReader.getString("WndProfile", "prof"), null, profileTable, -1);
		tabs.addItem(ConfigReader.getString("WndProfile", "pswd"), null, new ScrollPane(passwordPage, false, true), -1);
		layout2.addChild(tabs, 5);

		// Routes the save button to onAction; the back button reaches onAction through the command
		// bar callback instead.
		saveButton.listener = this;

		// Display user's account information
		profileTable.addTextWithValue("k", 2, 0.42d);
		profileTable.addTextWithValue("v", 1, 0.58d);

		profileTable.setGridLines(false);
		profileTable.model.setEnabled(false);

		backButton = new ListItem2(ConfigReader.getString(Screens.buttonSection, "back"));

		StatusBar commandBar;
		(commandBar = new StatusBar()).setRightItem(backButton);
		commandBar.setCallback(this);
		setMenu(commandBar);

		// Load account information asynchronously
		state = 0;
		// The busy state lasts until run's finally block, so the tab stays busy while the profile
		// loads.
		busyLabel = beginBusy(0, null);
		new Thread(this).start();
	}

	public void run() {
		try {
			// There is no default case, so any other state value does nothing apart from ending
			// the busy state.
			switch (state) {
			case 0:
				EbusMessage msg;

				// A null reply and a nonzero return code both count as failure: the alert is
				// shown, no rows are added, and endBusy still runs.
				if ((null == (msg = Screens.serviceEndpoint.sendRequest(0x21, null, null))) || (0 != msg.returnCode)) {
					Screens.showGetFailed();
					break;
				}

				// Parse the result and display
				msg.parseProperties(true);

				// One single-element array is refilled and passed again for every row below.
				String[] values;

				(values = new String[1])[0] = TextUtil.formatDecimal((double) msg.getLong("fee", 0) / 100d, 2);
				values[0] += " (" + ConfigReader.getString("WndProfile", "prof_feu") + ")";

				profileTable.addGroupWithItems(ConfigReader.getString("WndProfile", "prof_fee"), -1, values);

				values[0] = TextUtil.formatThousands(msg.getLong("val", 0));

				profileTable.addGroupWithItems(ConfigReader.getString("WndProfile", "prof_val"), -1, values);

				// An empty label with an empty value adds a blank spacer row between the two row
				// groups.
				values[0] = "";

				profileTable.addGroupWithItems("", -1, values);

				// Null is the default, so a missing field yields a row with a null value.
				values[0] = msg.getString("nip", null);

				profileTable.addGroupWithItems(ConfigReader.getString("WndProfile", "prof_nip"), -1, values);

				values[0] = msg.getString("npo", null);

				profileTable.addGroupWithItems(ConfigReader.getString("WndProfile", "prof_npo"), -1, values);

				// The raw zone offset is added so that the timestamp is shown in local time.
				values[0] = (new CalendarDate(msg.getLong("ldt", 0) + CalendarDate.getZoneRawOffset())).toString();

				profileTable.addGroupWithItems(ConfigReader.getString("WndProfile", "prof_ldt"), -1, values);

				long days;

				long smm;

				long hours;

				long minutes;

				// Splits a count of seconds into days, hours, minutes and seconds: 93784 gives 1
				// day, remainder 7384, 2 hours, remainder 184, 3 minutes and 4 seconds.
				days = ((smm = msg.getLong("smm", 0)) / (24 * 3600));
				hours = ((smm -= (days * (24 * 3600))) / 3600);
				minutes = ((smm -= (hours * 3600)) / 60);
				smm -= (minutes * 60);

				// Parts are not zero-padded, so the example above prints as "1 2:3:4".
				values[0] = (new StringBuffer()).append(days).append(" ").append(hours).append(":").append(minutes).append(":").append(smm).toString();

				profileTable.addGroupWithItems(ConfigReader.getString("WndProfile", "prof_smm"), -1, values);

				profileTable.model.setEnabled(false);
				break;
			case 1:
				String pold;

				String pnew;

				// The confirmation field is not read here; onAction already checked that it
				// matches.
				pold = oldPassword.getText();
				pnew = newPassword.getText();

				// Submit the password change
				StringBuffer params;
				(params = new StringBuffer()).append("sid:").append("1");
				params.append('\0');
				params.append("pold:").append(pold);
				params.append('\0');
				params.append("pnew:").append(pnew);
				params.append('\0');

				// On failure the method stops here, so the inputs keep their text and the stored
				// login is left untouched.
				if ((null == (msg = Screens.serviceEndpoint.sendRequest(0x22, null, params.toString()))) || (0 != msg.returnCode)) {
					Screens.showSaveFailed();
					break;
				}

				// Update the remembered password in the saved login settings
				RmsStore rs;
				rs = RmsStore.open(ConfigBase.CONFIG_FILE);

				try {
					byte[] settings;
					// Only an existing, non-empty login record is rewritten; otherwise nothing is
					// stored.
					if ((null != (settings = rs.readValue("login"))) && (0 < settings.length)) {
						IniReader ur;
						(ur = new IniReader()).source = new ByteArrayInputStream(settings);

						// The record is rewritten only when rpwd is on, and a missing key counts
						// as on.
						if (ur.getBoolean("conf", "rpwd", true)) {
							String user;

							user = ur.get("conf", "user", "");
							pnew = newPassword.getText();
							boolean rusr;
							rusr = ur.getBoolean("conf", "rusr", true);
							boolean auto;
							auto = ur.getBoolean("conf", "auto", false);
							boolean hide;
							hide = ur.getBoolean("conf", "hide", false);

							TextBuffer settingsBuffer;
							(settingsBuffer = new TextBuffer()).writeString("[conf]\n");
							settingsBuffer.writeString("user=");
							settingsBuffer.writeEncodedString(user, "utf-8");
							settingsBuffer.writeString("\n");
							settingsBuffer.writeString("pswd=");
							settingsBuffer.writeEncodedString(pnew, "utf-8");
							settingsBuffer.writeString("\n");
							settingsBuffer.writeString("rusr=");
							settingsBuffer.writeString(rusr ? "1" : "0");
							settingsBuffer.writeString("\n");
							settingsBuffer.writeString("rpwd=");
							settingsBuffer.writeString("1");
							settingsBuffer.writeString("\n");
							settingsBuffer.writeString("auto=");
							settingsBuffer.writeString(auto ? "1" : "0");
							settingsBuffer.writeString("\n");
							settingsBuffer.writeString("hide=");
							settingsBuffer.writeString(hide ? "1" : "0");
							settingsBuffer.writeString("\n");
							settingsBuffer.writeString("\n");

							rs.writeValue("login", settingsBuffer.toByteArray());
						}
					}
				} catch (Throwable ex) {
					// A failed update of the saved login does not fail the password change
				} finally {
					// The store is closed in every case, even when reading or writing throws.
					if (null != rs) {
						rs.close();
					}
				}

				// The fields are cleared only after success.
				oldPassword.setText("");
				newPassword.setText("");
				confirmPassword.setText("");

				Dialog.showDialog(ConfigReader.getString(Screens.systemSection, "save_ok"), null, 1);
				break;
			}
		} catch (Throwable ex) {
			Log.log(ex);
		} finally {
			// Runs after success, after failure and after any exception, so the busy indicator is
			// always removed.
			endBusy(busyLabel);
		}
	}

	/**
	 * Back closes the window. Save checks old, new and confirm in that order, alerting and
	 * focusing the first empty one, then requires new and confirm to match before starting the
	 * state 1 job.
	 */
	public final void onAction(Object command) {
		if (command == backButton) {
			MainCanvas.getInstance().removeWidget(this);
			return;
		} else {
			if (command == saveButton) {
				String pold;

				if ((null == (pold = oldPassword.getText())) || (0 >= pold.length())) {
					Screens.showNoValueAlert();
					oldPassword.requestFocus();
				} else {
					String pnew;

					if ((null == (pnew = newPassword.getText())) || (0 >= pnew.length())) {
						Screens.showNoValueAlert();
						newPassword.requestFocus();
					} else {
						String ver;

						if ((null == (ver = confirmPassword.getText())) || (0 >= ver.length())) {
							Screens.showNoValueAlert();
							confirmPassword.requestFocus();
						} else {
							// A mismatch shows an error dialog and sends no request.
							if (!pnew.equals(ver)) {
								Dialog.showDialog(ConfigReader.getString(Screens.errorSection, "ver_fail"), null, 3);
								confirmPassword.requestFocus();
							} else {
								state = 1;
								busyLabel = beginBusy(0, null);
								Thread t;
								(t = new Thread(this)).start();
							}
						}
					}
				}
			}
		}
	}
}
