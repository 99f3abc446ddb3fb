/*
 * Writes three XML pages into the server's files folder, installs a package that claims the demo:
 * scheme, and opens the market on the new index page. Links are then followed in turn: an rvtp
 * link loads in the same PageView; with async fetch set, the next rvtp link opens a BrowserScreen;
 * an http link is handed to the platform, whose printed request is caught from System.out; an eba
 * link opens the package detail screen; and demo:hi reaches the package's onUrl, whose alert is
 * checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class PagesTest {

    @Test
    public void rvtpLinksLoadServerPagesInPlaceOrInABrowserAndOtherLinksAreHandedOn() throws Exception {
        File files = new File((File) Phone.server("getData"), "files");
        // This replaces the market's index page, so its only link leads to next.xml.
        serve(files, "eba/index_en-US.xml", "<body>Pages index</body>\n<link href=\"rvtp://pages/next.xml\">Next</link>");
        serve(files, "pages/next.xml", "<body>The next page</body>\n<link href=\"rvtp://pages/third.xml\">Third</link>"
                + "<link href=\"http://example.org/x\">Web</link><link href=\"eba://101\">Hello</link><link href=\"demo:hi\">Demo</link>");
        serve(files, "pages/third.xml", "<body>The third page</body>");
        Phone.setUpSoftKeys();
        Phone.logIn("alice", "secret");
        // a package that claims the scheme demo: for its function onUrl
        MarketSupport.install(MarketSupport.eba("/package.ini", MarketSupport.header("id=demo", "type=app", "version=1.0",
                "minver=3.0.00", "key=/main.sxl", "xcl=/app.xcl", "schemes=demo:onUrl"), "/app.xcl", "[app]\nname=Demo\n",
                "/main.sxl", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<sxl import=\"/main.bis\">\n<frm name=\"win\" title=\"Demo\"/>\n</sxl>\n",
                "/main.bis", "function onUrl(env, uri) {\n  alert(\"demo \" + uri);\n  return true;\n}\n"));
        Phone.rightMenu(6);
        PageView page = Phone.find(Phone.waitFor(MarketScreen.class), PageView.class, 0);
        SettingsSupport.pageText(page, "Pages index");

        follow(page, Phone.DOWN);
        // After DOWN has selected Third, each RIGHT press below moves one link on: Web, then
        // Hello, then Demo.
        assertEquals("The next page\nThird\nWeb\nHello\nDemo\n", SettingsSupport.pageText(page, "The next page"));

        // as a script's canvas does when its "newind" is set
        page.setFetchAsync(true);
        follow(page, Phone.DOWN);
        BrowserScreen browser = Phone.waitFor(BrowserScreen.class);
        assertEquals(Phone.canvas().getString("tit.browser"), browser.getTitle());
        SettingsSupport.pageText(browser.contents, "The third page");
        Phone.rightSoftKey();
        Phone.waitFor(MarketScreen.class);

        // the emulator, as the device, reports the URL it is asked to handle
        PrintStream out = (PrintStream) System.class.getField("out").get(null);
        ByteArrayOutputStream device = new ByteArrayOutputStream();
        System.setOut(new PrintStream(device, true));
        try {
            follow(page, Phone.RIGHT);
            // The pause gives the platform time to print the URL before the stream is swapped
            // back.
            Phone.pause(500);
        } finally {
            System.setOut(out);
        }
        assertTrue(device.toString(), device.toString().indexOf("handle the following URL: http://example.org/x") > 0);

        follow(page, Phone.RIGHT);
        Phone.waitFor(PackageDetailScreen.class);
        Phone.rightSoftKey();
        Phone.waitFor(MarketScreen.class);
        follow(page, Phone.RIGHT);
        assertEquals("demo hi", Phone.answer(Phone.canvas().getString("btn.ok")));
    }

    /**
     * Wraps the body in an XML declaration and a page element, and creates any missing parent
     * folders.
     */
    private static void serve(File files, String path, String body) throws Exception {
        File file = new File(files, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<page>\n" + body + "\n</page>\n").getBytes("UTF-8"));
    }

    /** Moves the page's link selection with the key and presses FIRE. */
    private static void follow(PageView page, int key) {
        // Focusing first sends the key to the page's link selection rather than to another widget.
        page.requestFocus();
        Phone.key(key);
        Phone.key(Phone.ENTER);
    }
}
