/*
 * Wraps one RMS record store of strings stored as UTF-8 bytes. open must run before any other
 * call, and beginWrite and endWrite are the same as open and close. read and recordCount return ""
 * or 0 on failure, so callers see an empty store rather than an exception. clear rebuilds the
 * store so that add hands out ids again from 1, and writeField overwrites ids that add has already
 * created.
 */
package app;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The settings store: 45 string records with 1-based ids, kept in RMS as UTF-8.
 */
public final class ChatProtocol {

    private static final String STORE_NAME = "MAX99_1";

    private RecordStore store;

    public void open() {
        try {
            // Passing true creates the store when it does not exist yet, so the first run starts
            // with an empty store.
            store = RecordStore.openRecordStore(STORE_NAME, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int recordCount() {
        try {
            return store.getNumRecords();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public String read(int id) {
        try {
            byte[] data = store.getRecord(id);
            // an empty record comes back as null
            if (data == null) {
                return "";
            }
            return new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Deletes every record. The store is deleted and made again, so the next add gets id 1.
     */
    public void clear() {
        try {
            // The store must be closed before deleteRecordStore; a store that is already gone is
            // ignored and open recreates it.
            store.closeRecordStore();
            RecordStore.deleteRecordStore(STORE_NAME);
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        open();
    }

    public void add(String value) {
        try {
            byte[] data = toBytes(value);
            // addRecord gives the next id, so after clear three adds produce ids 1, 2 and 3.
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void beginWrite() {
        open();
    }

    public void writeField(String value, int id) {
        try {
            byte[] data = toBytes(value);
            // setRecord only replaces an existing id; an id never added throws, and the error is
            // only printed.
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endWrite() {
        close();
    }

    private static byte[] toBytes(String value) {
        try {
            return value.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding when UTF-8 is unsupported.
            return value.getBytes();
        }
    }
}
