package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 2 of the script packages: the language, the global functions and the objects, from a
 * package's page (stubs/data/packages/lang).
 */
@RunWith(PhoneRunner.class)
public class LanguageTest {

    @Test
    public void aPageRunsTheLanguageTheGlobalFunctionsAndTheObjects() {
        Phone.setUpSoftKeys();
        Phone.logIn("alice", "secret");
        MarketSupport.install(MarketSupport.archive("lang"));
        FormPanel page = Scripts.open("Language");
        ScriptEnvironment env = Scripts.loader("lang").getFirstPage();
        // onload: the language (import, functions, if/else, loops, switch, try/finally), the
        // global functions and the String, System, XImage, Date, Map, Vector and XML objects.
        assertEquals("true 42;neg zero pos;12;onetwo two many;body finally;0;"
                + "java.lang.String java.lang.Integer unnamed.VectorFunctions;1.0 3.0.03 / 2.00K;world;true false 0;8;box;"
                + "5 el 65;2 3 a+b+c;255 2.5 12345678901;ABab[x];3 b;3 wxz 1;2 x;2 two 2;1;lang;"
                + "2024/2/28 10:30;2024/03/01 5 29 true;3 1;list 2 a First;Second & last;;8 16x12;true;a b&c;true clip;",
                env.getVariable("res").value);
        final TextLabel out = (TextLabel) ((BaseComponent) env.getVariable("out").value).target.value;
        assertEquals("ready", out.text);

        // The dialogs the functions open, answered as a user would.
        Phone.activate(Phone.button(page, "Ask"));
        assertEquals("Look", Phone.answer(Phone.text("Button", "ok")));
        assertEquals("Sure?", Phone.answer(Phone.text("Button", "yes")));
        Dialog input = Phone.waitFor(Dialog.class);
        Phone.type(Phone.find(input, TextInput.class, 0), "42");
        Phone.activate(Phone.button(input, Phone.text("Button", "ok")));
        Phone.waitGone(input);
        Dialog picker = Phone.waitFor(Dialog.class);
        Phone.find(picker, CalendarGrid.class, 0).requestFocus();
        Phone.key(Phone.canvas().getKeyCode(Canvas.RIGHT));
        Phone.key(Phone.canvas().getKeyCode(Canvas.FIRE));
        Phone.waitGone(picker);
        NoticeDialog notice = Phone.waitFor(NoticeDialog.class);
        assertEquals("Title", notice.getTitle());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitGone(notice);
        assertEquals("confirm 1;input 42;date 2024/05/11;busy true;notice data1;", env.getVariable("answers").value);

        // A timer calls the script function, which clears it. (MicroEmulator's TimerTask.cancel
        // does not stop a repeating task that has run once, so only the clearing is checked.)
        Scripts.page();
        Phone.activate(Phone.button(page, "Tick"));
        Phone.until(new Phone.Condition() {
            public boolean holds() {
                return "t3".equals(out.text);
            }
        });
        assertEquals("ticks " + env.getVariable("ticks").value, "t3", out.text);
        assertEquals(null, env.getVariable("timer").value);
    }
}
