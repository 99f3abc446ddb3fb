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
        Phone.setUpSoftKeys();
        Phone.submitLogin("alice", "secret");
        Phone.installHint("yes");
        MarketScreen market = Phone.waitFor(MarketScreen.class);
        assertEquals("Demos", MarketSupport.categories(market).getItemText(4));
        Phone.pick(MarketSupport.category(market, 4, 6), 0);
        PackageDetailScreen detail = Phone.waitFor(PackageDetailScreen.class);
        final TextLabel name = Phone.find(detail.layout2, TextLabel.class, 1);
        Phone.await("details", new Phone.Condition() {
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
