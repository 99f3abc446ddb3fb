package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job: with a proxy network type, log in and use the main menu and the market, all through the
 * gateway's CONNECT (the server's own port is closed).
 */
@RunWith(PhoneRunner.class)
public class ProxyTest {

    @Test
    public void throughTheProxyTheLoginTheMainMenuAndTheMarketWork() {
        Phone.server("stopDirect");
        GatewaySupport.logIn(3, false);
        assertTrue(Screens.serviceEndpoint.session.transport.usesProxy());
        GatewaySupport.market();
    }
}
