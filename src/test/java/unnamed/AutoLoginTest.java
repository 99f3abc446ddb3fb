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
        e login = Phone.waitFor(e.class);
        CheckBox auto = Phone.find(login, CheckBox.class, 2);
        Phone.activate(auto);
        assertTrue(auto.checked);
        Phone.type(Phone.find(login, TextInput.class, 0), "bob");
        Phone.type(Phone.find(login, TextInput.class, 1), "hunter2");
        Phone.rightSoftKey();
        Phone.answer(Phone.text("Button", "no"));
        Phone.waitFor(g.class);
        Phone.restart(NextStart.class);
    }

    public static class NextStart implements Runnable {
        public void run() {
            // no key pressed: the saved login is sent by itself, and the main menu asks its question
            Phone.waitFor(Dialog.class);
            assertEquals(Phone.text("System", "insthint"), Phone.answer(Phone.text("Button", "no")));
            Phone.waitFor(g.class);
            assertEquals("bob", Screens.serviceEndpoint.sessionId);
        }
    }
}
