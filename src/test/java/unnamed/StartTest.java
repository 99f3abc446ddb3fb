/*
 * Follows a first start: the soft-key setup window comes up hosted by the shared screen stack, and
 * once the keys are set up, the login window shows its title, two labels, two text inputs, a check
 * box and a link, all texts looked up with Phone.text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheSoftKeySetupOverTheLoginWindowWithItsTexts() {
        SoftKeyWindow softKeys = Phone.waitFor(SoftKeyWindow.class);
        assertSame(Screens.screenStack, softKeys.host);

        Phone.setUpSoftKeys();
        LoginWindow login = Phone.waitFor(LoginWindow.class);
        assertEquals("Log in", login.getTitle());
        assertEquals(Phone.text("WndMain", "name"), Screens.screenStack.getTitle());

        assertEquals(Phone.text("WndLogin", "user"), Phone.find(login, TextLabel.class, 0).text);
        assertEquals(Phone.text("WndLogin", "pswd"), Phone.find(login, TextLabel.class, 1).text);
        // count walks the whole widget tree, so text inputs nested in inner containers of the
        // login window count as well.
        assertEquals(2, count(login, TextInput.class));
        assertEquals(Phone.text("WndLogin", "auto"), Phone.find(login, CheckBox.class, 2).label);
        assertEquals(Phone.text("WndLogin", "fgot"), Phone.find(login, LinkLabel.class, 1).text);
        assertTrue(SoftKeys.isSoftKey(Phone.LEFT_SOFT));
    }

    /**
     * Counts matching widgets below root, depth first; root itself is never counted, and a
     * Container that matches is counted and then searched too. Example: root holding a TextInput
     * and a panel with one more TextInput gives 1 + 1 = 2.
     */
    private static int count(Container root, Class<?> type) {
        int n = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            Widget w = root.getChild(i);
            n += type.isInstance(w) ? 1 : 0;
            n += w instanceof Container ? count((Container) w, type) : 0;
        }
        return n;
    }
}
