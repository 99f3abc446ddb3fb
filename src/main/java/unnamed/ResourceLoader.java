package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStoreException;

public final class ResourceLoader {

    /**
     * Ends each entry in the index text that saveResource writes and removeEntry searches.
     */
    public static String NEWLINE = "\r\n";
    private static String DATA_KEY = "data";
    private static String SCHEME_SEPARATOR = "://";
    private static String RMS_SCHEME = "RMS";
    private static String RMS_PREFIX = RMS_SCHEME + SCHEME_SEPARATOR;
    private static String FILE_SCHEME = "FILE";
    public static String FILE_PREFIX = FILE_SCHEME + SCHEME_SEPARATOR;

    private static InputStream openRmsStream(String path) {
        String c;
        String name;
        int ix;
        int n;
        RmsStore rms;
        try {
            c = path.substring(0, RMS_PREFIX.length());
            if (!c.equalsIgnoreCase(RMS_PREFIX)) return null;
            name = path.substring(RMS_PREFIX.length());

            n = 1;
            if ((ix = name.indexOf(',')) > 0) {
                // A count that is not a number throws NumberFormatException, which the catch
                // passes on unchanged.
                n = Integer.parseInt(name.substring(ix + 1));
                name = name.substring(0, ix);
            }

            if (n < 2) {
                rms = RmsStore.open(name);
                try {
                    byte[] bytes = rms.readValue(DATA_KEY);
                    return null == bytes ? null : new ByteArrayInputStream(bytes);
                } finally {
                    rms.close();
                }
            } else {
                boolean loaded = true;
                TextBuffer buffer = new TextBuffer();
                String prefix = name + "-";

                for (int i = 1; i <= n; ++i) {
                    rms = RmsStore.open(prefix + i);
                    try {
                        OutputStream out = buffer;
                        // readRecord returns the whole record, key prefix included.
                        byte[] b = rms.readRecord(DATA_KEY);
                        loaded = null != out && null != b;
                        if (loaded) {
                            // Skips the key bytes and the zero separator: "data" is 4 bytes, so
                            // the value starts at 5.
                            int start = DATA_KEY.getBytes().length + 1;
                            out.write(b, start, b.length - start);
                        }
                        // One missing piece makes the whole read return null.
                        if (!loaded) return null;
                    } finally {
                        rms.close();
                    }
                }
                // getBytes(false) gives the internal array, which can be longer than the data, so
                // size() bounds it.
                return new ByteArrayInputStream(buffer.getBytes(false), 0, buffer.size());
            }
        } catch (Throwable e) {
            // 异常原样抛给调用方
            throw rethrow(e);
        }
    }

    public static InputStream open(String path) throws IOException {
        if (null == path || path.length() <= 0) return null;

        // 以 / 开头的是资源路径
        if (path.startsWith("/")) {
            return TextUtil.openResource(path);
        }

        int ix;
        // The scheme must have at least one character before "://", otherwise null.
        if ((ix = path.indexOf(SCHEME_SEPARATOR)) <= 0) return null;
        String c = path.substring(0, ix);

        if (c.equalsIgnoreCase(RMS_SCHEME)) {
            return openRmsStream(path);
        } else if (c.equalsIgnoreCase(FILE_SCHEME)) {
            // Cuts a fixed prefix length; the scheme test ignores case, and the cut still works
            // because the length is the same.
            String filePath = path.substring(FILE_PREFIX.length());
            return Connector.openInputStream(filePath);
        }
        return null;
    }

    /**
     * Returns null when open finds nothing. System.gc runs after every call, whether it succeeds
     * or throws.
     */
    public static byte[] readBytes(String path) throws IOException {
        try {
            InputStream stream = open(path);
            return null == stream ? null
                    : TextUtil.readAll(stream, true).toByteArray();
        } finally {
            System.gc();
        }
    }

    public static InputStream openFiltered(byte[] archiveBytes, String entryName) throws IOException {
        byte[] b = decodeBytes(archiveBytes, entryName);
        return null == b ? null : new ByteArrayInputStream(b);
    }

    /**
     * Returns null for null input, an empty entry name, or when CfsArchive.openEntry gives no
     * stream.
     */
    public static byte[] decodeBytes(byte[] archiveBytes, String entryName) throws IOException {
        if (null == archiveBytes || null == entryName || entryName.length() <= 0) return null;
        CfsArchive unpacker = new CfsArchive();
        InputStream stream = unpacker.openEntry(new ByteArrayInputStream(archiveBytes), entryName);
        return null == stream ? null : TextUtil.readAll(stream, true).toByteArray();
    }

    /**
     * First tries the whole array in store key and returns 1. Otherwise it retries store key-1
     * with 2, 3 or more pieces of ceil(length/pieces) bytes, then writes the remaining pieces to
     * key-2 and onward and returns the number of stores. For 10000 bytes, two pieces of 5000 fit;
     * three pieces would be 3334 bytes, below 4096, so the result would be -1.
     */
    private static int saveChunked(String key, byte[] bytes) throws RecordStoreException {
        RmsStore rms = null;
        try {
            rms = RmsStore.open(key);
            rms.writeValue(DATA_KEY, bytes);
            rms.close();
            rms = null;
            return 1;
        } catch (Throwable e) {
            // rms is null when the store could not be opened, so there is nothing to delete.
            if (null != rms) rms.deleteStore();
        }

        int numPieces = 1;
        rms = RmsStore.open(key + "-" + 1);
        while (true) {
            int pieceLen = bytes.length / (numPieces + 1);
            // Rounding up ensures that pieceLen times the piece count covers every byte.
            if (0 != bytes.length % (numPieces + 1)) {
                ++pieceLen;
            }
            // 每块不少于 4096 字节
            if (pieceLen < 4096) {
                if (null != rms) rms.deleteStore();
                return -1;
            }
            ++numPieces;
            try {
                rms.writeValue(DATA_KEY, bytes, 0, pieceLen);
            } catch (Throwable e2) {
                // A failed first piece retries the same store key-1 with one more, smaller piece.
                continue;
            }

            rms.close();
            int chunk = 2;
            int pos = pieceLen;
            int ix;
            while ((ix = bytes.length - pos) > 0) {
                // The last piece takes whatever bytes remain.
                if (ix < pieceLen) pieceLen = ix;
                try {
                    rms = RmsStore.open(key + "-" + chunk);
                    try {
                        rms.writeValue(DATA_KEY, bytes, pos, pieceLen);
                    } finally {
                        rms.close();
                    }
                    pos += pieceLen;
                    ++chunk;
                } catch (Throwable e2) {
                    // Deletes key-1 through key-chunk, including the store whose write just
                    // failed.
                    deleteChunks(key, chunk);
                    return -1;
                }
            }
            // chunk is one past the last store written.
            return chunk - 1;
        }
    }

    public static String saveResource(String indexKey, String indexValue,
            String recordKey, byte[] bytes) throws RecordStoreException {
        String path = RMS_PREFIX + recordKey;
        try {
            // Drops any earlier entry and stores for the same path; errors, such as no earlier
            // entry, are ignored.
            removeEntry(indexKey, indexValue, path);
        } catch (Throwable e) {
        }
        RmsStore rms = RmsStore.open(indexKey);
        try {
            byte[] pb = rms.readValue(indexValue);
            // With no index yet, the new entry starts an empty list.
            String oldText = null == pb ? "" : new String(pb);
            int n = saveChunked(recordKey, bytes);
            // -1 from saveChunked means no layout with pieces of at least 4096 bytes could be
            // stored.
            if (n <= 0) return null;
            if (n > 1) {
                path += "," + n;
            }

            try {
                rms.writeValue(indexValue, (oldText + path + NEWLINE).getBytes());
                return path;
            } catch (Throwable e2) {
                deleteChunks(recordKey, n);
            }
        } finally {
            rms.close();
        }
        return null;
    }

    private static boolean deleteChunks(String name, int num) throws RecordStoreException {
        if (null == name || name.length() <= 0 || num <= 0) return false;
        RmsStore rms = null;
        if (1 == num) {
            rms = RmsStore.open(name);
            if (null != rms) rms.deleteStore();
        } else {
            for (int i = 1; i <= num; ++i) {
                rms = RmsStore.open(name + "-" + i);
                if (null != rms) rms.deleteStore();
            }
        }
        return true;
    }

    public static boolean removeEntry(String indexKey, String indexValue, String entry) throws RecordStoreException {
        RmsStore rms = RmsStore.open(indexKey);
        try {
            byte[] data = rms.readValue(indexValue);
            String text = new String(data);
            // Matches the first line that is entry, alone or with its ",n" suffix, so another path
            // that only starts with entry stays. Everything from there to the line end is removed.
            int ixField = (NEWLINE + text).indexOf(NEWLINE + entry + NEWLINE);
            if (ixField < 0) ixField = (NEWLINE + text).indexOf(NEWLINE + entry + ",");
            if (ixField < 0) return false;
            // Searching the prefixed text shifts positions by NEWLINE's length, which the search
            // pattern also starts with, so ixField is the entry's start in text. The entry must
            // end with NEWLINE, as saveResource always writes it.
            int ixLine = text.indexOf(NEWLINE, ixField);
            if (ixLine < 0) return false;

            String fieldText = text.substring(ixField, ixLine);
            String newText = text.substring(0, ixField)
                    + text.substring(ixLine + NEWLINE.length());

            int num = 1;
            int ixNum;
            if ((ixNum = fieldText.indexOf(',')) > 0) {
                num = Integer.parseInt(fieldText.substring(ixNum + 1));
                fieldText = fieldText.substring(0, ixNum);
            }
            String name = fieldText.substring(RMS_PREFIX.length());
            // The index is rewritten only after the stores are deleted; if deletion reports false,
            // the index is left as it was.
            if (!deleteChunks(name, num)) return false;

            rms.writeValue(indexValue, newText.getBytes());
        } finally {
            rms.close();
        }
        return true;
    }

    /**
     * The unchecked cast to T is erased at run time, so the original throwable, checked or not,
     * leaves unchanged. The return type lets callers write "throw rethrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
