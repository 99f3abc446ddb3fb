package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class MarketTest {

    /**
     * Job 1: the market opens with its categories and the index page; a category lists its
     * packages, marked "Update" when an older version is installed and "Installed" when the same.
     */
    @Test
    public void theMarketShowsCategoriesIndexPageAndPackagesMarkedInstalledOrUpgradable() {
        Phone.setUpSoftKeys();
        Phone.logIn("alice", "secret");
        MarketSupport.install(MarketSupport.eba("/package.ini", MarketSupport.header("id=hello", "type=app", "version=0.9",
                "minver=3.0.00", "key=/main.sxl", "xcl=/app.xcl"), "/app.xcl", "[app]\nname=Old hello\n"));
        MarketSupport.install(MarketSupport.served("eba/301.eba"));

        MarketScreen market = MarketSupport.open();
        ListBox categories = MarketSupport.categories(market);
        assertEquals("Applications", categories.getItemText(1));
        assertEquals("Skins", categories.getItemText(3));

        final MenuPanel packages = MarketSupport.category(market, 1, 1);
        assertEquals("Hello|" + Phone.text("WndMarket", "inst_upg") + "|0", MarketSupport.rows(packages));
        Phone.pick(categories, 2);
        Phone.await("languages", new Phone.Condition() {
            public boolean holds() {
                return "Chinese".equals(packages.getItemText(0, 0));
            }
        });
        assertEquals("Chinese|1.0|0", MarketSupport.rows(packages));
        Phone.pick(categories, 3);
        Phone.await("skins", new Phone.Condition() {
            public boolean holds() {
                return "Night skin".equals(packages.getItemText(0, 0));
            }
        });
        assertEquals("Night skin|" + Phone.text("WndMarket", "inst_alr") + "|0", MarketSupport.rows(packages));

        // after a category whose list fails (the server cannot pack a demo), the one listed before loads again
        assertTrue(new File((File) Phone.server("getData"), "packages/elements/folder").mkdir());
        Phone.pick(categories, 4);
        Phone.rows(packages, 0);
        Phone.pick(categories, 3);
        Phone.await("skins again", new Phone.Condition() {
            public boolean holds() {
                return "Night skin".equals(packages.getItemText(0, 0));
            }
        });
    }
}
