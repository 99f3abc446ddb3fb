/*
 * Answers section and key lookups from a flat table that setSource fills once, with keys of the
 * form "section.key". On a miss it asks the shared IniReader to scan the file at basePath instead.
 * getString locks keyBuffer to build the table key, then locks reader for the fallback.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

public final class ConfigReader {

    private static IniReader reader = new IniReader();
    private static String basePath = null;
    /**
     * Keys are "section.key" as IniReader.load builds them; values come trimmed and already passed
     * through TextUtil.replaceAll.
     */
    private static Hashtable cache = new Hashtable();
    /**
     * One buffer is reused by every lookup, so building the key and reading the table happen
     * together under its lock.
     */
    private static StringBuffer keyBuffer = new StringBuffer();

    public static void setBasePath(String value) {
        basePath = value;
    }

    /**
     * Null is ignored. The stream stays as reader.source, and later reads call reset() on it, so
     * it must support mark/reset.
     */
    public static void setSource(InputStream stream) {
        if (null == stream) return;
        reader.source = stream;
        // Entries are added to the existing table, so a second source overwrites duplicate keys
        // and keeps the others.
        reader.load(cache);
    }

    public static String getString(String section, String key) {
        String value;
        if (null == cache) {
            value = reader.get(section, key, null);
        } else {
            synchronized (keyBuffer) {
                keyBuffer.setLength(0);
                keyBuffer.append(section);
                keyBuffer.append('.');
                keyBuffer.append(key);
                value = (String) cache.get(keyBuffer.toString());
            }
        }
        // Points the reader at basePath for one lookup. Clearing source forces openSource to use
        // the path, and both fields are restored afterwards, all under the shared reader's lock.
        if (null == value && null != basePath) {
            synchronized (reader) {
                String oldPath = reader.path;
                InputStream oldSource = reader.source;
                try {
                    reader.path = basePath;
                    reader.source = null;
                    value = reader.get(section, key, null);
                } finally {
                    reader.path = oldPath;
                    reader.source = oldSource;
                }
            }
        }

        return value;
    }
}
