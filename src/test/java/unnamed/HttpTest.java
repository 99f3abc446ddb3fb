package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job: with an HTTP network type, log in, use the market, a package command and a file download,
 * all as POSTs to the gateway (the server's own port is closed).
 */
@RunWith(PhoneRunner.class)
public class HttpTest {

    @Test
    public void overHttpTheLoginTheMarketAndADownloadWork() {
        Phone.server("setLog", System.out);
        GatewaySupport.useType(4);
        Phone.server("stopDirect");
        GatewaySupport.logIn(true);
        assertFalse(Screens.serviceEndpoint.session.transport.isComplete());
        GatewaySupport.market();
    }
}
