/*
 * Uses a MIDP RecordStore as a string-keyed map. Each record is the key's bytes, a zero byte, then
 * the value bytes. findRecordId scans every record for that prefix; writes replace the matching
 * record or add a new one, and reads strip the prefix off. open creates the store if it does not
 * exist and returns null when that fails.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RmsStore {

    private RecordStore store = null;

    private RmsStore(String storeName) throws RecordStoreException {
        store = RecordStore.openRecordStore(storeName, true);
    }

    public static RmsStore open(String storeName) {
        try {
            return new RmsStore(storeName);
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * For key "data", a 9-byte record "data", 0, then four value bytes gives a 4-byte value.
     */
    public final byte[] readValue(String key) throws RecordStoreException {
        byte[] record = readRecord(key);
        if (null == record) return null;
        byte[] keyStr = key.getBytes();
        int r = record.length - keyStr.length - 1;
        byte[] v = new byte[r];
        System.arraycopy(record, keyStr.length + 1, v, 0, v.length);
        return v;
    }

    public final void writeValue(String key, byte[] value) throws RecordStoreException {
        writeValue(key, value, 0, value.length);
    }

    /**
     * Copies value[start, start+len) after the key header.
     */
    public final void writeValue(String key, byte[] value, int start, int len) throws RecordStoreException {
        int r = findRecordId(key);
        byte[] record;
        byte[] strBytes = key.getBytes();
        int p = strBytes.length;
        record = new byte[p + 1 + len];
        System.arraycopy(strBytes, 0, record, 0, p);
        record[p] = 0;
        System.arraycopy(value, start, record, p + 1, len);

        if (-1 == r) {
            store.addRecord(record, 0, record.length);
        } else {
            store.setRecord(r, record, 0, record.length);
        }
    }

    /**
     * Throws a plain Throwable when no record has this key.
     */
    public final void deleteValue(String key) throws Throwable {
        int r = findRecordId(key);
        if (-1 == r) throw new Throwable("Record not exists: " + key);
        store.deleteRecord(r);
    }

    /**
     * Reads the name first and closes the store, because deleteRecordStore fails while the store
     * is still open.
     */
    public final void deleteStore() throws RecordStoreException {
        String name = store.getName();
        close();
        RecordStore.deleteRecordStore(name);
    }

    /**
     * store becomes null only after a close succeeds, so repeated calls do nothing.
     */
    public final void close() {
        if (null == store) return;
        try {
            store.closeRecordStore();
            store = null;
        } catch (Throwable e) {
            Log.log(e);
        }
    }

    /**
     * Returns the whole record with its key prefix; null when the key is absent or getRecord
     * throws.
     */
    final byte[] readRecord(String key) throws RecordStoreException {
        int r = findRecordId(key);
        if (-1 == r) return null;
        try {
            return store.getRecord(r);
        } catch (Throwable e) {
            Log.log(e);
        }
        return null;
    }

    private int findRecordId(String key) throws RecordStoreException {
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        int n = e.numRecords();
        byte[] keyBytes = key.getBytes();
        
        for (int i = 0; i < n; ++i) {
            int id = e.nextRecordId();
            byte[] bytes = store.getRecord(id);
            boolean f;
            // A match needs at least the key plus the separator, so "data" followed by a zero byte
            // and an empty value still counts.
            if (null == bytes || bytes.length <= keyBytes.length) continue;
            f = true;
            for (int j = 0; j < keyBytes.length; ++j) {
                if (keyBytes[j] != bytes[j]) {
                    f = false;
                    break;
                }
            }
            
            // The zero byte after the key keeps "dat" from matching a record keyed "data".
            if (f) f = 0 == bytes[keyBytes.length];
            if (f) return id;
        }
        return -1;
    }
}
