package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

/**
 * Test packages for the script tests: builds a package (a CFS archive) from the plain files under
 * stubs/data/packages/NAME, installs it as the market's detail screen does after a
 * download, and opens it from the main menu's grid.
 */
final class Scripts {

    /** The archive: "CFS", version byte, one "0,length,/path" line per file, a blank line, the data. */
    static byte[] archive(String name) {
        try {
            File[] files = new File("stubs/data/packages/" + name).listFiles();
            Arrays.sort(files);
            ByteArrayOutputStream head = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
            head.write("CFSd\n".getBytes("UTF-8"));
            for (File f : files) {
                byte[] bytes = Files.readAllBytes(f.toPath());
                head.write(("0," + bytes.length + ",/" + f.getName() + "\n").getBytes("UTF-8"));
                data.write(bytes);
            }
            head.write('\n');
            head.write(data.toByteArray());
            return head.toByteArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Logs alice in from the first start and waits for the main menu. */
    static g logIn() {
        Phone.setUpSoftKeys();
        e login = Phone.waitFor(e.class);
        Phone.type(Phone.find(login, TextInput.class, 0), "alice");
        Phone.type(Phone.find(login, TextInput.class, 1), "secret");
        Phone.rightSoftKey();
        if (PackageRegistry.getPackageCount() == 0) {
            Phone.answer(Phone.text("Button", "no"));
        }
        return Phone.waitFor(g.class);
    }

    /** Installs the package as a download does, and answers the "installed" notice. */
    static void install(String name) {
        final byte[] bytes = archive(name);
        final boolean[] done = new boolean[2];
        new Thread() {
            public void run() {
                done[1] = PackageRegistry.installFromBytes(g.selection, bytes);
                done[0] = true;
            }
        }.start();
        assertEquals(Phone.text("WndMarket", "instok"), Phone.answer(Phone.text("Button", "ok")));
        for (int i = 0; i < 100 && !done[0]; i++) {
            Phone.pause(50);
        }
        assertEquals(true, done[1]);
    }

    /** Picks the package with that name in the main menu's grid and opens it; returns its page. */
    static FormPanel open(String title) {
        Phone.waitFor(g.class);
        for (int i = 0; i < PackageRegistry.getPackageCount(); i++) {
            if (title.equals(PackageRegistry.getPackageAt(i).name)) {
                g.selection.setSelectedIndex(i);
            }
        }
        Phone.activate(g.selection);
        return page();
    }

    /** Waits for a package page (a plain form, or a framed one for a dlg) on top. */
    static FormPanel page() {
        for (int i = 0; i < 400; i++) {
            PopupScreen top = Phone.top();
            if (top != null && (top.getClass() == FormPanel.class || top.getClass() == FramedPanel.class)) {
                Phone.pause(100);
                return (FormPanel) top;
            }
            Phone.pause(50);
        }
        throw new AssertionError("no package page on top, but " + Phone.top());
    }

    /** Waits (20 s at most) until the table lists that many rows. */
    static void rows(MenuPanel table, int n) {
        for (int i = 0; i < 400 && table.getGroupCount() != n; i++) {
            Phone.pause(50);
        }
        assertEquals(n, table.getGroupCount());
        Phone.pause(100);
    }

    /** Moves the selection in a table to row n and presses FIRE on it. */
    static void pick(MenuPanel table, int n) {
        Phone.activate(table.view);
        while (table.view.selectedRow != n) {
            Phone.key(Phone.canvas().getKeyCode(table.view.selectedRow < n ? Canvas.DOWN : Canvas.UP));
        }
        Phone.key(Phone.ENTER);
    }

    /** A global variable of the package's first page, as text. */
    static String var(String pkg, String name) {
        Variant v = loader(pkg).getFirstPage().getVariable(name);
        return v == null || v.value == null ? null : v.value.toString();
    }

    static SxlLoader loader(String pkg) {
        try {
            // An open package comes from the registry's cache, as it is.
            return PackageRegistry.openCache(PackageRegistry.findPackage(pkg));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
