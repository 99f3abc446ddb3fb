package unnamed;

import static org.junit.Assert.assertEquals;

/**
 * Steps the tests of the account, settings and window screens share: logging in from the start,
 * the right soft-key menu, waiting for a filled table.
 */
final class SettingsSupport {

    /** The emulator's arrow keys. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** From the program's start (soft keys not yet set up): logs in and returns the main menu. */
    static g logIn(String user, String password) {
        Phone.setUpSoftKeys();
        return logInAgain(user, password);
    }

    /** From the login window: logs in and returns the main menu. */
    static g logInAgain(String user, String password) {
        e login = Phone.waitFor(e.class);
        Phone.type(Phone.find(login, TextInput.class, 0), user);
        Phone.type(Phone.find(login, TextInput.class, 1), password);
        Phone.rightSoftKey();
        assertEquals(Phone.text("System", "insthint"), Phone.answer(Phone.canvas().getString("btn.no")));
        return Phone.waitFor(g.class);
    }

    /** Opens the right soft-key menu and picks its n-th entry (from 1). */
    static void rightMenu(int n) {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key('0' + n);
    }

    /** The text of a page's paragraphs, one line each, once the page holds that text (10 s at most). */
    static String pageText(PageView page, String awaited) {
        String text = "";
        for (int i = 0; i < 200 && text.indexOf(awaited) < 0; i++) {
            Phone.pause(50);
            StringBuffer sb = new StringBuffer();
            java.util.Vector items = PageView.getPendingItems(page);
            synchronized (items) {
                for (int k = 0; k < items.size(); k++) {
                    if (items.elementAt(k) instanceof ParagraphItem && ((ParagraphItem) items.elementAt(k)).paragraph != null) {
                        sb.append(((ParagraphItem) items.elementAt(k)).paragraph).append('\n');
                    }
                }
            }
            text = sb.toString();
        }
        return text;
    }

    /** How many of a page's items are shown images. */
    static int pageImages(PageView page) {
        int n = 0;
        java.util.Vector items = PageView.getPendingItems(page);
        for (int k = 0; k < items.size(); k++) {
            if (items.elementAt(k) instanceof ImageItem && ((ImageItem) items.elementAt(k)).image != null) {
                n++;
            }
        }
        return n;
    }

    /** The first line of a text resource of the program. */
    static String firstLine(String resource) throws java.io.IOException {
        return new java.io.BufferedReader(new java.io.InputStreamReader(SettingsSupport.class.getResourceAsStream(resource), "UTF-8")).readLine();
    }

    /** Waits until the table has that many rows (10 s at most). */
    static MenuPanel rows(MenuPanel table, int count) {
        for (int i = 0; i < 200 && table.getGroupCount() < count; i++) {
            Phone.pause(50);
        }
        assertEquals(count, table.getGroupCount());
        return table;
    }
}
