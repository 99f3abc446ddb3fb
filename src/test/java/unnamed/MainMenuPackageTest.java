/*
 * Logs in, installs the served package 101 and opens it from the main menu, checking its page
 * title and its first label. It then reads the properties table and restarts the program.
 * NextStart runs on the new start: it logs in with the right soft key, checks that the one package
 * is still registered, and deletes it after a yes. Both the menu and the registry must end up
 * empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class MainMenuPackageTest {

    /**
     * Job 4: an installed package opens from the main menu (its page shows, its script runs),
     * shows its attributes, stays installed across a restart and is removed after confirmation.
     */
    @Test
    public void aPackageOpensShowsItsAttributesStaysAcrossARestartAndIsRemoved() {
        Phone.setUpSoftKeys();
        Phone.logIn("alice", "secret");
        MarketSupport.install(MarketSupport.served("eba/101.eba"));

        // A second FIRE on the highlighted cell opens its package.
        highlightFirst();
        Phone.activate(MainWindow.selection);
        Phone.key(Phone.ENTER);
        FormPanel page = Scripts.page();
        // The pause lets the page's script set its label before "Ready" is read.
        Phone.pause(300);
        assertEquals("Hello", page.getTitle());
        assertEquals("Ready", Phone.find(page.layout2, TextLabel.class, 0).text);
        Phone.rightSoftKey();
        Phone.waitFor(MainWindow.class);

        // Item 2 of the left menu opens the properties window for the highlighted package.
        Phone.leftMenu(2);
        PackagePropertiesWindow attributes = Phone.waitFor(PackagePropertiesWindow.class);
        Phone.pause(300);
        byte[] eba = MarketSupport.served("eba/101.eba");
        // The row values must be name, version, size and location in that order, with the size
        // formatted from the archive's own byte length.
        assertEquals("Hello|1.0|" + TextUtil.formatBytes(eba.length) + "|RMS://hello", values(Phone.find(attributes, MenuPanel.class, 0)));
        Phone.rightSoftKey();
        Phone.waitGone(attributes);

        // The checks in NextStart run after a fresh start, so they see what was kept in storage
        // rather than what was held in memory.
        Phone.restart(NextStart.class);
    }

    private static void highlightFirst() {
        if (MainWindow.selection.selectedIndex != 0) {
            MainWindow.selection.setSelectedIndex(0);
        }
    }

    private static String values(MenuPanel table) {
        StringBuffer s = new StringBuffer();
        // Column 1 of each row holds the value, and only rows after the first get a leading '|';
        // for example, rows A and B give "A|B".
        for (int i = 0; i < table.getGroupCount(); i++) {
            s.append(i > 0 ? "|" : "").append(table.getItemText(i, 1));
        }
        return s.toString();
    }

    public static class NextStart implements Runnable {
        public void run() {
            Phone.waitFor(LoginWindow.class);
            // The right soft key submits the login window as it comes up, which reaches the main
            // menu without any typing.
            Phone.rightSoftKey();
            Phone.waitFor(MainWindow.class);
            assertEquals(1, MainWindow.selection.items.size());
            assertEquals("Hello", PackageRegistry.getPackageAt(0).name);

            highlightFirst();
            // Item 3 of the left menu asks to delete the highlighted package, which highlightFirst
            // has set to index 0.
            Phone.leftMenu(3);
            assertEquals(Phone.text("ErrStr", "del_cfrm"), Phone.answer(Phone.text("Button", "yes")));
            assertEquals(0, MainWindow.selection.items.size());
            assertEquals(0, PackageRegistry.getPackageCount());
        }
    }
}
