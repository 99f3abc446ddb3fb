package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class LanguageSkinTest {

    /**
     * Job 5: the market's language pack and skin pack install and apply at once, and again at the
     * next start.
     */
    @Test
    public void theLanguagePackAndTheSkinPackInstallFromTheMarketAndApply() {
        Phone.setUpSoftKeys();
        Phone.submitLogin("alice", "secret");
        Phone.installHint("yes");
        MarketScreen market = Phone.waitFor(MarketScreen.class);
        install(market, 2);
        assertEquals("简体中文（语言包）", Phone.text("Language", "name"));
        assertEquals("zh-CN", Phone.text("Language", "locale"));
        install(market, 3);
        assertEquals(0x102040, Theme.titleBackground.getArgb() & 0xFFFFFF);

        Phone.restart(NextStart.class);
    }

    /** Installs the only package of the category from its detail screen. */
    private static void install(MarketScreen market, int category) {
        Phone.pick(MarketSupport.category(market, category, 1), 0);
        PackageDetailScreen detail = Phone.waitFor(PackageDetailScreen.class);
        Phone.pause(500);
        Phone.key(Phone.LEFT_SOFT);
        // a language pack has changed the dialog's language by the time it shows
        Phone.waitFor(Dialog.class);
        Phone.answer(Phone.canvas().getString("btn.ok"));
        Phone.waitGone(detail);
        Phone.waitFor(MarketScreen.class);
    }

    public static class NextStart implements Runnable {
        public void run() {
            Phone.waitFor(LoginWindow.class);
            assertEquals("简体中文（语言包）", Phone.text("Language", "name"));
            assertEquals(0x102040, Theme.titleBackground.getArgb() & 0xFFFFFF);
        }
    }
}
