/*
 * Opens a URL for a StreamListener with a context object and reports success as a boolean.
 */
package unnamed;

public interface LinkOpener {
    boolean openUrl(String url, StreamListener listener, Object ctx);
}
