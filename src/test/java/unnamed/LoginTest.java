package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class LoginTest {

    @Test
    public void logInFromTheLoginWindowOpensTheMainMenu() {
        Phone.setUpSoftKeys();
        // With no package installed the main menu offers the market first (Phone.logIn answers it).
        g main = Phone.logIn("alice", "secret");
        assertEquals(Phone.text("WndMain", "name"), main.getTitle());
    }
}
