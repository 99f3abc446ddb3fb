package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job: with the server reachable only through the gateway, the first connect's probing finds a
 * working network type and saves it; while nothing answers, it saves none.
 */
@RunWith(PhoneRunner.class)
public class ProbeTest {

    @Test
    public void theFirstConnectFindsAWorkingTypeThroughTheGatewayAndSavesIt() {
        Phone.server("stopDirect");
        Phone.server("stopGateway");
        Phone.setUpSoftKeys();
        Phone.submitLogin("alice", "secret");
        assertTrue(Phone.answer(Phone.canvas().getString("btn.ok")).indexOf(Phone.text("Error", "0xFFFF")) >= 0);
        assertEquals(0, GatewaySupport.savedType());

        Phone.server("startGateway");
        Phone.rightSoftKey();
        Phone.installHint("no");
        Phone.waitFor(MainWindow.class);
        assertEquals(2, GatewaySupport.savedType());

        // the type found stays the one saved at the next login
        Phone.rightMenu(4);
        Phone.answer(Phone.text("Button", "yes"));
        Phone.logIn("alice", "secret");
        assertEquals(2, GatewaySupport.savedType());
    }
}
