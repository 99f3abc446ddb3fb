/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager (JSR-135), whose createPlayer
 * gives no player for "capture://" locators: these machines have no camera. It comes before the
 * emulator's jar on the class path. "capture://video" gives a stand-in camera (CameraPlayer);
 * sound streams get the emulator's own players, as its Manager hands them out.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

    /** A camera for "capture://..." locators; null for any other locator, as on the emulator. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://")) {
            return new CameraPlayer();
        }
        return null;
    }

    /** Plays WAV, AU and MP3 through the emulator's sampled player, MIDI through its MIDI player. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer p = new SampledAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer p = new MidiAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        return null;
    }
}
