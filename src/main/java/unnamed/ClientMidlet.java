package unnamed;

/**
 * The MIDlet. Its first start builds the canvas, pushes a start screen and runs AppStarter on a
 * thread of its own; later starts (after a pause) do nothing. destroyApp stops the main window's
 * listening to the network session (whose end would log in again), then ends the session.
 */
public final class ClientMidlet extends AppMidlet {

    private boolean started = false;

    protected void startApp() {
        if (started) {
            return;
        }
        started = true;

        // The canvas comes first: every PopupScreen, and Screens' own stack, asks for it.
        MainCanvas canvas = new MainCanvas(this);
        canvas.setRootScreen(Screens.screenStack);

        PopupScreen start = new PopupScreen();
        canvas.addScreen(Screens.screenStack, start);

        new Thread(new AppStarter(start, canvas, this)).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Screens.serviceEndpoint.setListener(null);
        Screens.serviceEndpoint.disconnect(true);
        notifyDestroyed();
    }
}
