package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job: with an HTTP network type, log in, use the market, a package command and a file download,
 * all as POSTs to the gateway (the server's own port is closed); an upload goes in a POST of its
 * own too.
 */
@RunWith(PhoneRunner.class)
public class HttpTest {

    @BeforeClass
    public static void logIn() {
        Phone.server("stopDirect");
        GatewaySupport.logIn(4, true);
        assertFalse(Screens.serviceEndpoint.session.transport.isComplete());
    }

    @Test
    public void overHttpTheMarketItsDownloadsAndAnInstallWork() {
        MarketScreen market = GatewaySupport.market();
        MarketSupport.pick(Phone.find(market, MenuPanel.class, 0), 0);
        Phone.waitFor(PackageDetailScreen.class);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(Phone.text("WndMarket", "instok"), Phone.answer(Phone.text("Button", "ok")));
        assertEquals("Hello", PackageRegistry.getPackageAt(0).name);
    }

    /** A script's fileUpload: the chunks go in a POST of their own, which its last chunk ends. */
    @Test
    public void anUploadArrivesWhole() throws Exception {
        byte[] content = bytes(20000);
        MemoryStream file = new MemoryStream();
        file.write(content, 0, content.length);
        FileTransfer up = Screens.serviceEndpoint.resumeDownload(file, 0, "gateway.bin", false, null);
        assertNotNull(up);
        waitEnd(up);
        assertTrue(up.isComplete());
        File stored = new File((File) Phone.server("getData"), "uploads/gateway.bin");
        assertTrue(stored.exists());
        assertArrayEquals(content, Files.readAllBytes(stored.toPath()));
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i % 251);
        }
        return b;
    }

    private static void waitEnd(FileTransfer t) {
        for (int i = 0; i < 400 && t.isRunning(); i++) {
            Phone.pause(50);
        }
        assertFalse("transfer still running", t.isRunning());
    }
}
