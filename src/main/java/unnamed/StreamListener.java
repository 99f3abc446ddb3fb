/*
 * Callback receiving a loaded stream with its key, success flag and caller context.
 */
package unnamed;

import java.io.InputStream;

public interface StreamListener {
    void loadStream(String key, boolean decoded, InputStream input, Object ctx);
}
