/*
 * Taps the title of the transfer manager window to open the window switcher, first as a titled
 * list whose choice brings back the main window, then, after a check box in settings is toggled,
 * as an image carousel; whether a switcher is open is read from the canvas's private overlay
 * field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class WindowSwitcherTest {

    @Test
    public void aTapOnTheTitleOpensTheListOrTheCarouselAsSetAndSwitchesWindows() throws Exception {
        Phone.setUpSoftKeys();
        Phone.logIn("alice", "secret");
        Phone.rightMenu(7);
        Phone.waitFor(TransferManagerWindow.class);
        tapTitle();
        ItemPickerForm list = (ItemPickerForm) overlay();
        assertEquals(Phone.canvas().getString("str.wnd_sel"), list.getTitle());
        Phone.key(Phone.UP);
        Phone.key(Phone.LEFT_SOFT);
        assertNull(overlay());
        Phone.waitFor(MainWindow.class);

        Phone.rightMenu(2);
        SettingsWindow settings = Phone.waitFor(SettingsWindow.class);
        // The first check box of the settings window must be the one that turns the list into the
        // carousel; the left soft key and the OK answer then confirm the change.
        Phone.activate(Phone.find(settings, CheckBox.class, 0));
        Phone.key(Phone.LEFT_SOFT);
        Phone.answer(Phone.canvas().getString("btn.ok"));
        Phone.rightMenu(7);
        Phone.waitFor(TransferManagerWindow.class);
        tapTitle();
        assertTrue(overlay() instanceof ImageCarousel);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.ENTER);
        assertNull(overlay());
        Phone.waitFor(MainWindow.class);
    }

    /**
     * Taps at mid-width, 5 pixels from the top edge, where the title bar must lie for the switcher
     * to open.
     */
    private static void tapTitle() {
        Phone.tap(Phone.canvas().getWidth() / 2, 5);
    }

    /**
     * Reads MainCanvas's private overlay field by reflection; null means nothing is laid over the
     * screen, and if the field is renamed getDeclaredField throws NoSuchFieldException, failing
     * the test.
     */
    private static Object overlay() throws Exception {
        Field overlay = MainCanvas.class.getDeclaredField("overlay");
        overlay.setAccessible(true);
        return overlay.get(Phone.canvas());
    }
}
