package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class DemoMarketTest {

    /**
     * The market's Demos category lists the packages the server packs from their plain files
     * (stubs/data/packages); one installs from its detail screen and opens from the main menu.
     */
    @Test
    public void aDemoPackageInstallsFromTheMarketAndOpensFromTheMainMenu() {
        MarketSupport.logIn(true);
        MarketScreen market = Phone.waitFor(MarketScreen.class);
        final ListBox categories = Phone.find(market, ListBox.class, 0);
        MarketSupport.await("categories", new MarketSupport.Condition() {
            public boolean holds() {
                return categories.items.size() == 5;
            }
        });
        assertEquals("Demos", categories.getItemText(4));
        MarketSupport.pick(categories, 4);
        final MenuPanel packages = Phone.find(market, MenuPanel.class, 0);
        MarketSupport.await("demos", new MarketSupport.Condition() {
            public boolean holds() {
                return packages.getGroupCount() == 6;
            }
        });
        MarketSupport.pick(packages, 0);
        PackageDetailScreen detail = Phone.waitFor(PackageDetailScreen.class);
        final TextLabel name = Phone.find(detail.layout2, TextLabel.class, 1);
        MarketSupport.await("details", new MarketSupport.Condition() {
            public boolean holds() {
                return "Elements(1.0.0)".equals(name.text);
            }
        });

        Phone.key(Phone.LEFT_SOFT);
        assertEquals(Phone.text("WndMarket", "instok"), Phone.answer(Phone.text("Button", "ok")));
        Phone.waitGone(detail);
        Phone.waitFor(MarketScreen.class);
        Phone.rightSoftKey();
        assertEquals("All elements", Scripts.open("Elements").getTitle());
    }
}
