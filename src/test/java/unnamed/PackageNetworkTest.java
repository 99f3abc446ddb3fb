package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A package's network functions against the stand-in server: a command and its reply's fields,
 * the server's pushes to the package's listener and to its dependency, the property, user and
 * error text.
 */
@RunWith(PhoneRunner.class)
public class PackageNetworkTest {

    @Test
    public void aPackageTalksToTheServer() throws Exception {
        FormPanel page = Transfers.open();
        Transfers.press(page, "Command");
        String reply = "HELLO WIDE WORLD|3|false|3|dlrow ediw olleh";
        assertEquals(reply, Transfers.label(page, 0, reply));
        // the pushes come while the script waits for its next reply
        Transfers.press(page, "Listen");
        String packets = "300:1=red;300:2=green;";
        assertEquals(packets, Transfers.label(page, 1, packets));
        assertEquals("WHILE PUSHED", Transfers.label(page, 0, "WHILE PUSHED"));
        // no more packets once the listener is gone; a packet of a request number the package
        // depends on reaches its entry function
        Transfers.press(page, "Unlisten");
        Transfers.press(page, "Depend");
        String entry = packets + "dep 301 k:1\n\nblue";
        assertEquals(entry, Transfers.label(page, 1, entry));
        Transfers.press(page, "Info");
        // the error text of a failed download; the code of a command the server does not know
        String info = "alice|Stand-in Ebus server|" + Screens.errorMessage(0x194) + "|" + 0x194;
        assertEquals(info, Transfers.label(page, 2, info));
    }
}
