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

    static String v(String pkg, String name) {
        return String.valueOf(Scripts.loader(pkg).getFirstPage().getVariable(name).value);
    }

    @Test
    public void packagesFindOpenAndCallEachOtherAndHearTheNetworkReady() {
        Scripts.logIn();
        Scripts.install("alpha");
        Scripts.install("beta");
        FormPanel alpha = Scripts.open("Alpha");

        // hasApp, and signalApp to a package that is not open (no auto-load) or not installed.
        Phone.activate(Phone.button(alpha, "Check"));
        assertEquals("true false -101 -100", v("alpha", "checks"));

        // execApp with only an id opens the package; closing its last page closes it again.
        Phone.activate(Phone.button(alpha, "Open"));
        FormPanel beta = Scripts.page();
        assertEquals("Beta", beta.getTitle());
        assertEquals("1", v("beta", "loaded"));
        Phone.rightSoftKey();
        Phone.waitGone(beta);

        // execApp with a function opens the package and calls it with the caller's environment;
        // signalApp calls the package's entry function.
        Phone.activate(Phone.button(alpha, "Call"));
        Scripts.page();
        assertEquals("from alpha unnamed.ScriptContext", v("beta", "hello"));
        assertEquals("7 x", v("beta", "got"));
        assertEquals("0", v("alpha", "code"));

        // After a new login the open packages hear onnetready.
        assertEquals(1, Phone.server("kick", "alice"));
        assertEquals(Phone.text("System", "kickout"), Phone.answer(Phone.text("Button", "ok")));
        e login = Phone.waitFor(e.class);
        Phone.type(Phone.find(login, TextInput.class, 0), "alice");
        Phone.type(Phone.find(login, TextInput.class, 1), "secret");
        Phone.rightSoftKey();
        Phone.waitFor(g.class);
        assertEquals("1", v("alpha", "ready"));
        assertEquals("1", v("beta", "ready"));
    }
}
