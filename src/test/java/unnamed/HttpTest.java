package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job: with an HTTP network type, log in, use the market (its index page is a download), then a
 * package's command, the pushes it asks for, a download and an upload, all as POSTs to the gateway
 * (the server's own port is closed).
 */
@RunWith(PhoneRunner.class)
public class HttpTest {

    @Test
    public void overHttpTheMarketAndAPackagesCommandsAndTransfersWork() throws Exception {
        Phone.server("stopDirect");
        GatewaySupport.logIn(4, true);
        assertFalse(Screens.serviceEndpoint.session.transport.isSocket());
        GatewaySupport.market();
        Phone.rightSoftKey();
        Phone.waitFor(MainWindow.class);
        // settings saved while logged in (as the settings window saves them) leave the session alone
        NetworkSettings settings = new NetworkSettings();
        settings.loadSettings();
        settings.saveSettings();

        FormPanel page = Transfers.installAndOpen();

        Transfers.press(page, "Command");
        String reply = "HELLO WIDE WORLD|3|false|3|dlrow ediw olleh";
        assertEquals(reply, Transfers.label(page, 0, reply));
        // the server's pushes come back in the response to the command's POST
        Transfers.press(page, "Listen");
        String packets = "300:1=red;300:2=green;";
        assertEquals(packets, Transfers.label(page, 1, packets));
        Transfers.press(page, "Memory");
        String memory = "done Notes from the stand-in server.\n";
        assertEquals(memory, Transfers.label(page, 6, memory));
        // the upload's chunks go in a POST of their own, which its last chunk ends
        Transfers.press(page, "Upload");
        String uploaded = "done file:///c/xfer-up.txt";
        assertEquals(uploaded, Transfers.label(page, 4, uploaded));
        File stored = new File((File) Phone.server("getData"), "uploads/xfer-up.txt");
        Transfers.waitFile(stored, true);
        assertEquals("A note from the phone.", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
    }
}
