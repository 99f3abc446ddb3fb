/*
 * Stand-in camera for the emulator (see Manager): a player of "capture://video" whose video
 * control shows nothing and whose snapshots are blank grey PNG images of the size asked for
 * ("width=...&height=..." in the image type; 160 by 120 when none is given).
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CameraPlayer implements Player, VideoControl {

    private int state = UNREALIZED;

    public void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    /**
     * Even after close this sets STARTED; JSR-135's Player throws IllegalStateException in the
     * CLOSED state here, as in realize, prefetch, stop and deallocate, which this stub ignores.
     */
    public void start() {
        prefetch();
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/raw";
    }

    /**
     * A count of 0 is ignored here, while JSR-135 throws IllegalArgumentException for it.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    /**
     * Returns the control in any state, where JSR-135 throws IllegalStateException while
     * unrealized or closed.
     */
    public Control[] getControls() {
        return new Control[] {this};
    }

    /** The video control, once the player is realized. */
    public Control getControl(String type) {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException();
        }
        return type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl") ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setVisible(boolean visible) {
    }

    public byte[] getSnapshot(String type) throws MediaException {
        if (state != STARTED) {
            throw new IllegalStateException();
        }
        BufferedImage image = new BufferedImage(number(type, "width", 160), number(type, "height", 120), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    /** The value of name=... in "a=1&b=2", or def. */
    private static int number(String type, String name, int def) {
        if (type != null) {
            for (String pair : type.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return Integer.parseInt(pair.substring(name.length() + 1));
                }
            }
        }
        return def;
    }
}
