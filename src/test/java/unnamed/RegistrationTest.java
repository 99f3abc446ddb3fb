/*
 * Walks the registration window, opened from the login window's first link. It checks the legal
 * notice and the e-mail hint, then submits the form again and again, each time expecting a known
 * error, until every field is valid, the birthday is set, the box is ticked and the name is free.
 * The new user is then logged in, and the server holds its birthday and e-mail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class RegistrationTest {

    @Test
    public void aNewAccountIsCheckedRegisteredAndLoggedIn() {
        Phone.setUpSoftKeys();
        LoginWindow login = Phone.waitFor(LoginWindow.class);
        Phone.activate(Phone.find(login, LinkLabel.class, 0));
        RegistrationWindow reg = Phone.waitFor(RegistrationWindow.class);
        String ok = Phone.text("Button", "ok");

        // the legal text link and the e-mail hint
        Phone.activate(Phone.find(reg, LinkLabel.class, 0));
        assertTrue(notice(Phone.text("WndAbout", "p.lega")).startsWith("Terms of use"));
        Phone.activate(hintButton(reg));
        assertEquals(Phone.text("WndRegr", "hinteml"), notice(Phone.text("System", "op_info")));

        register();
        // The empty form is refused with the no_value text in a dialog closed with OK.
        assertEquals(Phone.text("ErrStr", "no_value"), Phone.answer(ok));
        Phone.type(Phone.find(reg, TextInput.class, 0), "new user");
        Phone.type(Phone.find(reg, TextInput.class, 1), "pa;ss");
        register();
        // A name with a space and a password with ';' are refused; the message ends with the list
        // of allowed characters.
        assertTrue(Phone.answer(ok).endsWith("\n1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_"));
        Phone.type(Phone.find(reg, TextInput.class, 0), "alice");
        Phone.type(Phone.find(reg, TextInput.class, 2), "Dave");
        Phone.type(Phone.find(reg, TextInput.class, 3), "Brown");
        Phone.type(Phone.find(reg, TextInput.class, 4), "dave@example.org");
        register();
        // With the fields filled but the box not yet ticked, the needalw text comes up.
        assertEquals(Phone.text("WndRegr", "needalw"), Phone.answer(ok));

        // the birthday: a year back with the picker's first button, then a day on in its grid
        SettingsScreen birthday = Phone.find(reg, SettingsScreen.class, 0);
        Phone.activate(birthday);
        // FIRE in the picker presses its first button, a year back; six RIGHT steps then move the
        // grid focus, and the last FIRE picks that day, giving 1979/06/16.
        Phone.key(Phone.ENTER);
        for (int i = 0; i < 6; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.ENTER);
        // Waiting for the registration window again makes sure the picker has closed before the
        // date is read.
        Phone.waitFor(RegistrationWindow.class);
        assertEquals("1979/06/16", birthday.getDate().formatDate());

        Phone.activate(Phone.find(reg, CheckBox.class, 0));
        register();
        // alice is an existing test account, so the name is refused with the aused text.
        assertEquals(Phone.text("WndRegr", "aused"), Phone.answer(ok));

        Phone.type(Phone.find(reg, TextInput.class, 0), "dave");
        register();
        // registered, the window closes and the new user is logged in
        Phone.installHint("no");
        Phone.waitFor(MainWindow.class);
        // The session's userId shows that the new account is the one logged in.
        assertEquals("dave", Screens.serviceEndpoint.userId);
        assertEquals("1979/06/16", Phone.server("account", "dave", "birthday"));
        assertEquals("dave@example.org", Phone.server("account", "dave", "email"));
    }

    private static void register() {
        // The left soft key submits the registration form.
        Phone.key(Phone.LEFT_SOFT);
    }

    /** The button beside the e-mail field. */
    private static Button hintButton(RegistrationWindow reg) {
        for (int i = 0;; i++) {
            Button b = Phone.find(reg, Button.class, i);
            // The hint button is found as the first button whose listener is the window itself,
            // not by its text.
            if (b.listener == reg) {
                return b;
            }
        }
    }

    /** Waits for a notice with that title, returns its text and closes it. */
    private static String notice(String title) {
        NoticeDialog notice = Phone.waitFor(NoticeDialog.class);
        assertEquals(title, notice.getTitle());
        StringBuffer text = new StringBuffer();
        // Both the buffered and the pending items are read, so a paragraph counts wherever it sits
        // in the view.
        Vector items = PageView.getItemBuffer(notice.messageView);
        items.addAll(PageView.getPendingItems(notice.messageView));
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof ParagraphItem && ((ParagraphItem) items.elementAt(i)).paragraph != null) {
                text.append(((ParagraphItem) items.elementAt(i)).paragraph);
            }
        }
        Phone.rightSoftKey();
        // Waiting until the notice leaves the top keeps the next key from reaching it.
        Phone.waitGone(notice);
        return text.toString();
    }
}
