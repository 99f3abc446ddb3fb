/*
 * Checks that ticking the third check box of the login window before logging in makes the next
 * start log in the same user by itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class AutoLoginTest {

    @Test
    public void aRememberedLoginWithAutoLoginLogsInAtTheNextStart() {
        Phone.setUpSoftKeys();
        LoginWindow login = Phone.waitFor(LoginWindow.class);
        CheckBox auto = Phone.find(login, CheckBox.class, 2);
        Phone.activate(auto);
        assertTrue(auto.checked);
        Phone.logIn("bob", "hunter2");
        // NextStart runs after the application has started again.
        Phone.restart(NextStart.class);
    }

    public static class NextStart implements Runnable {
        public void run() {
            // no key pressed: the saved login is sent by itself, and the main menu asks its question
            Phone.waitFor(Dialog.class);
            // Answers the question the main menu asks with "no".
            Phone.installHint("no");
            Phone.waitFor(MainWindow.class);
            // The logged-in user must be the one saved before the restart.
            assertEquals("bob", Screens.serviceEndpoint.userId);
        }
    }
}
