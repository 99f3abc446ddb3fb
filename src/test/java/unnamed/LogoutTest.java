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
        logIn();
        // Menu, 4: log out, confirmed
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key('4');
        assertEquals(Phone.text("ErrStr", "lgt_cfrm"), Phone.answer(Phone.text("Button", "yes")));
        Phone.waitFor(e.class);
        assertTrue(!Screens.serviceEndpoint.isOnline());

        // the server ends the session
        logIn();
        assertEquals(1, Phone.server("kick", "alice"));
        assertEquals(Phone.text("System", "kickout"), Phone.answer(Phone.text("Button", "ok")));
        Phone.waitFor(e.class);
        assertTrue(!Screens.serviceEndpoint.isOnline());
    }

    private static void logIn() {
        e login = Phone.waitFor(e.class);
        Phone.type(Phone.find(login, TextInput.class, 0), "alice");
        Phone.type(Phone.find(login, TextInput.class, 1), "secret");
        Phone.rightSoftKey();
        Phone.answer(Phone.text("Button", "no"));
        Phone.waitFor(g.class);
    }
}
