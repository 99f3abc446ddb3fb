/*
 * Stand-in for the JSR-135 interface javax.microedition.media.control.VideoControl, which is
 * missing from the emulator's jars (they carry Manager, Player and Control only). It declares just
 * the members the client calls; the stand-in camera (javax.microedition.media.CameraPlayer) is one.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** Sets up how the video is shown; mode 1 (USE_DIRECT_VIDEO) draws on the given Canvas. */
    Object initDisplayMode(int mode, Object arg);

    /** Places the video on the Canvas. */
    void setDisplayLocation(int x, int y);

    /** Scales the shown video. */
    void setDisplaySize(int width, int height) throws MediaException;

    /** Shows or hides the video. */
    void setVisible(boolean visible);

    /** Takes a snapshot of the current frame, encoded as imageType asks (null: the default). */
    byte[] getSnapshot(String imageType) throws MediaException;
}
