/*
 * Reads INI-style text as UTF-8 bytes in two ways: get scans the stream for one section and key
 * per call, and load copies every key into a Hashtable. openSource supplies the stream, preferring
 * the rewound source and otherwise opening path through ResourceLoader. get runs seekSection then
 * readValue on that same stream, and both share buffer as scratch space. load relies on readLine,
 * which tracks the line ending through lastChar.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

public final class IniReader {

    /**
     * Used only when source is null or cannot be reset.
     */
    String path = null;
    public InputStream source = null;
    private TextBuffer buffer = new TextBuffer();
    /**
     * -1 until readLine meets its first CR or LF; load sets it back to -1 before each pass.
     */
    private int lastChar = -1;

    /**
     * Rewinds source with reset(); if that throws, or source is null, it falls back to opening
     * path and returns null when that fails too.
     */
    private InputStream openSource() {
        if (null != source) {
            try {
                source.reset();
                return source;
            } catch (Throwable e) {
            }
        }
        InputStream stream = null;
        try {
            stream = ResourceLoader.open(path);
        } catch (Throwable e) {
        }
        return stream;
    }

    /**
     * A '[' counts only at the stream start or right after CR or LF. Bytes up to ']' are decoded
     * and compared exactly, with no trimming. On a match the stream is left just after ']'. For
     * "[a]\nk=v" and section "a": '[' with lastByte -1 starts the name, 'a' is buffered, and ']'
     * decodes "a" and returns true.
     */
    private synchronized boolean seekSection(InputStream stream, String section) {
        int b;
        boolean readingSection = false;
        int lastByte = -1;

        while (true) {
            try {
                b = stream.read();
            } catch (Throwable e) {
                b = -1;
            }
            if (b < 0) return false;

            if (readingSection) {
                switch (b) {
                    case ']':
                        readingSection = false;
                        // The buffer is not cleared here; the next line-start '[' resets it.
                        String name = buffer.decodeString("utf-8");
                        if (name.equals(section)) return true;
                        break;
                    case '\r':
                    case '\n':
                        break;
                    default:
                        try {
                            buffer.write(b);
                        } catch (Throwable e) {
                            return false;
                        }
                }
            } else {
                if ('[' == b && (-1 == lastByte || '\r' == lastByte || '\n' == lastByte)) {
                    readingSection = true;
                    buffer.reset();
                }
            }
            lastByte = b;
        }
    }

    /**
     * Reads key=value lines in the current section and stops with null at the next line starting
     * with '['. Keys are compared after trimming. A value ends at its line end or at the end of
     * the stream.
     */
    private synchronized String readValue(InputStream stream, String key) {
        int b;
        // Starting at -1 means the first byte is not treated as a line start, which fits because
        // it still belongs to the section header's line.
        int lastByte = -1;
        boolean inValue = false;
        boolean skipLine = false;

        while (true) {
            try {
                b = stream.read();
            } catch (Throwable e) {
                b = -1;
            }
            // A value cut off by the end of the stream is still returned; a key never matched
            // gives null.
            if (b < 0) return inValue ? buffer.decodeString("utf-8") : null;

            switch (b) {
                case '#':
                case ';':
                    // '#', ';' and '[' are special only at the start of a line; elsewhere they
                    // stay in keys and values, as load keeps them.
                    if ('\r' == lastByte || '\n' == lastByte) {
                        inValue = false;
                        skipLine = true;
                    } else if (!skipLine) {
                        buffer.write(b);
                    }
                    break;
                case '[':
                    if ('\r' == lastByte || '\n' == lastByte) return null;
                    if (!skipLine) buffer.write(b);
                    break;
                case '=':
                    // After the first '=', later ones belong to the value, so "k=a=b" yields
                    // "a=b".
                    if (inValue) {
                        try {
                            buffer.write(b);
                        } catch (Throwable e) {
                            return null;
                        }
                    } else {
                        // The buffer holds the key text up to its first '='. On a mismatch the
                        // rest of the line is skipped. For key "k" and the lines "x = 1" and "k=
                        // v", "x " trims to "x" and is skipped, then "k" matches.
                        String name = buffer.decodeString("utf-8");
                        if (name.trim().equals(key)) {
                            inValue = true;
                            skipLine = false;
                            buffer.reset();
                        } else {
                            skipLine = true;
                        }
                    }
                    break;
                case '\r':
                case '\n':
                    if (inValue) {
                        // Returned untrimmed; get trims it, so " v" becomes "v".
                        return buffer.decodeString("utf-8");
                    }
                    // Every line end starts a fresh key and clears any skip.
                    skipLine = false;
                    buffer.reset();
                    break;
                default:
                    if (!skipLine) {
                        try {
                            buffer.write(b);
                        } catch (Throwable e) {
                            return null;
                        }
                    }
                    break;
            }
            lastByte = b;
        }
    }

    /**
     * Opens and rewinds the stream for every call and closes it in the finally block.
     */
    public final String get(String section, String key, String defaultValue) {
        InputStream stream = openSource();
        if (null == stream) return defaultValue;

        try {
            if (!seekSection(stream, section)) return defaultValue;
            String v = readValue(stream, key);
            // The default is used only when the key is missing, and it is not trimmed.
            if (null == v) v = defaultValue;
            else v = v.trim();
            // Passes the value through TextUtil.replaceAll with the two-character text backslash-n
            // and a newline, the same step load applies.
            return TextUtil.replaceAll(v, "\\n", "\n");
        } catch (Throwable e) {
        } finally {
            try {
                stream.close();
            } catch (Throwable e) {
            }
        }
        // Reached only after an exception in the try block; this returns null, not defaultValue.
        return null;
    }

    /**
     * A missing key or text that Integer.parseInt rejects gives defaultValue. For example "12"
     * gives 12 and "x" gives the default.
     */
    public final int getInt(String section, String key, int defaultValue) {
        int v;
        String text = get(section, key, null);
        if (null == text) return defaultValue;
        try {
            v = Integer.parseInt(text);
        } catch (Throwable e) {
            v = defaultValue;
        }
        return v;
    }

    public final boolean getBoolean(String section, String key, boolean defaultValue) {
        boolean v;
        // 2 serves as a marker for "not 0 or 1", so a missing key, "yes" or "5" all give
        // defaultValue, and only exact "0" and "1" map to false and true.
        int n = getInt(section, key, 2);
        if (0 == n) {
            v = false;
        } else if (1 == n) {
            v = true;
        } else {
            v = defaultValue;
        }
        return v;
    }

    /**
     * The first line-end byte read fixes which of CR or LF ends lines, through lastChar; the other
     * byte is skipped. Text after the last line end is the last line; null once nothing is left.
     */
    private synchronized String readLine(InputStream stream) {
        buffer.reset();
        int b;
        boolean ended = false;

        while (true) {
            try {
                b = stream.read();
            } catch (Throwable e) {
                b = -1;
            }
            if (-1 == b) {
                ended = true;
                break;
            }
            if ('\r' == b || '\n' == b) {
                // With CRLF files, the first '\r' ends the line and sets lastChar, and the next
                // call skips the leading '\n' as the other byte.
                if (-1 == lastChar || b == lastChar) break;
            } else {
                try {
                    buffer.write(b);
                } catch (Throwable e) {
                    return null;
                }
            }
        }
        // At the end of the stream b is -1, so lastChar returns to -1.
        lastChar = b;

        return ended && buffer.size() <= 0 ? null : buffer.decodeString("utf-8");
    }

    /**
     * Text before any header goes into section "", which gives keys like ".k". Returns false only
     * when no stream can be opened.
     */
    public final boolean load(Hashtable table) {
        String line;
        StringBuffer lineBuffer = new StringBuffer();
        String section = "";
        String key;
        String value;
        int ix;
        int n;

        lastChar = -1;

        InputStream stream;
        if (null == (stream = openSource())) return false;

        while (null != (line = readLine(stream))) {
            line = line.trim();
            // Trimmed lines of two characters or fewer are dropped, so "a=" and "[]" are ignored
            // while "a=b" is kept. Comments count only at the trimmed line start.
            if ((n = line.length()) <= 2 || ';' == line.charAt(0) || '#' == line.charAt(0)) {
                continue;
            }
            // A header must both start with '[' and end with ']'; the name inside is not trimmed.
            if ('[' == line.charAt(0) && ']' == line.charAt(n - 1)) {
                section = line.substring(1, n - 1);
                continue;
            }
            // Lines with no '=' or with '=' first have no key and are skipped.
            if ((ix = line.indexOf('=')) <= 0) {
                continue;
            }

            lineBuffer.setLength(0);
            lineBuffer.append(section);
            lineBuffer.append('.');
            lineBuffer.append(line.substring(0, ix).trim());
            key = lineBuffer.toString();
            value = line.substring(ix + 1).trim();
            value = TextUtil.replaceAll(value, "\\n", "\n");
            // A later duplicate key replaces the earlier value.
            table.put(key, value);
        }

        return true;
    }
}
