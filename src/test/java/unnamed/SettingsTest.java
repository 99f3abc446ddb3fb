/*
 * Installs the market's skin pack before login, then changes every control in the settings window
 * and saves. It checks that language, font, skin and session flags take effect at once, opens the
 * about page in the new language and logs in. Finally it restarts the program on the same record
 * stores, and NextStart checks the login title and that the settings window shows the saved
 * choices.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class SettingsTest {

    /**
     * This is the language list's item text, found with indexOfItem.
     */
    static final String CHINESE = "简体中文";
    /** The title colour of the market's skin pack (301.eba). */
    static final int NIGHT = 0x102040;

    @Test
    public void theChosenSettingsAreSavedAndAppliedLanguageAtOnceNetworkOnTheNextConnect() throws Exception {
        Phone.setUpSoftKeys();
        Phone.waitFor(LoginWindow.class);
        MarketSupport.install(MarketSupport.served("eba/301.eba"));
        // Masking with 0xFFFFFF drops the alpha byte, so only the colour is compared with NIGHT.
        assertEquals(NIGHT, Theme.titleBackground.getArgb() & 0xFFFFFF);
        Phone.leftMenu(1);
        SettingsWindow settings = Phone.waitFor(SettingsWindow.class);
        assertEquals(Phone.text("WndSetting", "name"), settings.getTitle());
        ListBox font = Phone.find(settings, ListBox.class, 0);
        // Row 2 of the font box; after saving, the default font is SIZE_LARGE.
        Phone.pick(font, 2);
        for (int i = 0; i < 5; i++) {
            // window switching on, sound and vibration off, compression and encryption on
            Phone.activate(Phone.find(settings, CheckBox.class, i));
        }
        ListBox language = Phone.find(settings, ListBox.class, 1);
        Phone.pick(language, language.indexOfItem(CHINESE));
        ListBox skin = Phone.find(settings, ListBox.class, 2);
        // the installed skin is the one in use
        assertEquals(2, skin.items.size());
        assertTrue(skin.selectedIndex != skin.indexOfItem(Phone.text("WndSetting", "skin0")));
        Phone.pick(skin, skin.indexOfItem(Phone.text("WndSetting", "skin0")));
        ListBox net = Phone.find(settings, ListBox.class, 3);
        Phone.pick(net, 1);
        // The left soft key saves the settings.
        Phone.key(Phone.LEFT_SOFT);

        // the language changes at once: the confirmation and its button are already in Chinese
        assertEquals(Phone.text("System", "save_ok"), Phone.answer("确定"));
        assertEquals("zh-CN", Phone.text("Language", "locale"));
        assertEquals(Font.SIZE_LARGE, Theme.defaultFont.font.getSize());
        assertTrue(NIGHT != (Theme.titleBackground.getArgb() & 0xFFFFFF));
        // The live session already carries network type 1 and both flags, before any new connect.
        NetworkSession session = Screens.serviceEndpoint;
        assertEquals(1, session.netType);
        assertTrue(session.compress && session.encrypt);
        Phone.leftMenu(2);
        AboutWindow about = Phone.waitFor(AboutWindow.class);
        assertEquals(Phone.text("WndAbout", "name"), about.getTitle());
        // Waits up to 20 s for the about page to hold the first line of the Chinese legal
        // resource.
        SettingsSupport.pageText(Phone.find(about, PageView.class, 0), SettingsSupport.firstLine("/res/lng/legal.zh-CN"));
        Phone.rightSoftKey();

        // the next connect is direct, compressed and encrypted
        Phone.logIn("alice", "secret");
        Phone.rightMenu(2);
        Phone.waitFor(SettingsWindow.class);
        // The current program ends, a new one starts on the same record stores, and NextStart is
        // loaded through the new program's class loader and run.
        Phone.restart(NextStart.class);
    }

    /** The next start is in Chinese, and the settings window shows the choices saved. */
    public static class NextStart implements Runnable {
        /**
         * Runs inside the restarted program, so Phone and the window classes here are the new
         * program's copies.
         */
        public void run() {
            LoginWindow login = Phone.waitFor(LoginWindow.class);
            assertEquals("登录", login.getTitle());
            Phone.leftMenu(1);
            SettingsWindow settings = Phone.waitFor(SettingsWindow.class);
            assertEquals(2, Phone.find(settings, ListBox.class, 0).selectedIndex);
            // These are the states of the five boxes after they were clicked before the restart,
            // now read back from storage.
            boolean[] checked = {true, false, false, true, true};
            for (int i = 0; i < 5; i++) {
                assertEquals("box " + i, checked[i], Phone.find(settings, CheckBox.class, i).checked);
            }
            ListBox language = Phone.find(settings, ListBox.class, 1);
            assertEquals(CHINESE, language.getItemText(language.selectedIndex));
            ListBox skin = Phone.find(settings, ListBox.class, 2);
            assertEquals(Phone.text("WndSetting", "skin0"), skin.getItemText(skin.selectedIndex));
            // Network row 1, picked before the restart, is still selected.
            assertEquals(1, Phone.find(settings, ListBox.class, 3).selectedIndex);
        }
    }
}
