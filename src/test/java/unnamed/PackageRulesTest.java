/*
 * Each test starts from the login window. The private install helper runs
 * PackageRegistry.installFromBytes on its own thread so the test thread can answer the dialogs it
 * raises, then waits until either the install has returned or a dialog is on top.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules the package jobs rest on: the header, the archive lookup, the version gate, the grid,
 * the list of stored packages, and the loader a delete shuts down.
 */
@RunWith(PhoneRunner.class)
public class PackageRulesTest {

    /** The dialogs need the program started: the login window up. */
    @Before
    public void started() {
        Phone.started();
    }

    @Test
    public void theHeaderGivesEveryFieldAndNeedsAnId() throws Exception {
        // The path passed to the constructor comes back unchanged as pkg.path; the header does not
        // set it.
        PackageEntry pkg = new PackageEntry("RMS://demo");
        assertTrue(pkg.parseData(MarketSupport.header("id=demo", "type=app", "version=1.2", "minver=3.0.00",
                "key=/main.sxl", "entry=main", "icon=/i.png", "xcl=/app.xcl", "xclstem=/app_", "depends=300, 301",
                "schemes=Demo:onUrl, x:onX", "ids=app:12,13", "tags=news").getBytes("UTF-8")));
        // entryName takes the xcl value and entryStem the xclstem value, while idList and tagList
        // keep the raw ids and tags text.
        assertEquals("demo|app|1.2|3.0.00|/main.sxl|main|/i.png|/app.xcl|/app_|demo|app:12,13|news|RMS://demo",
                pkg.id + "|" + pkg.type + "|" + pkg.version + "|" + pkg.minVersion + "|" + pkg.key + "|" + pkg.entryFunction
                        + "|" + pkg.iconPath + "|" + pkg.entryName + "|" + pkg.entryStem + "|" + pkg.group + "|"
                        + pkg.idList + "|" + pkg.tagList + "|" + pkg.path);
        // depends is split at the comma only, so the space before 301 stays in the second element.
        assertArrayEquals(new String[] {"300", " 301"}, pkg.dependencies);
        // Scheme names are stored lower-case (Demo is looked up as demo), the handler is the part
        // after the colon, and the space before x is dropped.
        assertEquals("onUrl", pkg.schemeHandlers.get("demo"));
        assertEquals("onX", pkg.schemeHandlers.get("x"));

        // A header without an id and a null array both make parseData return false.
        assertFalse(new PackageEntry(null).parseData(MarketSupport.header("type=app").getBytes("UTF-8")));
        assertFalse(new PackageEntry(null).parseData(null));
    }

    @Test
    public void anArchiveEntryIsFoundByItsFullPathAfterTheOthersAndThroughAnAlias() throws Exception {
        // The header lists /a (2 bytes), an alias line res=/res, res/b.txt (3) and /c (4); the
        // data follows in entry order, so AA is /a, BBB starts at offset 2 and CCCC at offset 5.
        byte[] cfs = ("CFSd\n0,2,/a\nres=/res\n0,3,res/b.txt\n0,4,/c\n\nAABBBCCCC").getBytes("UTF-8");
        assertEquals("BBB", new String(ResourceLoader.decodeBytes(cfs, "/res/b.txt"), "UTF-8"));
        assertEquals("CCCC", new String(ResourceLoader.decodeBytes(cfs, "/c"), "UTF-8"));
        // Only the full path matches; the bare file name gives null.
        assertNull(ResourceLoader.decodeBytes(cfs, "/b.txt"));
        // An archive whose fourth byte is e rather than d yields null even for a listed entry.
        assertNull(ResourceLoader.decodeBytes("CFSe\n0,2,/a\n\nAA".getBytes("UTF-8"), "/a"));
        // from a stream that skips a byte at a time
        InputStream slow = new FilterInputStream(new ByteArrayInputStream(cfs)) {
            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 1));
            }
        };
        assertEquals("CCCC", new String(TextUtil.readAll(new CfsArchive().openEntry(slow, "/c"), true).toByteArray(), "UTF-8"));
    }

    @Test
    public void theVersionGateTakesMinimumVersionsFrom3_0_00UpToThisClient() {
        // 3.0.03 is accepted without any question.
        assertTrue(install("gate1", "3.0.03", null));
        // A newer client is offered; declined here.
        assertFalse(install("gate2", "3.0.04", Phone.text("Button", "no")));
        // 2.9.99 and a missing minver both fail without raising a dialog for the helper to answer.
        assertFalse(install("gate3", "2.9.99", null));
        assertFalse(install("gate4", null, null));
        // Only the accepted id is registered; the declined one left no entry.
        assertTrue(PackageRegistry.findPackage("gate1") != null && PackageRegistry.findPackage("gate2") == null);
    }

    @Test
    public void aPackageWithoutAnIconKeepsItsCellSoTheGridMatchesThePackageList() {
        // Grid and registry must start equal, so the rise by one in both shows the package without
        // an icon got its own cell.
        int before = MainWindow.selection.items.size();
        assertEquals(PackageRegistry.getPackageCount(), before);
        assertTrue(install("noicon", "3.0.00", null));
        assertEquals(before + 1, MainWindow.selection.items.size());
        assertEquals(before + 1, PackageRegistry.getPackageCount());
    }

    @Test
    public void aPackageWhoseIdStartsAnInstalledIdLeavesThatPackageStored() throws Exception {
        // The shorter id is installed second; the data of both packages must still read back
        // afterwards.
        assertTrue(install("prefixed", "3.0.00", null));
        assertTrue(install("prefix", "3.0.00", null));
        assertTrue(ResourceLoader.readBytes(PackageRegistry.findPackage("prefixed").path) != null);
        assertTrue(ResourceLoader.readBytes(PackageRegistry.findPackage("prefix").path) != null);
    }

    @Test
    public void aPackageLoadsAgainAfterItsDeleteIsCancelled() throws Exception {
        // the first page opens a dialog, which closes that page; the loader stays for the next launch
        String sxl = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<sxl import=\"/main.bis\">\n";
        MarketSupport.install(MarketSupport.eba("/package.ini", MarketSupport.header("id=closer", "type=app", "version=1.0",
                "minver=3.0.00", "key=/main.sxl", "xcl=/app.xcl"), "/app.xcl", "[app]\nname=Closer\n",
                "/main.sxl", sxl + "<frm name=\"win\" title=\"Closer\" onload=\"start\"/>\n</sxl>\n",
                "/two.sxl", sxl + "<dlg name=\"two\" title=\"Two\" onload=\"shut\">\n<button value=\"Done\" onclick=\"two.close();\"/>\n</dlg>\n</sxl>\n",
                "/main.bis", "function start() {\n  System.exec(\"/two.sxl\");\n}\nfunction shut() {\n  win.close();\n}\n"));
        // Installing runs main.sxl, whose start opens two.sxl, and two's onload shut closes win,
        // so the dialog is the only page left.
        SxlLoader first = Scripts.loader("closer");
        FormPanel two = Scripts.page();
        Phone.activate(Phone.button(two, "Done"));
        Phone.waitGone(two);
        // The loader outlives its pages closing, so the next launch would reuse this same
        // instance.
        assertSame(first, Scripts.loader("closer"));

        // The last index is taken to be closer, the package installed just before.
        MainWindow.selection.setSelectedIndex(PackageRegistry.getPackageCount() - 1);
        // uninstallPackage runs off the test thread because it waits on the del_cfrm question that
        // the test answers with no.
        new Thread() {
            public void run() {
                try {
                    PackageRegistry.uninstallPackage(MainWindow.selection);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        assertEquals(Phone.text("ErrStr", "del_cfrm"), Phone.answer(Phone.text("Button", "no")));
        // Declining the delete still replaces the loader, and the package runs again, so the new
        // page's Done closes it.
        assertTrue(first != Scripts.loader("closer"));
        Phone.activate(Phone.button(Scripts.page(), "Done"));
    }

    /** Installs an app package of that id and minimum version; answers its question, if any, with that button. */
    private static boolean install(String id, String minVersion, String answer) {
        // When minVersion is null an empty line takes the place of minver, so the header has no
        // minver key at all.
        final byte[] eba = MarketSupport.eba("/package.ini", MarketSupport.header("id=" + id, "type=app", "version=1.0",
                minVersion == null ? "" : "minver=" + minVersion, "key=/main.sxl", "xcl=/app.xcl"), "/app.xcl", "[app]\nname=" + id + "\n");
        // result[0] holds the install outcome and result[1] marks that installFromBytes has
        // returned.
        final boolean[] result = new boolean[2];
        Thread t = new Thread() {
            public void run() {
                result[0] = PackageRegistry.installFromBytes(MainWindow.selection, eba);
                result[1] = true;
            }
        };
        t.start();
        if (answer != null) {
            // The lowver text gets its $app$ and $minv$ placeholders filled, for example with
            // gate2 and 3.0.04.
            assertEquals(Phone.text("WndMarket", "lowver").replace("$app$", id).replace("$minv$", minVersion), Phone.answer(answer));
        }
        Phone.await("install", new Phone.Condition() {
            public boolean holds() {
                // A successful install shows its alert while still running, so waiting only for
                // result[1] would never end.
                return result[1] || Phone.top() instanceof Dialog;
            }
        });
        // The instok alert is answered when the install succeeded or has not yet returned, meaning
        // it stopped on a dialog; a failure that returned shows none.
        if (result[0] || !result[1]) {
            assertEquals(Phone.text("WndMarket", "instok"), Phone.answer(Phone.canvas().getString("btn.ok")));
        }
        return result[0];
    }
}
