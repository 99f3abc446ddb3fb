package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The accounts of the stand-in Ebus server and the requests about them: register, find
 * account, password recovery (type 0), login (1), keep-alive (3), profile (0x21) and password
 * change (0x22). The accounts are kept in a properties file of the data folder, one group of
 * keys per user: {@code <user>.password}, {@code .first}, {@code .last}, {@code .sex} (0 man,
 * 1 woman), {@code .birthday} (yyyy/MM/dd), {@code .email}, {@code .fee} (hundredths),
 * {@code .val}.
 */
final class Accounts {

    private static final String[] FIELDS = { "password", "first", "last", "sex", "birthday", "email", "fee", "val" };
    private static final String USER_CHARS = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_";

    private final EbusServer server;
    private final File file;
    private final Properties props = new Properties();

    Accounts(EbusServer server, File file) throws IOException {
        this.server = server;
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
    }

    /** Registers the handlers of this part with the server. */
    void install() {
        server.on(0, true, this::accountRequest);
        server.on(1, true, this::login);
        server.on(3, false, (s, req, p) -> req.reply(0, null));
        server.on(0x21, false, this::profile);
        server.on(0x22, false, this::changePassword);
    }

    // ---------------------------------------------------------------- store

    synchronized String get(String user, String field) {
        return props.getProperty(user + "." + field);
    }

    synchronized boolean exists(String user) {
        return user != null && props.getProperty(user + ".password") != null;
    }

    /** Users whose e-mail is the given one (ignoring case), sorted. */
    synchronized List<String> findByEmail(String email) {
        List<String> users = new ArrayList<String>();
        for (String key : props.stringPropertyNames()) {
            if (key.endsWith(".email") && props.getProperty(key).equalsIgnoreCase(email)) {
                users.add(key.substring(0, key.length() - ".email".length()));
            }
        }
        Collections.sort(users);
        return users;
    }

    /** Adds an account; false when the name is taken. values follow {@link #FIELDS}. */
    synchronized boolean add(String user, String... values) throws IOException {
        if (exists(user)) {
            return false;
        }
        for (int i = 0; i < FIELDS.length; i++) {
            props.setProperty(user + "." + FIELDS[i], i < values.length ? values[i] : "0");
        }
        save();
        return true;
    }

    synchronized void set(String user, String field, String value) throws IOException {
        props.setProperty(user + "." + field, value);
        save();
    }

    private void save() throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        File tmp = new File(dir, file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            props.store(out, "Accounts of the stand-in Ebus server (<user>.<field>=value)");
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // ---------------------------------------------------------------- requests

    /** Type 0: i:1 register, i:3 t:0 find account, i:3 t:1 password recovery. */
    private Frame accountRequest(Session s, Frame req, Params p) throws IOException {
        String i = p.text("i");
        if (i.equals("1")) {
            return register(req, p);
        }
        if (i.equals("3") && p.text("t").equals("0")) {
            return find(req, p);
        }
        if (i.equals("3") && p.text("t").equals("1")) {
            return recover(req, p);
        }
        return req.reply(EbusServer.BAD_REQUEST, null);
    }

    private Frame register(Frame req, Params p) throws IOException {
        String user = p.text("u");
        String password = p.text("p");
        if (user.length() == 0 || password.length() == 0 || !consistsOf(user, USER_CHARS)) {
            return req.reply(EbusServer.BAD_REQUEST, null);
        }
        String sex = p.text("x").equals("1") ? "1" : "0";
        if (!add(user, password, p.text("f"), p.text("l"), sex, p.text("b"), p.text("e").trim(), "0", "0")) {
            return req.reply(EbusServer.NAME_TAKEN, null);
        }
        server.log("account " + user + " registered");
        return req.reply(0, null);
    }

    /** By user: the account's e-mail addresses ew and eh. By e-mail: an, a1..aN. */
    private Frame find(Frame req, Params p) {
        String user = p.text("a");
        String email = p.text("e").trim();
        Params r = new Params();
        if (user.length() > 0) {
            if (!exists(user)) {
                return req.reply(EbusServer.UNKNOWN_USER, null);
            }
            String address = get(user, "email");
            if (address == null || address.length() == 0) {
                return req.reply(EbusServer.NOT_FOUND, null);
            }
            // the account has one address; eh (a second one) stays empty, which the client skips
            r.put("ew", address).put("eh", "");
        } else if (email.length() > 0) {
            List<String> users = findByEmail(email);
            if (users.isEmpty()) {
                return req.reply(EbusServer.UNKNOWN_USER, null);
            }
            r.put("an", users.size());
            for (int k = 0; k < users.size(); k++) {
                r.put("a" + (k + 1), users.get(k));
            }
        } else {
            return req.reply(EbusServer.BAD_REQUEST, null);
        }
        return req.reply(0, r.toBytes());
    }

    /** Checks that user and e-mail belong together; the mail itself is only logged. */
    private Frame recover(Frame req, Params p) {
        String user = p.text("a");
        if (!exists(user)) {
            return req.reply(EbusServer.UNKNOWN_USER, null);
        }
        String address = get(user, "email");
        if (address == null || address.length() == 0 || !address.equalsIgnoreCase(p.text("e").trim())) {
            return req.reply(EbusServer.EMAIL_MISMATCH, null);
        }
        server.log("password recovery mail for " + user + " to " + address + " (locale " + p.text("l") + ")");
        return req.reply(0, null);
    }

    /** Type 1: p: must be the checksum of the UTF-8 password. */
    private Frame login(Session s, Frame req, Params p) {
        String user = p.text("u");
        if (!exists(user)) {
            return req.reply(EbusServer.UNKNOWN_USER, null);
        }
        String expected = Frame.checksum(get(user, "password").getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(p.text("p"))) {
            return req.reply(EbusServer.WRONG_PASSWORD, null);
        }
        s.user = user;
        s.loginTime = System.currentTimeMillis();
        s.locale = p.text("l");
        server.log(s + " logged in (" + p.text("t") + ", v" + p.text("v") + ")");
        return req.reply(0, null);
    }

    /** Type 0x21: balance, points, the session's address, login time and seconds online. */
    private Frame profile(Session s, Frame req, Params p) {
        if (!exists(s.user)) {
            return req.reply(EbusServer.UNKNOWN_USER, null);
        }
        Params r = new Params();
        r.put("fee", number(get(s.user, "fee")));
        r.put("val", number(get(s.user, "val")));
        r.put("nip", s.remoteHost);
        r.put("npo", s.remotePort);
        r.put("ldt", s.loginTime);
        r.put("smm", (System.currentTimeMillis() - s.loginTime) / 1000);
        return req.reply(0, r.toBytes());
    }

    /** Type 0x22: pold must be the current password. */
    private Frame changePassword(Session s, Frame req, Params p) throws IOException {
        if (!exists(s.user)) {
            return req.reply(EbusServer.UNKNOWN_USER, null);
        }
        if (!p.text("pold").equals(get(s.user, "password"))) {
            return req.reply(EbusServer.WRONG_PASSWORD, null);
        }
        if (p.text("pnew").length() == 0) {
            return req.reply(EbusServer.BAD_REQUEST, null);
        }
        set(s.user, "password", p.text("pnew"));
        server.log("password of " + s.user + " changed");
        return req.reply(0, null);
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean consistsOf(String text, String chars) {
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }
}
