package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 1 of the script packages: a page with every element tag and layout form, driven as a user
 * would (stubs/data/packages/elements).
 */
@RunWith(PhoneRunner.class)
public class ElementsTest {

    private static ScriptEnvironment env;

    /** The widget of a named element. */
    static Widget w(String name) {
        return (Widget) ((BaseComponent) env.getVariable(name).value).target.value;
    }

    /** A global variable of the page, as text. */
    static String v(String name) {
        Object value = env.getVariable(name).value;
        return value == null ? null : value.toString();
    }

    /** Focuses the widget, or the first widget inside it that takes the focus, and fires. */
    static void fire(Widget w) {
        focus(w);
        game(Canvas.FIRE);
    }

    static Widget focus(Widget w) {
        w.requestFocus();
        for (int i = 0; Phone.top().focused != w && w instanceof Container && i < ((Container) w).getChildCount(); i++) {
            Widget f = focus(((Container) w).getChild(i));
            if (Phone.top().focused == f) {
                return f;
            }
        }
        return w;
    }

    static void game(int action) {
        Phone.key(Phone.canvas().getKeyCode(action));
    }

    static int[] screenAt(Widget w) {
        int[] at = {0, 0};
        for (; w != null; w = w.getParent()) {
            at[0] += w.getX();
            at[1] += w.getY();
        }
        return at;
    }

    /** Whether the element lies on its page, across it and from its top edge. */
    static void shows(String name) {
        Widget w = w(name);
        assertTrue(name, w.getX() >= 0 && w.getX() + w.getWidth2() <= w.getParent().getWidth2()
                && w.getY() >= 0 && w.getY() < w.getParent().getHeight2());
    }

    @Test
    public void everyElementShowsAndAnswersItsScriptAndItsUser() {
        Phone.setUpSoftKeys();
        Phone.logIn("alice", "secret");
        MarketSupport.install(MarketSupport.archive("elements"));
        FormPanel page = Scripts.open("Elements");
        env = Scripts.loader("elements").getFirstPage();
        // onload ran init, which called the elements' methods.
        assertEquals("All elements", page.getTitle());
        assertEquals("1", v("loaded"));
        assertEquals("All elements;-1;5 10 50.0;3 1 Three;2024/02/29;2023/12/31;07:05 7 5;2024/03/15;2024/04/01;"
                + "1 2 I2;3;2 34;true false;4 Basic top;42;payload-1;Check false;Press;0;", v("res"));
        // vertflow stacks the first tab's elements.
        assertTrue(w("btn").getY() < w("chk").getY() && w("chk").getY() < w("inp").getY());

        Phone.activate(w("btn"));
        assertEquals("clicked 1", ((TextLabel) w("status")).text);
        Phone.activate(w("chk"));
        assertEquals("true", v("checked"));
        Phone.type((TextInput) w("inp"), "123");
        assertEquals("123", ((TextInput) w("inp")).getText());
        Phone.activate(w("lnk"));
        assertEquals("payload-1", v("link"));
        Phone.activate(w("cb"));
        Phone.waitFor(ListPopup.class);
        game(Canvas.DOWN);
        game(Canvas.FIRE);
        assertEquals("Two", v("picked"));
        // A script may make the bar focusable (setFocusable): RIGHT then moves 5 of 10 to 6.
        ProgressBar pg = (ProgressBar) w("pg");
        pg.setHighlighted(true);
        pg.requestFocus();
        game(Canvas.RIGHT);
        assertEquals(6, pg.value);

        w("tabs").requestFocus();
        game(Canvas.RIGHT);
        assertEquals("1", v("tab"));
        shows("cdp");
        shows("ctp");
        shows("dp");
        CalendarScreen dp = (CalendarScreen) w("dp");
        dp.calendarGrid.requestFocus();
        game(Canvas.RIGHT);
        assertEquals("2024/04/02", v("date"));
        // A key that is no arrow after an arrow is passed on as itself: '#' leaves the focus.
        Phone.key('#');
        assertSame(dp.calendarGrid, Phone.top().focused);

        w("tabs").requestFocus();
        game(Canvas.RIGHT);
        assertEquals("2", v("tab"));
        // grid:nrow=4,ncol=1 stacks the elements, each on the page.
        assertTrue(w("gv").getY() < w("il").getY() && w("il").getY() < w("lv").getY() && w("lv").getY() < w("rv").getY());
        shows("gv");
        shows("il");
        shows("lv");
        shows("rv");
        fire(w("gv"));
        game(Canvas.DOWN);
        game(Canvas.FIRE);
        game(Canvas.DOWN);
        game(Canvas.FIRE);
        assertEquals("toggle 0 true;item 0 0;", v("group"));
        fire(w("il"));
        assertEquals("0", v("icon"));
        // The list starts with no row selected: the first DOWN selects the first row.
        focus(w("lv"));
        game(Canvas.DOWN);
        game(Canvas.DOWN);
        game(Canvas.FIRE);
        assertEquals("1", v("row"));
        focus(w("rv"));
        game(Canvas.RIGHT);
        game(Canvas.FIRE);
        assertEquals("demo:more", v("url"));

        w("tabs").requestFocus();
        game(Canvas.RIGHT);
        assertEquals("3", v("tab"));
        CanvasView cv = (CanvasView) w("cv");
        assertEquals(cv.getWidth2() + "x" + cv.getHeight2(), v("size"));
        // onsizechanged painted the canvas red.
        Picture bitmap = CanvasControl.getBitmap((CanvasControl) env.getVariable("cv").value);
        int[] pixel = new int[1];
        bitmap.getImage().getRGB(pixel, 0, 1, 1, 1, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
        fire(cv);
        assertEquals(String.valueOf(Phone.canvas().getKeyCode(Canvas.FIRE)), v("key"));
        int[] at = screenAt(cv);
        Phone.canvas().pointerPressed(at[0] + 3, at[1] + 4);
        Phone.settle();
        assertEquals((cv.getX() + 3) + "," + (cv.getY() + 4), v("touch"));
        Phone.activate(w("r2"));
        assertEquals("true", v("radio"));
        assertEquals(false, ((CheckBox) w("r1")).checked);
        // The panel's add moved the label into the scrolling panel.
        assertSame(((ScrollPane) w("sp")).getChild(0), w("north").getParent());

        // The left menu's items call their functions; the first opens the second page.
        Phone.leftMenu(2);
        assertEquals("count unnamed.ClipboardButton", v("menu"));
        Phone.leftMenu(1);
        FormPanel second = Scripts.page();
        assertTrue(second instanceof FramedPanel);
        assertEquals("one 2 java.lang.Integer", Phone.find(second, TextLabel.class, 0).text);
        // The dlg scrolls, and its vertflow stacks the label above the button.
        assertTrue(Phone.find(second, TextLabel.class, 0).getHeight2() > 0);
        assertTrue(Phone.find(second, TextLabel.class, 0).getY() < Phone.button(second, "Done").getY());
        Phone.activate(Phone.button(second, "Done"));
        Phone.waitGone(second);

        // onclose keeps the page the first time, then lets it go; ondestroy runs.
        assertSame(page, Phone.top());
        Phone.rightSoftKey();
        assertSame(page, Phone.top());
        Phone.rightSoftKey();
        Phone.waitFor(MainWindow.class);
        assertEquals("2", v("closing"));
        assertEquals("1", v("destroyed"));
    }
}
