/*
 * Tests the account rules. RegistrationWindow.validateCredentials must accept user names made only
 * of USER_CHARS and passwords made only of PASSWORD_CHARS; otherwise it raises an alert that lists
 * the allowed set. Screens.errorMessage must map a code to the Error key spelled as four uppercase
 * hex digits. IniReader must read back a saved login whose password holds every allowed character.
 * check runs the validation on a second thread so that the test thread can answer the alert it
 * raises.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class AccountRulesTest {

    /**
     * Digits, ASCII letters and underscore; PASSWORD_CHARS adds the punctuation a password may
     * also hold, including the underscore a second time.
     */
    private static final String USER_CHARS = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_";
    private static final String PASSWORD_CHARS = USER_CHARS + "~!@#$%^&*()_+[]\\;',./{}|:\"<>?";

    @Test
    public void userNamesAndPasswordsKeepToTheirCharacters() {
        Phone.waitFor(SoftKeyWindow.class);
        assertNull(check("Bob_99", PASSWORD_CHARS));
        String userText = Phone.text("WndRegr", "invusr").replace("@usr@", USER_CHARS);
        // A space, a non-ASCII letter and a hyphen each break the user rule. The alert text has
        // @usr@ replaced by the allowed set.
        assertEquals(userText, check("bob smith", "secret"));
        assertEquals(userText, check("b\u00f6b", "secret"));
        assertEquals(userText, check("bob-1", "secret"));
        String passwordText = Phone.text("WndRegr", "invpwd").replace("@pwd@", PASSWORD_CHARS);
        assertEquals(passwordText, check("bob", "pass word"));
        assertEquals(passwordText, check("bob", "pa\u00df"));
        // Each alert text spans more than one line.
        assertTrue(userText.indexOf('\n') > 0 && passwordText.indexOf('\n') > 0);
    }

    @Test
    public void anErrorCodeShowsTheTextOfItsHexKey() {
        Phone.waitFor(SoftKeyWindow.class);
        assertEquals(Phone.text("Error", "0x0192"), Screens.errorMessage(0x192));
        // 521 is 0x209, so its key is "0x0209". 65532 is 0xFFFC, written in uppercase. A code with
        // no key gives the unknown text with @ecod@ set to "0x0ABC".
        assertEquals(Phone.text("Error", "0x0209"), Screens.errorMessage(521));
        assertEquals(Phone.text("Error", "0xFFFC"), Screens.errorMessage(65532));
        assertEquals(Phone.text("Error", "unknown").replace("@ecod@", "0x0ABC"), Screens.errorMessage(0xabc));
    }

    @Test
    public void theSavedLoginIsReadBackWithEveryCharacterAPasswordMayHave() throws Exception {
        IniReader saved = new IniReader();
        // The line starting with ';' also holds pswd= and must not be read as the password.
        saved.source = new java.io.ByteArrayInputStream(("[conf]\n; pswd=comment\nuser=bob\npswd=" + PASSWORD_CHARS
                + "\nauto=1\n[other]\nrpwd=1\n\n").getBytes("utf-8"));
        assertEquals(PASSWORD_CHARS, saved.get("conf", "pswd", ""));
        assertEquals("bob", saved.get("conf", "user", ""));
        assertTrue(saved.getBoolean("conf", "auto", false));
        // a line that starts with '[' still ends the section
        assertTrue(!saved.getBoolean("conf", "rpwd", false));

        // the last line counts without a line break after it
        saved.source = new java.io.ByteArrayInputStream("[conf]\nuser=bob\nauto=1".getBytes("utf-8"));
        assertTrue(saved.getBoolean("conf", "auto", false));
        java.util.Hashtable table = new java.util.Hashtable();
        // load puts each entry into the table under section.key.
        assertTrue(saved.load(table));
        assertEquals("1", table.get("conf.auto"));
    }

    /**
     * RegistrationWindow.validateCredentials on two fields with these texts: null when they pass,
     * else the text of the alert it shows.
     */
    private static String check(String user, String password) {
        final TextInput userField = new TextInput("", 0, 48);
        final TextInput passwordField = new TextInput("", 65536, 48);
        userField.setText(user);
        passwordField.setText(password);
        // Slot 0 holds the verdict; slot 1 turns true only once validation has returned.
        final boolean[] result = new boolean[2];
        Thread t = new Thread() {
            public void run() {
                result[0] = RegistrationWindow.validateCredentials(userField, passwordField);
                result[1] = true;
            }
        };
        t.start();
        // Waits until validation has returned or a Dialog is on top, whichever comes first.
        Phone.until(new Phone.Condition() {
            public boolean holds() {
                return result[1] || Phone.top() instanceof Dialog;
            }
        });
        // If validation returned first there was no alert. Otherwise the OK button answers the
        // dialog, and the text it shows is taken as the alert.
        String alert = result[1] ? null : Phone.answer(Phone.text("Button", "ok"));
        try {
            // Joining after the answer lets validation return before slot 0 is read.
            t.join(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The verdict must be true exactly when no alert was shown.
        assertEquals(alert == null, result[0]);
        return alert;
    }
}
