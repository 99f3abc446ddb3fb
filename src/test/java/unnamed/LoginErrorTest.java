/*
 * Submits a wrong password and checks that the matching error text appears and that the login
 * window stays on top. Then it clears the second input and presses the right soft key, expecting
 * the WndLogin "null" message, still without leaving the login window.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class LoginErrorTest {

    @Test
    public void aWrongPasswordShowsItsErrorTextAndAnEmptyFieldItsMessage() {
        Phone.setUpSoftKeys();
        LoginWindow login = Phone.submitLogin("alice", "wrong");
        // 0x0192 is the stand-in's code for a wrong password
        assertEquals(Phone.text("Error", "0x0192"), Phone.answer(Phone.text("Button", "ok")));
        assertTrue(Phone.top() instanceof LoginWindow);

        // Typing an empty string clears the field that submitLogin filled.
        Phone.type(Phone.find(login, TextInput.class, 1), "");
        Phone.rightSoftKey();
        assertEquals(Phone.text("WndLogin", "null"), Phone.answer(Phone.text("Button", "ok")));
        assertTrue(Phone.top() instanceof LoginWindow);
    }
}
