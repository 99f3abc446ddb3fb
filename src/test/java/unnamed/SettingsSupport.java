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
        e login = Phone.waitFor(e.class);
        Phone.type(Phone.find(login, TextInput.class, 0), user);
        Phone.type(Phone.find(login, TextInput.class, 1), password);
        Phone.rightSoftKey();
        assertEquals(Phone.text("System", "insthint"), Phone.answer(Phone.text("Button", "no")));
        return Phone.waitFor(g.class);
    }

    /** Opens the right soft-key menu and picks its n-th entry (from 1). */
    static void rightMenu(int n) {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key('0' + n);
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
