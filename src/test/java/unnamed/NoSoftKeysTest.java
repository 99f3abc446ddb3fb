/*
 * Drives the soft-key setup window: UP and two LEFT_SOFT presses must leave it on top, then its
 * "nosk" button leads to the login window and stores the key codes checked below, and last the
 * left menu is opened by a tap on the bar and its item 2 leads to the about window.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class NoSoftKeysTest {

    @Test
    public void arrowsAndTheLeftKeyAgainAreNotTakenAndNoSoftKeysLeavesTheMenusToTaps() throws Exception {
        SoftKeyWindow setup = Phone.waitFor(SoftKeyWindow.class);
        Phone.key(Phone.UP);
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.LEFT_SOFT);
        assertSame(setup, Phone.top());

        Phone.activate(Phone.button(setup, Phone.text("WndSoftKey", "nosk")));
        Phone.waitFor(LoginWindow.class);
        RmsStore store = RmsStore.open("WndSoftKey");
        // Both stored values are read as strings and joined with a space, so one assert checks the
        // left and right entries together; the left code is then confirmed as a left soft key.
        assertEquals("-10000 -10001", new String(store.readValue("sk_l")) + " " + new String(store.readValue("sk_r")));
        store.close();
        assertTrue(SoftKeys.isLeftSoftKey(-10000));

        // the left menu opens with a tap on its item in the bar
        int bottom = Phone.canvas().getHeight() - 3;
        Phone.tap(2, bottom);
        Phone.waitFor(MenuPopup.class);
        Phone.key('2');
        Phone.waitFor(AboutWindow.class);
    }
}
