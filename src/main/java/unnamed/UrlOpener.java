/*
 * Opens a URL on its own thread, started by the constructor. It first offers the URL to the static
 * handler, if one is set. If the handler declines or throws, it falls back to the platform
 * request. A failure there is shown as an error dialog, and the top widget's busy state is ended
 * in every case.
 */
package unnamed;

public final class UrlOpener implements Runnable {
    /**
     * Static, so one handler serves all openers; it may be null.
     */
    private static UrlHandler handler = null;

    private String url = null;
    private AppMidlet platform = null;

    public static void setHandler(UrlHandler urlHandler) {
        handler = urlHandler;
    }

    UrlOpener(AppMidlet platform, String url) {
        this.platform = platform;
        this.url = url;

        new Thread(this).start();
    }

    public final void run() {
        if (url != null) url = url.trim();

        PopupScreen dialog = MainCanvas.getInstance().getTopWidget();
        // The top widget shows a busy label for the duration, ended in finally.
        String title = dialog.beginBusy(0, null);

        try {
            try {
                if (handler != null && handler.handle(url)) {
                    // Returning here still runs the finally block, so the busy state ends.
                    return;
                }
            }
            catch (Throwable e) {
                // fall back to the platform request
            }

            platform.platformRequest(url);
        }
        catch (Throwable e) {
            String errm = e.toString();
            // Type 3 gives the error title and icon.
            Dialog.showDialog(errm, null, 3);
        }
        finally {
            dialog.endBusy(title);
        }
    }

}
