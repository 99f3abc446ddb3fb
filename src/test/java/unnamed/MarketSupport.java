package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * What the market and package tests share: logging in, picking list rows as a user does, waiting
 * for the program's threads, and building small .eba packages (CFS archives, entries stored).
 */
final class MarketSupport {

    static final int UP = -1, DOWN = -2;

    /** Logs in as alice on a first start; answers the install hint (yes opens the market). */
    static void logIn(boolean toMarket) {
        Phone.setUpSoftKeys();
        e login = Phone.waitFor(e.class);
        Phone.type(Phone.find(login, TextInput.class, 0), "alice");
        Phone.type(Phone.find(login, TextInput.class, 1), "secret");
        Phone.rightSoftKey();
        assertEquals(Phone.text("System", "insthint"), Phone.answer(Phone.text("Button", toMarket ? "yes" : "no")));
    }

    /** Waits until the condition holds (20 s at most). */
    static void await(String what, Condition c) {
        for (int i = 0; i < 400; i++) {
            if (c.holds()) {
                return;
            }
            Phone.pause(50);
        }
        fail("timed out: " + what);
    }

    interface Condition {
        boolean holds();
    }

    /** Opens a combo box and picks its n-th row, with the arrow keys and FIRE. */
    static void pick(ListBox box, int n) {
        Phone.activate(box);
        while (box.selectedIndex != n) {
            Phone.key(box.selectedIndex < n ? DOWN : UP);
        }
        Phone.key(Phone.ENTER);
    }

    /** Moves the focus in a table to row n and presses FIRE on it. */
    static void pick(MenuPanel table, int n) {
        Phone.activate(table);
        while (table.view.selectedRow != n) {
            Phone.key(table.view.selectedRow < n ? DOWN : UP);
        }
        Phone.key(Phone.ENTER);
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

    /** Installs a package as the market does, on a thread of its own, and answers the "installed" alert. */
    static void install(final byte[] eba) {
        new Thread() {
            public void run() {
                PackageRegistry.installFromBytes(g.selection, eba);
            }
        }.start();
        assertEquals(Phone.text("WndMarket", "instok"), Phone.answer(Phone.text("Button", "ok")));
    }

    /** A file of the stand-in's download folder (stubs/data/files). */
    static byte[] served(String path) {
        try {
            return java.nio.file.Files.readAllBytes(new java.io.File("stubs/data/files/" + path).toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A CFS archive of the given entries: path, text, path, text... */
    static byte[] eba(String... entries) {
        try {
            ByteArrayOutputStream head = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
            head.write("CFSd\n".getBytes("UTF-8"));
            for (int i = 0; i < entries.length; i += 2) {
                byte[] b = entries[i + 1].getBytes("UTF-8");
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
