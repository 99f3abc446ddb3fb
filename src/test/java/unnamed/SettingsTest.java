package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class SettingsTest {

    static final String CHINESE = "简体中文";

    @Test
    public void theChosenSettingsAreSavedAndAppliedLanguageAtOnceNetworkOnTheNextConnect() throws Exception {
        Phone.setUpSoftKeys();
        Phone.waitFor(e.class);
        Phone.leftMenu(1);
        o settings = Phone.waitFor(o.class);
        assertEquals(Phone.text("WndSetting", "name"), settings.getTitle());
        ListBox font = Phone.find(settings, ListBox.class, 0);
        SettingsSupport.choose(font, font.getItemText(2));
        for (int i = 0; i < 5; i++) {
            // window switching on, sound and vibration off, compression and encryption on
            Phone.activate(Phone.find(settings, CheckBox.class, i));
        }
        SettingsSupport.choose(Phone.find(settings, ListBox.class, 1), CHINESE);
        ListBox net = Phone.find(settings, ListBox.class, 3);
        SettingsSupport.choose(net, net.getItemText(1));
        Phone.key(Phone.LEFT_SOFT);

        // the language changes at once: the confirmation is already in Chinese
        assertEquals(Phone.text("System", "save_ok"), Phone.answer(Phone.canvas().getString("btn.ok")));
        assertEquals("zh-CN", Phone.text("Language", "locale"));
        assertEquals(Font.SIZE_LARGE, Theme.defaultFont.font.getSize());
        NetworkSession session = Screens.serviceEndpoint;
        assertEquals(1, session.protocolLevel);
        assertTrue(session.keepAlive && session.retryAllowed);
        Phone.leftMenu(2);
        AboutWindow about = Phone.waitFor(AboutWindow.class);
        assertEquals(Phone.text("WndAbout", "name"), about.getTitle());
        SettingsSupport.pageText(Phone.find(about, PageView.class, 0), SettingsSupport.firstLine("/res/lng/legal.zh-CN"));
        Phone.rightSoftKey();

        // the next connect is direct, compressed and encrypted
        SettingsSupport.logInAgain("alice", "secret");
        SettingsSupport.rightMenu(2);
        Phone.waitFor(o.class);
        Phone.restart(NextStart.class);
    }

    /** The next start is in Chinese, and the settings window shows the choices saved. */
    public static class NextStart implements Runnable {
        public void run() {
            e login = Phone.waitFor(e.class);
            assertEquals("登录", login.getTitle());
            Phone.leftMenu(1);
            o settings = Phone.waitFor(o.class);
            assertEquals(2, Phone.find(settings, ListBox.class, 0).selectedIndex);
            boolean[] checked = {true, false, false, true, true};
            for (int i = 0; i < 5; i++) {
                assertEquals("box " + i, checked[i], Phone.find(settings, CheckBox.class, i).checked);
            }
            ListBox language = Phone.find(settings, ListBox.class, 1);
            assertEquals(CHINESE, language.getItemText(language.selectedIndex));
            assertEquals(1, Phone.find(settings, ListBox.class, 3).selectedIndex);
        }
    }
}
