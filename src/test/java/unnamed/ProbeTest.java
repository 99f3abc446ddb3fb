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
        e login = Phone.waitFor(e.class);
        Phone.type(Phone.find(login, TextInput.class, 0), "alice");
        Phone.type(Phone.find(login, TextInput.class, 1), "secret");
        Phone.rightSoftKey();
        assertTrue(Phone.answer(Phone.canvas().getString("btn.ok")).indexOf(Phone.text("Error", "0xFFFF")) >= 0);
        assertEquals(0, savedType());

        Phone.server("startGateway");
        Phone.rightSoftKey();
        assertEquals(Phone.text("System", "insthint"), Phone.answer(Phone.text("Button", "no")));
        Phone.waitFor(g.class);
        assertEquals(2, savedType());

        // the type found stays the one saved at the next login
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key('4');
        Phone.answer(Phone.text("Button", "yes"));
        login = Phone.waitFor(e.class);
        Phone.type(Phone.find(login, TextInput.class, 1), "secret");
        Phone.rightSoftKey();
        assertEquals(Phone.text("System", "insthint"), Phone.answer(Phone.text("Button", "no")));
        Phone.waitFor(g.class);
        assertEquals(2, savedType());
    }

    static int savedType() {
        NetworkSettings settings = new NetworkSettings();
        settings.loadSettings();
        return settings.netType;
    }
}
