package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * What the market and package tests share: the market's categories, building packages (CFS
 * archives, entries stored) from texts or from the plain files of stubs/data/packages/NAME, and
 * installing them as the market does after a download.
 */
final class MarketSupport {

    /** From the main menu: opens the market and waits for its five categories and its index page. */
    static MarketScreen open() {
        Phone.rightMenu(6);
        MarketScreen market = Phone.waitFor(MarketScreen.class);
        categories(market);
        final PageLayout index = Phone.find(Phone.find(market, PageView.class, 0), PageLayout.class, 0);
        Phone.await("index page", new Phone.Condition() {
            public boolean holds() {
                return index.getSelectedText().indexOf("Welcome to the market") >= 0;
            }
        });
        return market;
    }

    /** The market's categories, once it lists all five. */
    static ListBox categories(MarketScreen market) {
        final ListBox categories = Phone.find(market, ListBox.class, 0);
        Phone.await("categories", new Phone.Condition() {
            public boolean holds() {
                return categories.items.size() == 5;
            }
        });
        return categories;
    }

    /** Picks the n-th category and waits until its package table lists that many rows. */
    static MenuPanel category(MarketScreen market, int n, int rows) {
        Phone.pick(categories(market), n);
        return Phone.rows(Phone.find(market, MenuPanel.class, 0), rows);
    }

    /** The rows of a table, each its cells joined by "|". */
    static String rows(MenuPanel table) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < table.getGroupCount(); i++) {
            s.append(i > 0 ? "\n" : "").append(table.getItemText(i, 0));
            for (int c = 1; table.getItemText(i, c) != null; c++) {
                s.append('|').append(table.getItemText(i, c));
            }
        }
        return s.toString();
    }

    /**
     * Installs a package as the market does, on a thread of its own, answers the "installed" alert
     * and checks that the install took.
     */
    static void install(final byte[] eba) {
        final boolean[] done = new boolean[2];
        new Thread() {
            public void run() {
                done[1] = PackageRegistry.installFromBytes(MainWindow.selection, eba);
                done[0] = true;
            }
        }.start();
        assertEquals(Phone.text("WndMarket", "instok"), Phone.answer(Phone.text("Button", "ok")));
        Phone.await("install", new Phone.Condition() {
            public boolean holds() {
                return done[0];
            }
        });
        assertTrue(done[1]);
    }

    /** A file of the stand-in's download folder (stubs/data/files). */
    static byte[] served(String path) {
        try {
            return Files.readAllBytes(new File("stubs/data/files/" + path).toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The package of the plain files under stubs/data/packages/NAME, in name order, each as /FILE. */
    static byte[] archive(String name) {
        File[] files = new File("stubs/data/packages/" + name).listFiles();
        Arrays.sort(files);
        Object[] entries = new Object[files.length * 2];
        for (int i = 0; i < files.length; i++) {
            entries[2 * i] = "/" + files[i].getName();
            try {
                entries[2 * i + 1] = Files.readAllBytes(files[i].toPath());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return eba(entries);
    }

    /**
     * A CFS archive of the given entries: path, data, path, data... (data a text or bytes): "CFS",
     * a version byte, one "0,length,path" line per entry, a blank line, the data.
     */
    static byte[] eba(Object... entries) {
        try {
            ByteArrayOutputStream head = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
            head.write("CFSd\n".getBytes("UTF-8"));
            for (int i = 0; i < entries.length; i += 2) {
                byte[] b = entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1];
                head.write(("0," + b.length + "," + entries[i] + "\n").getBytes("UTF-8"));
                body.write(b);
            }
            head.write('\n');
            head.write(body.toByteArray());
            return head.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The header of a package: "key=value" lines under [package]. */
    static String header(String... lines) {
        StringBuffer s = new StringBuffer("[package]\n");
        for (int i = 0; i < lines.length; i++) {
            s.append(lines[i]).append('\n');
        }
        return s.toString();
    }
}
