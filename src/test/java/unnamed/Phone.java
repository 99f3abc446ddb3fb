package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;


/**
 * What a user does on the phone, for tests that run inside the program (see PhoneRunner): keys on
 * the canvas, the native text box, the soft-key menus, and waiting for windows. Tests touch no
 * org.microemu class: inside the program those would be copies of the emulator's own.
 */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, ENTER = 10;
    /** The emulator's arrow keys. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static MainCanvas canvas() {
        return MainCanvas.getInstance();
    }

    static PopupScreen top() {
        return canvas().getTopWidget();
    }

    /**
     * Waits until a window of that class is on top (20 s at most), then a little while its busy
     * indicator still runs (3 s at most), since the busy indicator takes the keys meanwhile.
     */
    static <T> T waitFor(Class<T> type) {
        for (int i = 0; i < 400; i++) {
            PopupScreen top = top();
            if (type.isInstance(top)) {
                for (int j = 0; j < 30 && top.isActive(); j++) {
                    pause(100);
                }
                pause(100);
                return type.cast(top);
            }
            pause(50);
        }
        fail("no " + type.getName() + " on top, but " + top());
        return null;
    }

    /** Waits until a window of that class is no longer on top. */
    static void waitGone(final PopupScreen window) {
        until(new Condition() {
            public boolean holds() {
                return top() != window;
            }
        });
        pause(100);
    }

    interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds (20 s at most); tells whether it does. */
    static boolean until(Condition c) {
        for (int i = 0; i < 400; i++) {
            if (c.holds()) {
                return true;
            }
            pause(50);
        }
        return c.holds();
    }

    /** Waits until the condition holds (20 s at most), else fails, naming what was awaited. */
    static void await(String what, Condition c) {
        if (!until(c)) {
            fail("timed out: " + what);
        }
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A press and a release of a key, as the device delivers them: each is handled before the
     * next comes, as a person's fingers leave time for (the program's event pump handles queued
     * events on a second thread while the first is busy, so two queued at once may cross).
     */
    static void key(int code) {
        canvas().keyPressed(code);
        settle();
        canvas().keyReleased(code);
        settle();
    }

    /** A tap at a point of the screen. */
    static void tap(int x, int y) {
        canvas().pointerPressed(x, y);
        settle();
        canvas().pointerReleased(x, y);
        settle();
    }

    /** Waits until the program has handled the queued input events and its dispatcher idles. */
    static void settle() {
        try {
            java.lang.reflect.Field queue = EventDispatcher.class.getDeclaredField("queue");
            java.lang.reflect.Field current = EventDispatcher.class.getDeclaredField("current");
            java.lang.reflect.Field waiting = EventDispatcher.class.getDeclaredField("waiting");
            queue.setAccessible(true);
            current.setAccessible(true);
            waiting.setAccessible(true);
            for (int i = 0; i < 200; i++) {
                pause(50);
                if (((java.util.Vector<?>) queue.get(null)).isEmpty() && waiting.getBoolean(current.get(null))) {
                    break;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        pause(100);
    }

    /** Answers the soft-key setup with the emulator's two soft keys, if it is on top. */
    static void setUpSoftKeys() {
        waitFor(SoftKeyWindow.class);
        key(LEFT_SOFT);
        key(RIGHT_SOFT);
    }

    /** Brings the program to its login window, answering the soft-key setup first if that is up. */
    static void started() {
        if (!(top() instanceof LoginWindow)) {
            setUpSoftKeys();
            waitFor(LoginWindow.class);
        }
    }

    /** Opens the left soft-key menu and picks its n-th entry (from 1). */
    static void leftMenu(int n) {
        key(LEFT_SOFT);
        key('0' + n);
    }

    /** Opens the right soft-key menu and picks its n-th entry (from 1). */
    static void rightMenu(int n) {
        key(RIGHT_SOFT);
        key('0' + n);
    }

    static void rightSoftKey() {
        key(RIGHT_SOFT);
    }

    /** Focuses a widget and presses FIRE on it. */
    static void activate(Widget w) {
        w.requestFocus();
        key(ENTER);
    }

    /** Opens the native text box of a field, types the text and presses OK. */
    static void type(TextInput field, String text) {
        activate(field);
        final Display display = Display.getDisplay((MIDlet) System.getProperties().get("phone.midlet"));
        until(new Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof TextBox;
            }
        });
        TextBox box = (TextBox) display.getCurrent();
        box.setString(text);
        try {
            java.lang.reflect.Field ok = MainCanvas.class.getDeclaredField("okCommand");
            ok.setAccessible(true);
            canvas().commandAction((Command) ok.get(canvas()), box);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        pause(100);
    }

    /** Opens a combo box and picks its n-th row, with the arrow keys and FIRE. */
    static void pick(ListBox box, int n) {
        activate(box);
        while (box.selectedIndex != n) {
            key(box.selectedIndex < n ? DOWN : UP);
        }
        key(ENTER);
    }

    /** Moves the focus in a table to row n and presses FIRE on it. */
    static void pick(MenuPanel table, int n) {
        activate(table);
        while (table.view.selectedRow != n) {
            key(table.view.selectedRow < n ? DOWN : UP);
        }
        key(ENTER);
    }

    /** Waits until the table lists that many rows, and returns it. */
    static MenuPanel rows(final MenuPanel table, final int n) {
        until(new Condition() {
            public boolean holds() {
                return table.getGroupCount() == n;
            }
        });
        assertEquals(n, table.getGroupCount());
        pause(100);
        return table;
    }

    /** The n-th widget (from 0) of that class in the tree under root, in child order. */
    static <T> T find(Container root, Class<T> type, int n) {
        int[] left = {n};
        T found = find(root, type, left);
        assertNotNull("no " + type.getName() + " #" + n + " in " + root, found);
        return found;
    }

    private static <T> T find(Container root, Class<T> type, int[] left) {
        for (int i = 0; i < root.getChildCount(); i++) {
            Widget w = root.getChild(i);
            if (type.isInstance(w) && left[0]-- == 0) {
                return type.cast(w);
            }
            if (w instanceof Container) {
                T found = find((Container) w, type, left);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The button with that text in the window under root. */
    static Button button(Container root, String text) {
        for (int i = 0;; i++) {
            Button b = find(root, Button.class, i);
            if (text.equals(b.text)) {
                return b;
            }
        }
    }

    /** Waits for a dialog, returns its message and closes it with the button of that text. */
    static String answer(String buttonText) {
        Dialog dialog = waitFor(Dialog.class);
        String message = find(dialog.layout2, TextLabel.class, 1).text;
        activate(button(dialog, buttonText));
        waitGone(dialog);
        return message;
    }

    /** In the login window: types the user and the password, and logs in with the right soft key. */
    static LoginWindow submitLogin(String user, String password) {
        LoginWindow login = waitFor(LoginWindow.class);
        type(find(login, TextInput.class, 0), user);
        type(find(login, TextInput.class, 1), password);
        rightSoftKey();
        return login;
    }

    /**
     * Answers the main menu's question after a login with no package installed (whether to open
     * the market) with that button ("yes" opens the market, "no" leaves the main menu on top).
     */
    static void installHint(String button) {
        assertEquals(text("System", "insthint"), answer(text("Button", button)));
    }

    /** From the login window: logs in with no package installed, declines the market, returns the main menu. */
    static MainWindow logIn(String user, String password) {
        submitLogin(user, password);
        installHint("no");
        return waitFor(MainWindow.class);
    }

    /** The phone's file system root c/ (file:///c/), which the emulator keeps under user.home (see PhoneRunner). */
    static File root() {
        return new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
    }

    /** Calls a method of the stand-in server that PhoneRunner started (it lives outside the program). */
    static Object server(String method, Object... args) {
        Object server = System.getProperties().get("standin.server");
        for (java.lang.reflect.Method m : server.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    return m.invoke(server, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no " + method);
    }

    /**
     * Ends the program and starts it again on the same record stores, then runs next (a class of
     * the tests with a public no-argument constructor) inside the new program.
     */
    static void restart(Class<? extends Runnable> next) {
        try {
            ClassLoader loader = (ClassLoader) ((Callable<?>) System.getProperties().get("phone.restart")).call();
            ((Runnable) loader.loadClass(next.getName()).newInstance()).run();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String text(String section, String key) {
        return ConfigReader.getString(section, key);
    }
}
