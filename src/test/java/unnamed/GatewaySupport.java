package unnamed;

import static org.junit.Assert.assertEquals;

/**
 * Steps the tests of the network types share: presetting the type, logging in, using the market.
 */
final class GatewaySupport {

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
    static MainWindow logIn(int type, boolean http) {
        Phone.setUpSoftKeys();
        Phone.waitFor(LoginWindow.class);
        useType(type);
        Phone.submitLogin("alice", "secret");
        if (http) {
            assertEquals(Phone.text("System", "waphint"), Phone.answer(Phone.canvas().getString("btn.ok")));
        }
        Phone.installHint("no");
        return Phone.waitFor(MainWindow.class);
    }

    /** From the main menu: opens the market, waits for its categories and its index page, and lists the first category's packages. */
    static MarketScreen market() {
        MarketScreen market = MarketSupport.open();
        MarketSupport.category(market, 1, 1);
        return market;
    }
}
