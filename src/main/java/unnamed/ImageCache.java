package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Images kept in an RMS store, one record per image: the name (writeUTF) followed by the
 * encoded image bytes.
 */
public final class ImageCache {

    /**
     * The image stored under name, or null when there is none.
     */
    public static synchronized Image get(String store, String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            int id = find(rs, name);
            if (id != -1) {
                byte[] rec = rs.getRecord(id);
                int offset = nameLength(rec);
                return Image.createImage(rec, offset, rec.length - offset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
        return null;
    }

    /**
     * Deletes the whole store.
     */
    public static synchronized void clear(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the encoded image under name, replacing an image of the same name.
     */
    public static synchronized void put(String store, String name, byte[] png) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.write(png);
            out.close();
            byte[] rec = bytes.toByteArray();
            rs = RecordStore.openRecordStore(store, true);
            int id = find(rs, name);
            if (id != -1) {
                rs.setRecord(id, rec, 0, rec.length);
            } else {
                rs.addRecord(rec, 0, rec.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    private static int find(RecordStore rs, String name) throws Exception {
        RecordEnumeration records = rs.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                if (in.readUTF().equals(name)) {
                    return id;
                }
            }
        } finally {
            records.destroy();
        }
        return -1;
    }

    // the number of bytes writeUTF took for the name: a 2-byte length, then the bytes
    private static int nameLength(byte[] rec) {
        return 2 + (((rec[0] & 0xff) << 8) | (rec[1] & 0xff));
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
