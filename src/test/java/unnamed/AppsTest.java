package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 4 of the script packages: packages that call each other, and the network-ready broadcast
 * (stubs/data/packages/alpha and beta).
 */
@RunWith(PhoneRunner.class)
public class AppsTest {

    @Test
    public void packagesFindOpenAndCallEachOtherAndHearTheNetworkReady() {
        Phone.setUpSoftKeys();
        Phone.logIn("alice", "secret");
        MarketSupport.install(MarketSupport.archive("alpha"));
        MarketSupport.install(MarketSupport.archive("beta"));
        FormPanel alpha = Scripts.open("Alpha");

        // hasApp, and signalApp to a package that is not open (no auto-load) or not installed.
        Phone.activate(Phone.button(alpha, "Check"));
        assertEquals("true false -101 -100", Scripts.var("alpha", "checks"));

        // execApp with only an id opens the package; closing its last page closes it again.
        Phone.activate(Phone.button(alpha, "Open"));
        FormPanel beta = Scripts.page();
        assertEquals("Beta", beta.getTitle());
        assertEquals("1", Scripts.var("beta", "loaded"));
        Phone.rightSoftKey();
        Phone.waitGone(beta);

        // execApp with a function opens the package and calls it with the caller's environment;
        // signalApp calls the package's entry function.
        Phone.activate(Phone.button(alpha, "Call"));
        Scripts.page();
        assertEquals("from alpha unnamed.ScriptContext", Scripts.var("beta", "hello"));
        assertEquals("7 x", Scripts.var("beta", "got"));
        assertEquals("0", Scripts.var("alpha", "code"));

        // After a new login the open packages hear onnetready.
        assertEquals(1, Phone.server("kick", "alice"));
        assertEquals(Phone.text("System", "kickout"), Phone.answer(Phone.text("Button", "ok")));
        Phone.submitLogin("alice", "secret");
        Phone.waitFor(MainWindow.class);
        assertEquals("1", Scripts.var("alpha", "ready"));
        assertEquals("1", Scripts.var("beta", "ready"));
    }
}
