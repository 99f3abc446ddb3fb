package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class LoginTest {

    @Test
    public void logInFromTheLoginWindowOpensTheMainMenu() {
        Phone.setUpSoftKeys();
        LoginWindow login = Phone.waitFor(LoginWindow.class);
        // The soft key that closes the native text box reaches the window as a lone release: it
        // must not log in with the fields half filled.
        Phone.type(Phone.find(login, TextInput.class, 0), "alice");
        Phone.canvas().keyReleased(Phone.RIGHT_SOFT);
        Phone.settle();
        assertSame(login, Phone.top());

        // With no package installed the main menu offers the market first (Phone.logIn answers it).
        MainWindow main = Phone.logIn("alice", "secret");
        assertEquals(Phone.text("WndMain", "name"), main.getTitle());
    }
}
