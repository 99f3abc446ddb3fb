/*
 * Logs in as bob, opens the profile window, waits for its seven rows and moves its ChoiceBar one
 * step right to reach the password fields. Saves are tried in order: all fields empty, then a
 * wrong old password with mismatched new ones, then a wrong old password with matching ones, and
 * finally the right one, each alert answered and checked. A restart then runs NextStart, which
 * checks the saved login.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class PasswordTest {

    @Test
    public void aChangedPasswordIsCheckedSavedAndUsedByTheNextLogin() {
        Phone.setUpSoftKeys();
        Phone.logIn("bob", "hunter2");
        Phone.rightMenu(1);
        ProfileWindow profile = Phone.waitFor(ProfileWindow.class);
        Phone.rows(Phone.find(profile, MenuPanel.class, 0), 7);
        Phone.find(profile, ChoiceBar.class, 0).requestFocus();
        Phone.key(Phone.RIGHT);
        TextInput old = Phone.find(profile, TextInput.class, 0);
        TextInput fresh = Phone.find(profile, TextInput.class, 1);
        TextInput again = Phone.find(profile, TextInput.class, 2);
        Button save = Phone.button(profile, Phone.text("Button", "save"));
        String ok = Phone.text("Button", "ok");

        Phone.activate(save);
        assertEquals(Phone.text("ErrStr", "no_value"), Phone.answer(ok));
        focusMovesTo(profile, old);
        Phone.type(old, "wrong");
        Phone.type(fresh, "n3w_pass");
        Phone.type(again, "n3w_pas");
        Phone.activate(save);
        // The old password is still wrong here, so the mismatch is reported before the old
        // password is checked.
        assertEquals(Phone.text("ErrStr", "ver_fail"), Phone.answer(ok));
        focusMovesTo(profile, again);
        Phone.type(again, "n3w_pass");
        Phone.activate(save);
        // Only the old password is wrong now, and the save reports sav_fail followed by the 0x0192
        // error text.
        assertEquals(Phone.text("ErrStr", "sav_fail") + ": " + Phone.text("Error", "0x0192"), Phone.answer(ok));
        Phone.type(old, "hunter2");
        Phone.activate(save);
        assertEquals(Phone.text("System", "save_ok"), Phone.answer(ok));
        Phone.restart(NextStart.class);
    }

    /** The window moves the focus to the field to mend once its alert is closed. */
    private static void focusMovesTo(final PopupScreen window, final Widget field) {
        // Polls, because the focus moves only after the alert has closed.
        Phone.until(new Phone.Condition() {
            public boolean holds() {
                return window.focused == field;
            }
        });
        assertSame(field, window.focused);
    }

    /** The login window offers the saved login, now with the new password, and it logs in. */
    public static class NextStart implements Runnable {
        public void run() {
            LoginWindow login = Phone.waitFor(LoginWindow.class);
            // Both fields come prefilled from the saved login, the password already the new one.
            assertEquals("bob", Phone.find(login, TextInput.class, 0).getText());
            assertEquals("n3w_pass", Phone.find(login, TextInput.class, 1).getText());
            Phone.rightSoftKey();
            Phone.installHint("no");
            Phone.waitFor(MainWindow.class);
        }
    }
}
