package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class LoginTest {

    @Test
    public void logInFromTheLoginWindowOpensTheMainMenu() {
        Phone.setUpSoftKeys();
        e login = Phone.waitFor(e.class);
        Phone.type(Phone.find(login, TextInput.class, 0), "alice");
        Phone.type(Phone.find(login, TextInput.class, 1), "secret");
        Phone.rightSoftKey();
        // With no package installed the main menu offers the market first.
        assertEquals(Phone.text("System", "insthint"), Phone.answer(Phone.text("Button", "no")));
        g main = Phone.waitFor(g.class);
        assertEquals(Phone.text("WndMain", "name"), main.getTitle());
    }
}
