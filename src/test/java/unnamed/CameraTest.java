package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A package takes a picture with the camera (snap) and shows it; Cancel closes the camera form
 * and gives the script nothing.
 */
@RunWith(PhoneRunner.class)
public class CameraTest {

    @Test
    public void aPackageTakesAPictureAndShowsIt() throws Exception {
        FormPanel page = Transfers.open();
        Transfers.press(page, "Snap");
        CameraSnapshotForm camera = Phone.waitFor(CameraSnapshotForm.class);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitGone(camera);
        assertEquals("64x48", Transfers.label(page, 3, "64x48"));
        assertNotNull(Phone.find(page, TextLabel.class, 3).icon);

        Transfers.press(page, "Snap");
        camera = Phone.waitFor(CameraSnapshotForm.class);
        Phone.rightSoftKey();
        Phone.waitGone(camera);
        assertEquals("none", Transfers.label(page, 3, "none"));
    }
}
