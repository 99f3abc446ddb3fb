/*
 * Logs in as alice, opens the profile from the first entry of the right soft-key menu and checks
 * the seven rows of its figure table against the server's test account: the fee with its unit, the
 * value with separators, the address, a positive count, the login time and the time online.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ProfileTest {

    @Test
    public void theProfileShowsTheAccountFiguresInTheirFormats() throws Exception {
        Phone.setUpSoftKeys();
        Phone.logIn("alice", "secret");
        Phone.rightMenu(1);
        ProfileWindow profile = Phone.waitFor(ProfileWindow.class);
        assertEquals(Phone.text("WndProfile", "name"), profile.getTitle());
        // Phone.rows waits up to 20 s for seven rows, so the assertions below read a filled table.
        MenuPanel table = Phone.rows(Phone.find(profile, MenuPanel.class, 0), 7);

        // alice.fee=12345 hundredths, alice.val=9876543
        assertEquals(Phone.text("WndProfile", "prof_fee"), table.getItemText(0, 0));
        // 12345 hundredths shows as 123.45, followed by the unit text in parentheses.
        assertEquals("123.45 (" + Phone.text("WndProfile", "prof_feu") + ")", table.getItemText(0, 1));
        assertEquals("9,876,543", table.getItemText(1, 1));
        assertEquals("127.0.0.1", table.getItemText(3, 1));
        assertTrue(table.getItemText(4, 1).matches("[1-9][0-9]*"));
        // the login time in local (raw offset) time, the time online as "D H:M:S"
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Parsing in GMT and then subtracting the default zone's raw offset turns the shown local
        // time back into epoch milliseconds; the raw offset leaves daylight saving out, as the row
        // does.
        long login = format.parse(table.getItemText(5, 1)).getTime() - TimeZone.getDefault().getRawOffset();
        assertTrue(Math.abs(System.currentTimeMillis() - login) < 60000);
        // The row's own text is the failure message, so a mismatch shows what was displayed.
        assertTrue(table.getItemText(6, 1), table.getItemText(6, 1).matches("0 0:0:[0-9]+"));
    }
}
