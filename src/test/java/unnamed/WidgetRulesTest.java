package unnamed;

import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules under the toolkit's lists, grid, tab bar, window stack and dialogs. */
@RunWith(PhoneRunner.class)
public class WidgetRulesTest {

    /** The program has started (and loaded its theme) once its first window is on top. */
    @Before
    public void started() {
        Phone.waitFor(SoftKeyWindow.class);
    }

    @Test(timeout = 20000)
    public void aDialogClosedBeforeItsCallerWaitsStillReturns() {
        Dialog dialog = new Dialog(true);
        Dialog.display(dialog);
        dialog.select(dialog);
        dialog.showAndWait();
        assertNotNull(dialog.result);
    }
}
