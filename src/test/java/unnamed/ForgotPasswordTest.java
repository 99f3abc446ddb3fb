/*
 * Opens the forgotten-password window from the login window twice: first to search by user name,
 * then by e-mail address. The first search uses an unknown name and must show the error dialog
 * before the right name is entered. Each search's result rows must appear in the window. Picking a
 * row and confirming recovers the password, closes the window and leaves the login window on top.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ForgotPasswordTest {

    @Test
    public void anAccountIsFoundByUserOrEMailAndItsPasswordRecovered() {
        Phone.setUpSoftKeys();
        LoginWindow login = Phone.waitFor(LoginWindow.class);
        // The keyed text of the ok button, reused for every dialog this test answers.
        String ok = Phone.text("Button", "ok");

        // by user name: the account's e-mail address, shortened
        ForgotPasswordWindow forgot = open(login);
        Phone.type(Phone.find(forgot, TextInput.class, 0), "nobody");
        // The left soft key starts the search for what was typed.
        Phone.key(Phone.LEFT_SOFT);
        // The error text is the get_fail text joined to the error text under key 0x0191.
        assertEquals(Phone.text("ErrStr", "get_fail") + ": " + Phone.text("Error", "0x0191"), Phone.answer(ok));
        Phone.type(Phone.find(forgot, TextInput.class, 0), "alice");
        Phone.key(Phone.LEFT_SOFT);
        MenuPanel rows = rows(forgot);
        assertEquals(1, rows.getGroupCount());
        // The user-name search gives one row, the account's address shortened to its first two
        // letters.
        assertEquals("al..@example.org", rows.getItemText(0, 0));
        recover(forgot);

        // by e-mail: the names of the accounts with that address
        forgot = open(login);
        // Radio button 1 switches the search to an e-mail address.
        Phone.activate(Phone.find(forgot, RadioButton.class, 1));
        Phone.type(Phone.find(forgot, TextInput.class, 0), "carol@example.org");
        Phone.key(Phone.LEFT_SOFT);
        rows = rows(forgot);
        assertEquals("carol", rows.getItemText(0, 0));
        recover(forgot);
    }

    private static ForgotPasswordWindow open(LoginWindow login) {
        // Link 1 of the login window opens the forgotten-password window.
        Phone.activate(Phone.find(login, LinkLabel.class, 1));
        return Phone.waitFor(ForgotPasswordWindow.class);
    }

    /** Waits for the search to fill the window with its result rows. */
    private static MenuPanel rows(final ForgotPasswordWindow forgot) {
        Phone.until(new Phone.Condition() {
            public boolean holds() {
                // layout2's first child turns into a MenuPanel only when the search's reply has
                // arrived.
                return forgot.layout2.getChild(0) instanceof MenuPanel;
            }
        });
        return (MenuPanel) forgot.layout2.getChild(0);
    }

    /** Recovers the password of the picked row; the window closes. */
    private static void recover(ForgotPasswordWindow forgot) {
        Phone.activate(Phone.find(forgot, MenuPanel.class, 0));
        Phone.key(Phone.LEFT_SOFT);
        // The confirmation dialog carries the gpwdone text, and only after it is answered does the
        // login window return.
        assertEquals(Phone.text("WndRegr", "gpwdone"), Phone.answer(Phone.text("Button", "ok")));
        Phone.waitFor(LoginWindow.class);
        assertTrue(Phone.top() instanceof LoginWindow);
    }
}
