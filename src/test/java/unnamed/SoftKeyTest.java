/*
 * Checks that soft keys set up on one start still hold after a restart: the test sets them up,
 * waits for the login window, then hands NextStart, which checks the top window and both soft
 * keys, to Phone.restart.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class SoftKeyTest {

    @Test
    public void theSoftKeysSetUpOnceAreKeptForTheNextStart() {
        Phone.setUpSoftKeys();
        Phone.waitFor(LoginWindow.class);
        Phone.restart(NextStart.class);
    }

    public static class NextStart implements Runnable {
        public void run() {
            Phone.waitFor(LoginWindow.class);
            Phone.pause(500);
            assertTrue(Phone.top() instanceof LoginWindow);
            assertTrue(SoftKeys.isLeftSoftKey(Phone.LEFT_SOFT));
            assertTrue(SoftKeys.isSoftKey(Phone.RIGHT_SOFT));
        }
    }
}
