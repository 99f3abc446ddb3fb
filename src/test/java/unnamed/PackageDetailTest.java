/*
 * Logs in and accepts the install hint so the market opens, then moves down once on the index page
 * and presses ENTER to reach a package detail screen. The test waits for its icon and exactly one
 * screenshot image before checking the labels and page text. The left soft key installs the
 * package, answered through the "instok" alert, after which the main menu holds one package.
 * Picking the first row of category 3 opens a second detail screen whose page, after a pause,
 * still has no image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class PackageDetailTest {

    /**
     * Job 2: an eba:// link of the index page opens a package's details (name, version, author,
     * size, icon, and the screenshot it is flagged with); Install puts it in the main menu. A
     * category row opens the same screen, without a screenshot for an unflagged package.
     */
    @Test
    public void detailsFromALinkOrARowShowThePackageAndInstallPutsItInTheMainMenu() {
        Phone.setUpSoftKeys();
        Phone.submitLogin("alice", "secret");
        Phone.installHint("yes");
        MarketScreen market = Phone.waitFor(MarketScreen.class);
        final PageLayout index = Phone.find(Phone.find(market, PageView.class, 0), PageLayout.class, 0);
        Phone.await("index page", new Phone.Condition() {
            public boolean holds() {
                // Any selected text counts as loaded; unlike MarketSupport.open, this does not
                // look for the welcome text.
                return index.getSelectedText().length() > 0;
            }
        });
        Phone.activate(index);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.ENTER);

        final PackageDetailScreen detail = Phone.waitFor(PackageDetailScreen.class);
        final TextLabel icon = Phone.find(detail.layout2, TextLabel.class, 0);
        final PageView page = Phone.find(detail.layout2, PageView.class, 0);
        Phone.await("icon and screenshot", new Phone.Condition() {
            public boolean holds() {
                return icon.icon != null && images(page) == 1;
            }
        });
        assertEquals("Hello(1.0)", Phone.find(detail.layout2, TextLabel.class, 1).text);
        assertEquals("Stand-in", Phone.find(detail.layout2, TextLabel.class, 2).text);
        String text = Phone.find(page, PageLayout.class, 0).getSelectedText();
        assertTrue(text, text.startsWith(Phone.text("WndEbaDetail", "down") + "0"));
        // The expected size is read from the served eba/101.eba file itself, so changing that file
        // changes the expected text with it.
        assertTrue(text, text.indexOf(MarketSupport.served("eba/101.eba").length + " B") > 0);

        Phone.key(Phone.LEFT_SOFT);
        assertEquals(Phone.text("WndMarket", "instok"), Phone.answer(Phone.text("Button", "ok")));
        Phone.waitFor(MarketScreen.class);
        assertEquals(1, MainWindow.selection.items.size());
        assertEquals("Hello", PackageRegistry.getPackageAt(0).name);

        Phone.pick(MarketSupport.category(market, 3, 1), 0);
        final PackageDetailScreen skin = Phone.waitFor(PackageDetailScreen.class);
        final TextLabel skinIcon = Phone.find(skin.layout2, TextLabel.class, 0);
        Phone.await("icon", new Phone.Condition() {
            public boolean holds() {
                return skinIcon.icon != null;
            }
        });
        assertEquals("Night skin(1.0)", Phone.find(skin.layout2, TextLabel.class, 1).text);
        // Half a second gives a screenshot time to arrive, because a count of zero taken at once
        // would not show that none is coming.
        Phone.pause(500);
        assertEquals(0, images(Phone.find(skin.layout2, PageView.class, 0)));
        assertFalse(skin == detail);
    }

    /**
     * Counts the ImageItem entries among the page's pending items; other item kinds add nothing,
     * so an empty list gives 0.
     */
    private static int images(PageView page) {
        Vector items = PageView.getPendingItems(page);
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            n += items.elementAt(i) instanceof ImageItem ? 1 : 0;
        }
        return n;
    }
}
