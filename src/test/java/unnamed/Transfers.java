package unnamed;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * What the transfer tests share: the test package (stubs/data/packages/xfer, packed as a
 * CFS archive), a user who logs in, installs it and opens it from the main menu, and reading its
 * page.
 */
final class Transfers {

    static final File APP = new File("stubs/data/packages/xfer");

    /** The files of a folder as a CFS archive: "CFS", a version byte, header lines, data. */
    static byte[] archive(File dir) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        head.write("CFSd\n".getBytes("ISO-8859-1"));
        for (File f : dir.listFiles()) {
            byte[] b = Files.readAllBytes(f.toPath());
            head.write(("0," + b.length + ",/" + f.getName() + "\n").getBytes("UTF-8"));
            data.write(b);
        }
        head.write('\n');
        data.writeTo(head);
        return head.toByteArray();
    }

    /** Logs in as alice, installs the test package and opens it from the main menu's grid. */
    static FormPanel open() throws Exception {
        Phone.setUpSoftKeys();
        e login = Phone.waitFor(e.class);
        Phone.type(Phone.find(login, TextInput.class, 0), "alice");
        Phone.type(Phone.find(login, TextInput.class, 1), "secret");
        Phone.rightSoftKey();
        Phone.answer(Phone.text("Button", "no"));
        g main = Phone.waitFor(g.class);
        final byte[] eba = archive(APP);
        new Thread() {
            public void run() {
                PackageRegistry.installFromBytes(g.selection, eba);
            }
        }.start();
        Phone.answer(Phone.canvas().getString("btn.ok"));
        // the first item of the grid, then Open in the left soft-key menu
        g.selection.requestFocus();
        Phone.key(Phone.canvas().getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        Phone.leftMenu(1);
        return page("Transfers");
    }

    /** Waits for the package's page of that title on top. */
    static FormPanel page(String title) {
        for (int i = 0; i < 400; i++) {
            PopupScreen top = Phone.top();
            if (top instanceof FormPanel && title.equals(((FormPanel) top).getTitle())) {
                Phone.pause(100);
                return (FormPanel) top;
            }
            Phone.pause(50);
        }
        fail("no page " + title + ", but " + Phone.top());
        return null;
    }

    /** Presses the page's button of that text. */
    static void press(FormPanel page, String text) {
        Phone.activate(Phone.button(page, text));
    }

    /** The n-th label of the page (from 0), once it shows the text expected (10 s at most). */
    static String label(FormPanel page, int n, String expected) {
        TextLabel l = Phone.find(page, TextLabel.class, n);
        for (int i = 0; i < 200 && !expected.equals(l.text); i++) {
            Phone.pause(50);
        }
        return l.text;
    }
}
