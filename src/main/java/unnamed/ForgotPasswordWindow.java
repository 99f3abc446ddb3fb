/*
 * A password recovery form with two steps. The user picks user-name or e-mail search with the
 * radio pair, types a value and presses search. fetchNames then fills a result list that replaces
 * the form, and the left button becomes recover. Recover passes the chosen entry and the typed
 * text to validateAccount, ordered by the search mode; on success it shows a notice and closes the
 * window. Back closes it at any step.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public class ForgotPasswordWindow extends FormPanel 
	implements ActionHandler, BooleanListener
{
	private ListItem2 backButton = new ListItem2(ConfigReader.getString(Screens.buttonSection, "back"));
	private ListItem2 searchButton = new ListItem2(ConfigReader.getString(Screens.buttonSection, "srch"));
	private ListItem2 recoverButton = new ListItem2(ConfigReader.getString("WndRegr", "getpw"));
	private StatusBar buttonPanel = new StatusBar();
	private MenuPanel resultList = new MenuPanel();
	private RadioButton userField = new RadioButton(ConfigReader.getString("WndRegr", "user"));
	private RadioButton emailField = new RadioButton(ConfigReader.getString("WndRegr", "email"));
	private TextInput userEdit = new TextInput(ConfigReader.getString("WndRegr", "user"), 0, 48);

	public ForgotPasswordWindow() 
	{
		setTitle2(ConfigReader.getString("WndLogin", "fgot"));

		buttonPanel.setCallback(this);
		buttonPanel.setLeftItem(searchButton);
		buttonPanel.setRightItem(backButton);
		setMenu(buttonPanel);

		RadioGroup group = new RadioGroup();
		group.add(userField);
		group.add(emailField);
		// User mode starts checked, which matches the 48-character limit given to userEdit at
		// construction.
		userField.setChecked(true);
		userField.addListener(this);
		emailField.addListener(this);

		Container f = new Container();
		f.setLayout(new BoxLayout());
		f.addChild(userField, -1);
		f.addChild(emailField, -1);

		Container p = new Container();
		p.addChild(f, 3);
		p.addChild(userEdit, 5);

		resultList.addTextWithValue("?", 1, 0.9999);
		resultList.addTextWithValue("?", 1, 0.0);
		resultList.setGridLines(true);
		resultList.model.setEnabled(false);

		layout2.setLayout(new ColumnLayout());
		layout2.addChild(p, -1);
	}/*-- ForgotPasswordWindow() --*/

	public final void onAction(Object sender) 
	{
		String s, selected;

		if (sender == searchButton) {
			s = userEdit.getText();
			if (null == s || 0 >= s.length()) {
				Screens.showNoValueAlert();
				userEdit.requestFocus();
				return;
			}/*-- endif --*/

			// endBusy sits in the finally block, so the busy marker is also released on the early
			// return after a failed fetch.
			String marker = this.beginBusy(0, null);
			try {
				// The typed value fills only the slot of the checked mode; the other slot is sent
				// as an empty string.
				String[] found = Screens.serviceEndpoint.fetchNames(userField.checked ? s : "", emailField.checked ? s : "");
				if (null == found) {
					Screens.showGetFailed();
					return;
				}/*-- endif --*/

				/* Populate the list */
				layout2.removeAllChildren();
				// The form, and with it userEdit, is removed here, so a second search cannot be
				// typed; the left button turns into recover below.
				layout2.setLayout(new BorderLayout());
				layout2.addChild(resultList, 5);

				for (int i = 0;i < found.length;i ++) {
					if (null != found[i] && found[i].length() > 0) {
						s = found[i];
						/* Split the string */
						String[] parts = TextUtil.splitString(found[i], "@");
						if (null != parts && parts.length >= 2) {
							// Only the part before the first "@" is shortened, so a value like
							// "name@host" still shows its host in full.
							s = TextUtil.abbreviate(parts[0]) + "@" + parts[1];
						}
						// The full unshortened entry is passed as the row's item, so recover can
						// read it back with getItemText.
						resultList.addGroupWithItems(s, -1, new String[] { found[i] });
					}/*-- endif --*/
				}/*-- endfor --*/

				if (found.length > 0) {
					resultList.setSelectedRow(0);
				} /* endif */

				buttonPanel.setLeftItem(recoverButton);
			} finally {
				this.endBusy(marker);
			}
		} else if (sender == recoverButton) {
			int selIndex = resultList.view.selectedRow;

			if (selIndex < 0) {
				Screens.showNoSelectionAlert();
				resultList.requestFocus();
				return;
			}/*-- endif --*/

			String marker = this.beginBusy(0, null);
			try {
				selected = resultList.getItemText(selIndex, 1);

				// In user mode the typed name goes first and the selected entry second; in e-mail
				// mode the two swap places.
				if (!Screens.serviceEndpoint.validateAccount(userField.checked ? userEdit.getText() : selected, userField.checked ? selected : userEdit.getText())) {
					Screens.showGetFailed();
					return;
				}/*-- endif --*/

				Dialog.showAlert(ConfigReader.getString("WndRegr", "gpwdone"));
				MainCanvas.getInstance().removeWidget(this);
			} finally {
				this.endBusy(marker);
			}
		} else if (sender == backButton) {
			MainCanvas.getInstance().removeWidget(this);
		} /* endif */
	}/*-- onAction() --*/

	public final void onToggle(Object sender, boolean state) 
	{
		// Each radio button reports both its unchecking and its checking; only the one turned on
		// sets up the field.
		if (!state) {
			return;
		}/*-- endif --*/

		if (sender == userField) {
			userEdit.setName(userField.label);
			userEdit.setMaxLength(48);
			userEdit.setInputMode(TextField.ANY);
		} else if (sender == emailField) {
			userEdit.setName(emailField.label);
			userEdit.setMaxLength(128);
			userEdit.setInputMode(TextField.EMAILADDR);
		} /* endif */
	}/*-- onToggle() --*/
}
