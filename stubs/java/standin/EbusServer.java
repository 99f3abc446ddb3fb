package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A stand-in for the Ebus server that the client expects at server.example:1184, written from
 * the client's own code. It speaks the client's framing over TCP (plain, compressed,
 * encrypted), keeps accounts in a file of its data folder and serves a small market
 * catalogue. One handler per request type (see {@link #on}); the request types it answers:
 * 0 (register, find account, password recovery), 1 (login), 3 (keep-alive), 0x21 (profile),
 * 0x22 (password change), 36 (property), 48, 49, 50 (market), 4 to 8 (file transfers), and the
 * commands of script packages (see {@link Apps}). It is also the client's gateway (network types
 * 2 to 5, see {@link Gateway}), on a port of its own.
 * <p>
 * It listens on 127.0.0.1 only, and answers in plain frames (the client reads those whatever
 * form its request had).
 * <p>
 * Start: {@code java -cp <classes> standin.EbusServer [port] [dataFolder]} (defaults 1184 and
 * stubs/data; also -Dstandin.gateway (the gateway's port, default 1180; -1 for none),
 * -Dstandin.rate=(bytes a second) to send downloads at that speed, -Dstandin.console=true to read
 * the commands {@code kick <user>}, {@code users} and {@code stop} from the standard input).
 */
public final class EbusServer {

    public static final int DEFAULT_PORT = 1184;
    public static final int DEFAULT_GATEWAY_PORT = 1180;

    // return codes (RESP <code>)
    /** The frame's body could not be used (checksum, cipher, compression) or a field is missing or invalid. */
    static final int BAD_REQUEST = 0x0190;
    /** No account of that name (or of that e-mail). */
    static final int UNKNOWN_USER = 0x0191;
    /** The password does not match. */
    static final int WRONG_PASSWORD = 0x0192;
    /** The request needs a login first. */
    static final int NOT_LOGGED_IN = 0x0193;
    /** Unknown request type, category, package or property; or no e-mail on the account. */
    static final int NOT_FOUND = 0x0194;
    /** User and e-mail do not belong together (password recovery). */
    static final int EMAIL_MISMATCH = 0x0195;
    /** The server failed to answer (a handler failed or its reply was too long). */
    static final int SERVER_ERROR = 0x01F4;
    /** The user name is already taken (register). */
    static final int NAME_TAKEN = 521;

    private static final String HOST = "127.0.0.1";

    private final int port;
    private final File data;
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private final Set<String> openBeforeLogin = new HashSet<String>();
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    private final Transfers transfers;
    private final Properties properties = new Properties();
    private final Accounts accounts;
    private volatile PrintStream logStream = System.out;
    private ServerSocket listener;
    private int gatewayPort = DEFAULT_GATEWAY_PORT;
    private final Gateway gateway = new Gateway(this);
    private ServerSocket gatewayListener;

    /**
     * @param port  TCP port on 127.0.0.1 (0: any free port, see {@link #getPort})
     * @param data  data folder: accounts.properties, server.properties, market/catalogue.ini, files/,
     *              packages/, uploads/
     */
    public EbusServer(int port, File data) throws IOException {
        this.port = port;
        this.data = data;
        File props = new File(data, "server.properties");
        if (props.exists()) {
            try (InputStream in = new FileInputStream(props)) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        accounts = new Accounts(this, new File(data, "accounts.properties"));
        accounts.install();
        Market market = new Market(this, new File(data, "market/catalogue.ini"), new File(data, "files"),
                new File(data, "packages"));
        market.install();
        transfers = new Transfers(this, data);
        transfers.install();
        transfers.add(market::packed);
        Apps apps = new Apps(this);
        apps.install();
        transfers.add(apps::made);
        on(36, false, this::property);
    }

    /** Sends downloads at that many bytes a second (0, the default: as fast as it goes). */
    public void setTransferRate(long bytesPerSecond) {
        transfers.rate = bytesPerSecond;
    }

    /** Where the server logs one line per request and event; null for silence. */
    public void setLog(PrintStream out) {
        this.logStream = out;
    }

    /** The gateway's port (-1: no gateway); set before start. */
    public void setGatewayPort(int port) {
        this.gatewayPort = port;
    }

    /** Starts listening, also as the gateway; the connections are served by threads of their own. */
    public synchronized void start() throws IOException {
        if (listener != null) {
            return;
        }
        listener = listen(port, "standin", this::serve);
        log("listening on " + HOST + ":" + getPort() + ", data " + data.getAbsolutePath());
        startGateway();
    }

    /**
     * Listens on 127.0.0.1:port (the server's or the gateway's); each connection is handed to serve
     * on a thread of its own, until the returned socket is closed.
     */
    private ServerSocket listen(int port, String name, Consumer<Socket> serve) throws IOException {
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName(HOST), port));
        daemon(name + "-accept", () -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    daemon(name + "-" + socket.getPort(), () -> serve.accept(socket));
                } catch (IOException e) {
                    if (!listener.isClosed()) {
                        log(name + " accept: " + e.getMessage());
                    }
                }
            }
        });
        return listener;
    }

    /** Runs on a daemon thread of that name. */
    static void daemon(String name, Runnable run) {
        Thread t = new Thread(run, name);
        t.setDaemon(true);
        t.start();
    }

    /** A connection to the server's port, or one the gateway tunnels: an Ebus session, served until it ends. */
    void serve(Socket socket) {
        SocketSession s;
        try {
            s = new SocketSession(this, socket);
        } catch (IOException e) {
            log("connection: " + e.getMessage());
            return;
        }
        sessions.add(s);
        s.run();
    }

    /** Stops listening on the server's own port, leaving the sessions and the gateway: the server is then reachable only through the gateway. */
    public synchronized void stopDirect() {
        if (close(listener)) {
            log("direct port closed");
        }
        listener = null;
    }

    /** Opens the gateway's port (again). */
    public synchronized void startGateway() throws IOException {
        if (gatewayPort >= 0 && gatewayListener == null) {
            gatewayListener = listen(gatewayPort, "standin-gateway", gateway::serve);
            log("gateway on " + HOST + ":" + gatewayListener.getLocalPort());
        }
    }

    /** Closes the gateway's port, leaving the sessions. */
    public synchronized void stopGateway() {
        if (close(gatewayListener)) {
            log("gateway stopped");
        }
        gatewayListener = null;
    }

    /** Closes a listener; false when there is none. */
    private static boolean close(ServerSocket listener) {
        if (listener == null) {
            return false;
        }
        try {
            listener.close();
        } catch (IOException e) {
            // closed anyway
        }
        return true;
    }

    /** Stops listening and closes every connection (also after {@link #stopDirect}). */
    public synchronized void stop() {
        stopGateway();
        stopDirect();
        for (Session s : sessions) {
            s.close();
        }
        log("stopped");
    }

    /** The port listened on (the chosen one when started with port 0). */
    public synchronized int getPort() {
        return listener != null ? listener.getLocalPort() : port;
    }

    /** The data folder. */
    public File getData() {
        return data;
    }

    /** Ends every session of the user (see {@link Session#kick}); returns how many. */
    public int kick(String user) {
        int n = 0;
        for (Session s : sessions) {
            if (user.equals(s.user)) {
                s.kick();
                n++;
            }
        }
        return n;
    }

    /** A field of an account (password, first, last, sex, birthday, email, ...); null if none. */
    public String account(String user, String field) {
        return accounts.get(user, field);
    }

    /**
     * Registers the handler of a request type.
     *
     * @param beforeLogin  whether it is answered before a login (else NOT_LOGGED_IN)
     */
    void on(int number, boolean beforeLogin, Handler h) {
        handlers.put(Integer.toString(number), h);
        if (beforeLogin) {
            openBeforeLogin.add(Integer.toString(number));
        }
    }

    /** Registers the handler of a request to a context: REQU /&lt;context&gt;/&lt;number&gt; (script commands). */
    void on(String context, int number, Handler h) {
        handlers.put(context + "/" + number, h);
    }

    /** Answers one frame of a session; null when no reply is due. A reply too long to send becomes SERVER_ERROR. */
    Frame process(Session s, Frame req) {
        if (!req.request) {
            log(s + " <- " + req.describe() + " (a reply; nothing waits for it)");
            return null;
        }
        s.address = req.address;
        String key = (req.context != null ? req.context + "/" : "") + req.number;
        Frame reply;
        Params p = null;
        if (req.fault != null) {
            reply = req.reply(BAD_REQUEST, null);
        } else {
            Handler h = handlers.get(key);
            p = Params.parse(req.body);
            if (h == null) {
                reply = req.reply(NOT_FOUND, null);
            } else if (s.user == null && !openBeforeLogin.contains(key)) {
                reply = req.reply(NOT_LOGGED_IN, null);
            } else {
                try {
                    reply = h.handle(s, req, p);
                } catch (IOException | RuntimeException e) {
                    log(s + ": request " + key + " failed: " + e);
                    reply = req.reply(SERVER_ERROR, null);
                }
                if (reply != null && reply.body.length > Frame.MAX_REPLY_BODY) {
                    log(s + ": reply to " + key + " of " + reply.body.length + " bytes is too long");
                    reply = req.reply(SERVER_ERROR, null);
                }
            }
        }
        if (reply != null) {
            log(s + " <- " + req.describe() + (p != null && p.size() > 0 ? " [" + p + "]" : "")
                    + (req.fault != null ? " (" + req.fault + ")" : "")
                    + " -> RESP " + reply.code + " (" + reply.body.length + " bytes)");
        }
        return reply;
    }

    /** Type 36: q: name -> r: value, from server.properties ("user" and "time" come from the session). */
    private Frame property(Session s, Frame req, Params p) {
        String name = p.text("q");
        String value;
        if (name.equals("user")) {
            value = s.user;
        } else if (name.equals("time")) {
            value = Long.toString(System.currentTimeMillis());
        } else {
            value = properties.getProperty(name);
        }
        if (value == null) {
            return req.reply(NOT_FOUND, null);
        }
        return req.reply(0, new Params().put("r", value).toBytes());
    }

    /** A session of the gateway's POSTs. */
    void opened(Session s) {
        sessions.add(s);
    }

    void closed(Session s) {
        if (sessions.remove(s)) {
            log(s + " disconnected");
        }
        transfers.closed(s);
    }

    void log(String line) {
        PrintStream out = logStream;
        if (out != null) {
            out.println("[standin] " + line);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        EbusServer server = new EbusServer(port, new File(args.length > 1 ? args[1] : "stubs/data"));
        server.setGatewayPort(Integer.getInteger("standin.gateway", DEFAULT_GATEWAY_PORT));
        server.setTransferRate(Long.getLong("standin.rate", 0));
        server.start();
        if (Boolean.getBoolean("standin.console")) {
            // a few commands on the standard input; at its end the server keeps running
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                String[] w = line.trim().split("\\s+");
                if (w[0].equals("kick") && w.length == 2) {
                    server.log(server.kick(w[1]) + " session(s) of " + w[1] + " ended");
                } else if (w[0].equals("users")) {
                    for (Session s : server.sessions) {
                        server.log("session " + s);
                    }
                } else if (w[0].equals("stop")) {
                    server.stop();
                    return;
                } else if (w[0].length() > 0) {
                    server.log("commands: kick <user>, users, stop");
                }
            }
        }
        for (;;) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
