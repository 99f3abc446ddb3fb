/*
 * Writes a real package file and a plain text file into the phone's root c/, then logs in with the
 * install hint accepted so that the market opens. The market's left soft key opens a file chooser
 * dialog. The test walks it from the root list into c/ and picks hello.eba. It then checks the
 * success dialog, the main menu's single entry and the registered package's name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class LocalInstallTest {

    /** Job 3: the market's left soft key installs a local .eba file picked in the file chooser. */
    @Test
    public void aPackageFilePickedInTheFileChooserIsInstalled() throws Exception {
        // The phone's file system root c/ (see PhoneRunner).
        File root = Phone.root();
        // The root may not exist yet, and without it the two writes below would fail.
        root.mkdirs();
        Files.write(new File(root, "hello.eba").toPath(), MarketSupport.served("eba/101.eba"));
        Files.write(new File(root, "readme.txt").toPath(), "not a package".getBytes("UTF-8"));

        Phone.setUpSoftKeys();
        Phone.submitLogin("alice", "secret");
        Phone.installHint("yes");
        Phone.waitFor(MarketScreen.class);
        Phone.key(Phone.LEFT_SOFT);
        Dialog chooser = Phone.waitFor(Dialog.class);
        final MenuPanel files = Phone.find(chooser, MenuPanel.class, 0);
        // The chooser's list may still be empty when the dialog shows, so wait for a group before
        // reading item (0, 0).
        Phone.await("roots", new Phone.Condition() {
            public boolean holds() {
                return files.getGroupCount() > 0;
            }
        });
        assertEquals("c/", files.getItemText(0, 0));
        Phone.pick(files, 0);
        // Inside c/ the listing must be ".." plus exactly one entry, so readme.txt is not offered
        // and only hello.eba can be picked at index 1.
        Phone.await("c/", new Phone.Condition() {
            public boolean holds() {
                return "..".equals(files.getItemText(0, 0)) && files.getGroupCount() == 2;
            }
        });
        assertEquals("hello.eba", files.getItemText(1, 0));
        Phone.pick(files, 1);

        assertEquals(Phone.text("WndMarket", "instok"), Phone.answer(Phone.text("Button", "ok")));
        assertEquals(1, MainWindow.selection.items.size());
        assertEquals("Hello", PackageRegistry.getPackageAt(0).name);
    }
}
