package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The market of the stand-in Ebus server: categories (48), packages of a category (49) and
 * package details (50), from the catalogue {@code market/catalogue.ini} of the data folder.
 * <pre>
 * ; comment
 * [category 1]          one section per category, in list order; the id is a number &gt; 0
 * name=Applications
 * name.zh-CN=...        a name for a locale (or a language: name.zh)
 *
 * [package 101]         one section per package, in list order; the id is a number &gt; 0
 * category=1
 * name=...              (and name.&lt;locale&gt;)
 * version=1.0
 * author=...
 * code=...              the package's own id, compared with the installed packages
 * downloads=0           shown in the download count column
 * size=12 KB            used only when neither files/eba/&lt;id&gt;.eba nor packages/&lt;code&gt;/ is there
 * </pre>
 * The size shown is that of {@code files/eba/<id>.eba}; without that file, the package is the
 * folder {@code packages/<code>/} of the data folder, packed into a CFS archive (see {@link #pack})
 * when it is downloaded or its size is shown. The screenshot flag is set when
 * {@code files/eba/<id>-snap.gif} exists.
 */
final class Market {

    /** Entries per reply (small, so that the stand-in's few categories come in pages); the client asks for the next page with o:&lt;last id&gt;. */
    static final int PAGE = 2;

    private final EbusServer server;
    private final File files;
    private final File folders;
    private final List<Entry> categories = new ArrayList<Entry>();
    private final List<Entry> packages = new ArrayList<Entry>();

    /** A section of the catalogue. */
    private static final class Entry {
        final long id;
        final Map<String, String> values = new HashMap<String, String>();

        Entry(long id) {
            this.id = id;
        }

        String get(String key) {
            String v = values.get(key);
            return v == null ? "" : v;
        }

        /** name.&lt;locale&gt;, else name.&lt;language&gt;, else name. */
        String name(String locale) {
            if (locale != null && locale.length() > 0) {
                String v = values.get("name." + locale);
                int dash = locale.indexOf('-');
                if (v == null && dash > 0) {
                    v = values.get("name." + locale.substring(0, dash));
                }
                if (v != null) {
                    return v;
                }
            }
            return get("name");
        }
    }

    /** A download path of a package's archive. */
    private static final Pattern EBA = Pattern.compile("eba/([0-9]{1,18})\\.eba");

    Market(EbusServer server, File catalogue, File files, File folders) throws IOException {
        this.server = server;
        this.files = files;
        this.folders = folders;
        if (!catalogue.exists()) {
            server.log("no market catalogue at " + catalogue);
            return;
        }
        Entry current = null;
        int n = 0;
        for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
            n++;
            line = line.trim();
            if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String[] head = line.substring(1, line.length() - 1).trim().split("\\s+");
                long id = head.length == 2 ? Long.parseLong(head[1]) : 0;
                if (id <= 0 || !(head[0].equals("category") || head[0].equals("package"))) {
                    throw new IOException(catalogue + ":" + n + ": expected [category <id>] or [package <id>]");
                }
                current = new Entry(id);
                (head[0].equals("category") ? categories : packages).add(current);
                continue;
            }
            int eq = line.indexOf('=');
            if (current == null || eq <= 0) {
                throw new IOException(catalogue + ":" + n + ": expected key=value inside a section");
            }
            current.values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    /** Registers the handlers of this part with the server. */
    void install() {
        server.on(48, false, this::categories);
        server.on(49, false, this::packages);
        server.on(50, false, this::details);
    }

    /** Type 48: l: locale, o: last category id received. */
    private Frame categories(Session s, Frame req, Params p) {
        if (p.text("l").length() > 0) {
            s.locale = p.text("l");
        }
        List<Entry> page = new ArrayList<Entry>();
        boolean more = page(categories, p.number("o", 0), page);
        Params r = new Params();
        r.put("n", page.size());
        for (int k = 1; k <= page.size(); k++) {
            r.put("i" + k, page.get(k - 1).id);
            r.put("n" + k, page.get(k - 1).name(s.locale));
        }
        r.put("m", more ? 1 : 0);
        return req.reply(0, r.toBytes());
    }

    /** Type 49: i: category id, o: last package id received. */
    private Frame packages(Session s, Frame req, Params p) throws IOException {
        String category = Long.toString(p.number("i", 0));
        if (find(categories, p.number("i", 0)) == null) {
            return req.reply(EbusServer.NOT_FOUND, null);
        }
        List<Entry> inCategory = new ArrayList<Entry>();
        for (Entry e : packages) {
            if (e.get("category").equals(category)) {
                inCategory.add(e);
            }
        }
        List<Entry> page = new ArrayList<Entry>();
        boolean more = page(inCategory, p.number("o", 0), page);
        Params r = new Params();
        r.put("n", page.size());
        for (int k = 1; k <= page.size(); k++) {
            describe(page.get(k - 1), s.locale, Long.toString(k), r);
        }
        r.put("m", more ? 1 : 0);
        return req.reply(0, r.toBytes());
    }

    /** Type 50: i: package id. */
    private Frame details(Session s, Frame req, Params p) throws IOException {
        Entry e = find(packages, p.number("i", 0));
        if (e == null) {
            return req.reply(EbusServer.NOT_FOUND, null);
        }
        Params r = new Params();
        describe(e, s.locale, "", r);
        return req.reply(0, r.toBytes());
    }

    /** The fields of one package, each name followed by the suffix (the row number in 49). */
    private void describe(Entry e, String locale, String suffix, Params r) throws IOException {
        if (suffix.length() > 0) {
            r.put("i" + suffix, e.id);
        }
        File eba = new File(files, "eba/" + e.id + ".eba");
        byte[] packed = eba.isFile() ? null : pack(e);
        r.put("n" + suffix, e.name(locale));
        r.put("p" + suffix, new File(files, "eba/" + e.id + "-snap.gif").isFile() ? 1 : 0);
        r.put("s" + suffix, eba.isFile() ? size(eba.length()) : packed != null ? size(packed.length) : e.get("size"));
        r.put("v" + suffix, e.get("version"));
        r.put("a" + suffix, e.get("author"));
        r.put("d" + suffix, e.get("downloads").length() > 0 ? e.get("downloads") : "0");
        r.put("eban" + suffix, e.get("code"));
    }

    /** The download maker of the packed packages: eba/&lt;id&gt;.eba of a catalogue package; null for other paths. */
    byte[] packed(String path) throws IOException {
        Matcher m = EBA.matcher(path);
        Entry e = m.matches() ? find(packages, Long.parseLong(m.group(1))) : null;
        return e == null ? null : pack(e);
    }

    /**
     * The files of the package's folder packages/&lt;code&gt;/ as a CFS archive, entries stored, in
     * name order: the line "CFSd", a line "0,&lt;length&gt;,/&lt;name&gt;" per file, an empty line,
     * then the files' bytes; null when there is no such folder.
     */
    private byte[] pack(Entry e) throws IOException {
        File dir = new File(folders, e.get("code"));
        if (e.get("code").length() == 0 || !dir.isDirectory()) {
            return null;
        }
        File[] list = dir.listFiles();
        Arrays.sort(list);
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        head.write("CFSd\n".getBytes(StandardCharsets.US_ASCII));
        for (File f : list) {
            byte[] b = Files.readAllBytes(f.toPath());
            head.write(("0," + b.length + ",/" + f.getName() + "\n").getBytes(StandardCharsets.UTF_8));
            data.write(b);
        }
        head.write('\n');
        data.writeTo(head);
        return head.toByteArray();
    }

    /** Fills page with the entries after the one with id after (all when after is 0); true when more follow. */
    private static boolean page(List<Entry> list, long after, List<Entry> page) {
        int start = 0;
        if (after > 0) {
            start = list.size();
            for (int k = 0; k < list.size(); k++) {
                if (list.get(k).id == after) {
                    start = k + 1;
                    break;
                }
            }
        }
        int end = Math.min(list.size(), start + PAGE);
        page.addAll(list.subList(start, end));
        return end < list.size();
    }

    private static Entry find(List<Entry> list, long id) {
        for (Entry e : list) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    private static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(java.util.Locale.ROOT, "%.1f KB", bytes / 1024.0);
        }
        return String.format(java.util.Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
