/*
 * Drives the phone through a login with a wrong password and its error dialog, then the exit
 * question answered no, then a login with the login window's check box ticked and the exit
 * question answered yes. It checks each dialog's title against the canvas strings and its text
 * against the keyed texts. It also checks that the server log shows no "REQU /1 " request after
 * the exit, and that the emulator no longer resolves a display for the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ExitTest {

    @Test
    public void dialogsShowTheirTitlesAndExitAsksThenEndsTheMidlet() {
        Phone.setUpSoftKeys();
        Phone.submitLogin("alice", "wrong");
        // The wrong password makes the phone show a dialog, which the test waits for before
        // reading its title.
        Dialog error = Phone.waitFor(Dialog.class);
        assertEquals(Phone.canvas().getString("tit.eror"), error.getTitle());
        // answer presses the named button and returns the dialog's text, which must be the error
        // text under key 0x0192.
        assertEquals(Phone.text("Error", "0x0192"), Phone.answer(Phone.canvas().getString("btn.ok")));

        // Item 3 of the left menu brings up the question dialog checked below; answering no keeps
        // the MIDlet running.
        Phone.leftMenu(3);
        Dialog question = Phone.waitFor(Dialog.class);
        assertEquals(Phone.canvas().getString("tit.qust"), question.getTitle());
        assertEquals(Phone.text("System", "exitcfm"), Phone.answer(Phone.canvas().getString("btn.no")));
        // log in automatically: the exit ends the session, and no login may follow it
        Phone.activate(Phone.find(Phone.waitFor(LoginWindow.class), CheckBox.class, 2));
        Phone.logIn("alice", "secret");
        // Item 5 of the right menu asks the same question again, this time from the logged-in
        // session.
        Phone.rightMenu(5);
        // The MIDlet is taken from the system properties before the exit, because it is needed
        // after the MIDlet has ended.
        MIDlet midlet = (MIDlet) System.getProperties().get("phone.midlet");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log is installed before the yes, so any request the server gets after the exit lands
        // in it; with autoflush on, each println reaches the buffer at once.
        Phone.server("setLog", new PrintStream(log, true));
        Phone.answer(Phone.canvas().getString("btn.yes"));
        // The two seconds leave time for the MIDlet to end, and for an automatic login to reach
        // the server if one were sent.
        Phone.pause(2000);
        // The whole log is the failure message, so a failing run shows what the server did get.
        assertFalse(log.toString(), log.toString().contains("REQU /1 "));
        try {
            Display.getDisplay(midlet);
            fail("the MIDlet still runs");
        } catch (RuntimeException ended) {
            // the emulator no longer knows the MIDlet
        }
    }
}
