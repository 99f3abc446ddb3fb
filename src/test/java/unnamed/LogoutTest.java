/*
 * Checks both ways a session ends. First the user logs out through item 4 of the right menu and
 * confirms. Then, after logging in again, the server kicks alice. Each path must show its own
 * dialog text, return to the login window and leave the service endpoint offline.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class LogoutTest {

    @Test
    public void logoutAndKickOutBothReturnToTheLoginWindow() {
        Phone.setUpSoftKeys();
        Phone.logIn("alice", "secret");
        // Menu, 4: log out, confirmed
        Phone.rightMenu(4);
        assertEquals(Phone.text("ErrStr", "lgt_cfrm"), Phone.answer(Phone.text("Button", "yes")));
        Phone.waitFor(LoginWindow.class);
        // The login window showing is not enough; the endpoint itself must also report that it is
        // no longer online.
        assertTrue(!Screens.serviceEndpoint.isOnline());

        // the server ends the session
        Phone.logIn("alice", "secret");
        // The server's reply is checked before the client's kickout notice is answered.
        assertEquals(1, Phone.server("kick", "alice"));
        assertEquals(Phone.text("System", "kickout"), Phone.answer(Phone.text("Button", "ok")));
        Phone.waitFor(LoginWindow.class);
        assertTrue(!Screens.serviceEndpoint.isOnline());
    }
}
