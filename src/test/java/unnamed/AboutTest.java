package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsImagesNameVersionCopyrightAndLegalTextFromLoginAndMainMenu() throws Exception {
        Phone.setUpSoftKeys();
        Phone.waitFor(LoginWindow.class);
        Phone.leftMenu(2);
        AboutWindow about = Phone.waitFor(AboutWindow.class);
        assertEquals(Phone.text("WndAbout", "name"), about.getTitle());
        PageView page = Phone.find(about, PageView.class, 0);
        String legal = SettingsSupport.firstLine("/res/lng/legal.en-US");
        String text = SettingsSupport.pageText(page, legal);
        // The slice ends 22 characters after the bracketed build stamp opens, which covers that
        // stamp and its line break, so nothing after it is compared.
        assertEquals(Phone.text("WndMain", "name") + "\n3.0.03\n(2011/01/09 16:08:47)\n", text.substring(0, text.indexOf("(2011") + 22));
        assertTrue(text, text.indexOf(Phone.text("WndAbout", "p.copy") + "\n") > 0);
        assertTrue(text, text.indexOf(Phone.text("WndAbout", "p.lega") + "\n" + legal + "\n") > 0);
        assertEquals(2, SettingsSupport.pageImages(page));
        // The right soft key closes the window, which must leave the screen before the test logs
        // in.
        Phone.rightSoftKey();
        Phone.waitGone(about);

        Phone.logIn("alice", "secret");
        Phone.rightMenu(3);
        about = Phone.waitFor(AboutWindow.class);
        // On the second visit only the checks inside pageText apply. Its returned text is not
        // compared.
        SettingsSupport.pageText(Phone.find(about, PageView.class, 0), legal);
    }
}
