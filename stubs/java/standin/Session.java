package standin;

import java.io.IOException;

/**
 * The state the stand-in Ebus server keeps for one client: who logged in, when and from
 * where. Subclasses carry the frames: {@link SocketSession} (a connection, direct or through the
 * gateway's CONNECT) and {@link HttpSession} (the gateway's POSTs).
 */
abstract class Session {

    /** How long a kicked client may take to close the connection itself. */
    static final long KICK_GRACE_MS = 5000;

    final EbusServer server;
    /** Logged-in user, or null before login. */
    volatile String user;
    long loginTime;
    /** Locale: the login's l:, replaced by the market's l:. */
    String locale = "";
    String remoteHost = "";
    int remotePort;
    /** Address text of the client's last request, used for frames the server starts. */
    String address = "";
    private int pushSequence;

    Session(EbusServer server) {
        this.server = server;
    }

    /** Sends one frame to the client. */
    abstract void send(Frame f) throws IOException;

    /** Ends the connection. */
    abstract void close();

    /** Sends a request the server starts: REQU /[context/]number, e.g. a script packet. */
    void push(String context, int number, byte[] body) throws IOException {
        Frame f = new Frame();
        f.request = true;
        f.context = context;
        f.number = number;
        f.address = address;
        synchronized (this) {
            f.sequence = ++pushSequence;
        }
        f.body = body == null ? new byte[0] : body;
        send(f);
    }

    /**
     * Ends the session from the server's side, as the client's Dispatcher expects it: a pushed
     * REQU /2 without context tells the client that it was kicked out (it stops and does not log
     * in again). The client then closes the connection; it is closed here too after a while.
     */
    void kick() {
        server.log(this + " kicked out");
        user = null;
        try {
            push(null, 2, null);
        } catch (IOException e) {
            close();
            return;
        }
        EbusServer.daemon("standin-kick", () -> {
            try {
                Thread.sleep(KICK_GRACE_MS);
            } catch (InterruptedException e) {
                // close now
            }
            close();
        });
    }

    public String toString() {
        return remoteHost + ":" + remotePort + (user != null ? " (" + user + ")" : "");
    }
}
