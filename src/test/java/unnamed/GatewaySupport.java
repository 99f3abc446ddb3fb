package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Steps the tests of the network types share: presetting the type, logging in, waiting.
 */
final class GatewaySupport {

    static final int DOWN = -2;

    /** Before the first login (once the start has applied the saved settings): saves the network type as the settings window does. */
    static void useType(int type) {
        NetworkSettings settings = new NetworkSettings();
        settings.loadSettings();
        settings.setNetType(type);
        settings.saveSettings();
    }

    /** The network type saved in the settings. */
    static int savedType() {
        NetworkSettings settings = new NetworkSettings();
        settings.loadSettings();
        return settings.netType;
    }

    /** From the program's start: sets the network type, logs in as alice and returns the main menu (over HTTP, after its hint). */
    static g logIn(int type, boolean http) {
        Phone.setUpSoftKeys();
        e login = Phone.waitFor(e.class);
        useType(type);
        Phone.type(Phone.find(login, TextInput.class, 0), "alice");
        Phone.type(Phone.find(login, TextInput.class, 1), "secret");
        Phone.rightSoftKey();
        if (http) {
            assertEquals(Phone.text("System", "waphint"), Phone.answer(Phone.canvas().getString("btn.ok")));
        }
        assertEquals(Phone.text("System", "insthint"), Phone.answer(Phone.text("Button", "no")));
        return Phone.waitFor(g.class);
    }

    /** From the main menu: opens the market, waits for its categories and its index page, and lists the first category's packages. */
    static MarketScreen market() {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key('6');
        MarketScreen market = Phone.waitFor(MarketScreen.class);
        final ListBox categories = Phone.find(market, ListBox.class, 0);
        await("categories", new Condition() {
            public boolean holds() {
                return categories.items.size() > 1;
            }
        });
        final PageLayout index = Phone.find(Phone.find(market, PageView.class, 0), PageLayout.class, 0);
        await("index page", new Condition() {
            public boolean holds() {
                return index.getSelectedText().indexOf("Welcome to the market") >= 0;
            }
        });
        Phone.activate(categories);
        while (categories.selectedIndex != 1) {
            Phone.key(DOWN);
        }
        Phone.key(Phone.ENTER);
        final MenuPanel packages = Phone.find(market, MenuPanel.class, 0);
        await("packages", new Condition() {
            public boolean holds() {
                return packages.getGroupCount() > 0;
            }
        });
        return market;
    }

    /** Waits until the condition holds (20 s at most). */
    static void await(String what, Condition c) {
        for (int i = 0; i < 400; i++) {
            if (c.holds()) {
                return;
            }
            Phone.pause(50);
        }
        fail("timed out: " + what);
    }

    interface Condition {
        boolean holds();
    }
}
