package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;

/**
 * What the transfer tests share: a user who logs in, installs the test package
 * (stubs/data/packages/xfer) and opens it from the main menu, reading its page, and waiting for
 * the files the server stores.
 */
final class Transfers {

    /** Logs in as alice, installs the test package and opens it from the main menu's grid. */
    static FormPanel open() {
        Phone.setUpSoftKeys();
        Phone.logIn("alice", "secret");
        return installAndOpen();
    }

    /** From the main menu: installs the test package and opens it, the grid's first item, with Open in the left soft-key menu. */
    static FormPanel installAndOpen() {
        MarketSupport.install(MarketSupport.archive("xfer"));
        MainWindow.selection.requestFocus();
        Phone.key(Phone.RIGHT);
        Phone.leftMenu(1);
        FormPanel page = Scripts.page();
        assertEquals("Transfers", page.getTitle());
        return page;
    }

    /** Presses the page's button of that text. */
    static void press(FormPanel page, String text) {
        Phone.activate(Phone.button(page, text));
    }

    /** The n-th label of the page (from 0), once it shows the text expected (20 s at most). */
    static String label(FormPanel page, int n, final String expected) {
        final TextLabel l = Phone.find(page, TextLabel.class, n);
        Phone.until(new Phone.Condition() {
            public boolean holds() {
                return expected.equals(l.text);
            }
        });
        return l.text;
    }

    /** Waits until the file exists (or, with false, is gone). */
    static void waitFile(final File f, final boolean exists) {
        Phone.until(new Phone.Condition() {
            public boolean holds() {
                return f.exists() == exists;
            }
        });
        assertEquals(f.toString(), exists, f.exists());
    }
}
