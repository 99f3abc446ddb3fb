package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A package's file transfers: an upload and downloads into a file and into memory with their
 * completion callbacks, a slow download with its progress in the busy indicator, cancelled there,
 * and one shown in the transfers window, cancelled there.
 */
@RunWith(PhoneRunner.class)
public class PackageTransferTest {

    private static String busyPercent(FormPanel page) {
        try {
            Field f = BusyOverlay.class.getDeclaredField("percentText");
            f.setAccessible(true);
            return (String) f.get(page.host.busyOverlay);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aPackageUploadsDownloadsAndCancels() throws Exception {
        File data = (File) Phone.server("getData");
        File up = new File(Phone.root(), "xfer-up.txt");
        up.getParentFile().mkdirs();
        Files.write(up.toPath(), "to the server".getBytes("UTF-8"));
        File notes = new File(Phone.root(), "xfer-notes.txt");
        final FormPanel page = Transfers.open();

        Transfers.press(page, "Upload");
        String uploaded = "done file:///c/xfer-up.txt";
        assertEquals(uploaded, Transfers.label(page, 4, uploaded));
        // the client is done once it has sent the last chunk; the server stores the file after
        File stored = new File(data, "uploads/xfer-up.txt");
        Transfers.waitFile(stored, true);
        assertEquals("to the server", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));

        Transfers.press(page, "Download");
        String size = "done " + "Notes from the stand-in server.\n".length();
        assertEquals(size, Transfers.label(page, 5, size));
        assertEquals("Notes from the stand-in server.\n", new String(Files.readAllBytes(notes.toPath()), "UTF-8"));

        Transfers.press(page, "Memory");
        String memory = "done Notes from the stand-in server.\n";
        assertEquals(memory, Transfers.label(page, 6, memory));

        // 120000 bytes at 20000 a second: the busy indicator counts up, and its Cancel ends it
        Phone.server("setTransferRate", 20000L);
        Transfers.press(page, "Big");
        Phone.until(new Phone.Condition() {
            public boolean holds() {
                return page.isActive();
            }
        });
        Phone.until(new Phone.Condition() {
            public boolean holds() {
                return !"00%".equals(busyPercent(page));
            }
        });
        String percent = busyPercent(page);
        assertTrue(percent, percent.matches("[0-9]{2}%") && !percent.equals("00%") && !percent.equals("99%"));
        Phone.rightSoftKey();
        assertEquals("cancelled", Transfers.label(page, 7, "cancelled"));
        assertTrue(!page.isActive());

        // the transfers window lists it, counts up while open, and cancels the selected one
        Phone.find(page, TextLabel.class, 7).setText("-");
        Transfers.press(page, "Window");
        TransferManagerWindow window = Phone.waitFor(TransferManagerWindow.class);
        final MenuPanel table = Phone.find(window, MenuPanel.class, 0);
        assertEquals(1, table.getGroupCount());
        assertEquals("Memory/body", table.getItemText(0, 0));
        assertEquals(TextUtil.formatBytes(120000), table.getItemText(0, 2));
        assertEquals("xfer/big.bin", table.getItemText(0, 3));
        assertEquals(1, table.getItemType(0, 0));
        final String first = table.getItemText(0, 1);
        Phone.until(new Phone.Condition() {
            public boolean holds() {
                return !first.equals(table.getItemText(0, 1));
            }
        });
        assertTrue(Double.parseDouble(table.getItemText(0, 1)) > Double.parseDouble(first));
        Phone.key(Phone.canvas().getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("cancelled", Transfers.label(page, 7, "cancelled"));
        Phone.rows(table, 0);
    }
}
