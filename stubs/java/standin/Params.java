package standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The body fields of an Ebus frame for the stand-in Ebus server: UTF-8 "key:value" fields,
 * each ended by a NUL (the last one may lack it); a second NUL ends the fields (raw data may
 * follow, as in a transfer's chunk). The key is the text before the first ':'.
 */
final class Params {

    private final Map<String, String> map = new LinkedHashMap<String, String>();

    Params() {
    }

    /** Parses a request body. */
    static Params parse(byte[] body) {
        Params p = new Params();
        String text = new String(body, StandardCharsets.UTF_8);
        for (String field : text.split("\0")) {
            if (field.length() == 0) {
                break;
            }
            int c = field.indexOf(':');
            if (c > 0) {
                p.map.put(field.substring(0, c), field.substring(c + 1));
            }
        }
        return p;
    }

    String get(String key) {
        return map.get(key);
    }

    /** The value, or "" when the field is missing. */
    String text(String key) {
        String v = map.get(key);
        return v == null ? "" : v;
    }

    long number(String key, long def) {
        try {
            return Long.parseLong(text(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Adds a field; NULs in the value are dropped, since they would end the field. */
    Params put(String key, Object value) {
        map.put(key, String.valueOf(value).replace("\0", ""));
        return this;
    }

    byte[] toBytes() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            b.append(e.getKey()).append(':').append(e.getValue()).append('\0');
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The fields, a second NUL, then the first length bytes of data (a chunk's or a packet's raw data). */
    byte[] toBytes(byte[] data, int length) {
        byte[] head = toBytes();
        byte[] body = new byte[head.length + 1 + length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(data, 0, body, head.length + 1, length);
        return body;
    }

    int size() {
        return map.size();
    }

    /** For the log: the fields with the password fields masked. */
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            String k = e.getKey();
            boolean secret = k.equals("p") || k.equals("pold") || k.equals("pnew");
            b.append(b.length() > 0 ? " " : "").append(k).append(':').append(secret ? "***" : e.getValue());
        }
        return b.toString();
    }
}
