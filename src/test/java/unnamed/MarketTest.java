package unnamed;

import static org.junit.Assert.assertEquals;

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
        MarketSupport.logIn(false);
        Phone.waitFor(g.class);
        MarketSupport.install(MarketSupport.eba("/package.ini", MarketSupport.header("id=hello", "type=app", "version=0.9",
                "minver=3.0.00", "key=/main.sxl", "xcl=/app.xcl"), "/app.xcl", "[app]\nname=Old hello\n"));
        MarketSupport.install(MarketSupport.served("eba/301.eba"));

        Phone.key(Phone.RIGHT_SOFT);
        Phone.key('6');
        MarketScreen market = Phone.waitFor(MarketScreen.class);
        final ListBox categories = Phone.find(market, ListBox.class, 0);
        MarketSupport.await("categories", new MarketSupport.Condition() {
            public boolean holds() {
                return categories.items.size() == 5;
            }
        });
        assertEquals("Applications", categories.getItemText(1));
        assertEquals("Skins", categories.getItemText(3));
        final PageLayout index = Phone.find(Phone.find(market, PageView.class, 0), PageLayout.class, 0);
        MarketSupport.await("index page", new MarketSupport.Condition() {
            public boolean holds() {
                return index.getSelectedText().indexOf("Welcome to the market") >= 0;
            }
        });

        MarketSupport.pick(categories, 1);
        final MenuPanel packages = Phone.find(market, MenuPanel.class, 0);
        MarketSupport.await("applications", new MarketSupport.Condition() {
            public boolean holds() {
                return packages.getGroupCount() == 1;
            }
        });
        assertEquals("Hello|" + Phone.text("WndMarket", "inst_upg") + "|0", MarketSupport.rows(packages));
        MarketSupport.pick(categories, 2);
        MarketSupport.await("languages", new MarketSupport.Condition() {
            public boolean holds() {
                return "Chinese".equals(packages.getItemText(0, 0));
            }
        });
        assertEquals("Chinese|1.0|0", MarketSupport.rows(packages));
        MarketSupport.pick(categories, 3);
        MarketSupport.await("skins", new MarketSupport.Condition() {
            public boolean holds() {
                return "Night skin".equals(packages.getItemText(0, 0));
            }
        });
        assertEquals("Night skin|" + Phone.text("WndMarket", "inst_alr") + "|0", MarketSupport.rows(packages));
    }
}
