package javax.microedition.rms;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Base64Coder;

/**
 * A MIDP record store kept in the libGDX Preferences "rms." + name: the key "next" holds the
 * next record id, and each record is Base64 text under its id. Ids start at 1.
 */
public class RecordStore {

    private static final String NEXT = "next";

    private final String name;
    private final Preferences prefs;
    private boolean open = true;

    private RecordStore(String name, Preferences prefs) {
        this.name = name;
        this.prefs = prefs;
    }

    private static Preferences prefs(String name) {
        return Gdx.app.getPreferences("rms." + name);
    }

    /** Opens the store; one never created is created only when asked to. */
    public static RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
        synchronized (RecordStore.class) {
            Preferences prefs = prefs(name);
            // A store exists once it has its next id.
            if (!prefs.contains(NEXT)) {
                if (!createIfNecessary) {
                    throw new RecordStoreNotFoundException(name);
                }
                prefs.putInteger(NEXT, 1);
                prefs.flush();
            }
            return new RecordStore(name, prefs);
        }
    }

    /** Removes the store and all its records. */
    public static void deleteRecordStore(String name) throws RecordStoreException {
        synchronized (RecordStore.class) {
            Preferences prefs = prefs(name);
            if (!prefs.contains(NEXT)) {
                throw new RecordStoreNotFoundException(name);
            }
            prefs.clear();
            prefs.flush();
        }
    }

    /** Stores n bytes from offset as a new record and returns its id. */
    public int addRecord(byte[] data, int offset, int n) throws RecordStoreException {
        synchronized (RecordStore.class) {
            check();
            int id = prefs.getInteger(NEXT, 1);
            prefs.putString(String.valueOf(id), encode(data, offset, n));
            prefs.putInteger(NEXT, id + 1);
            prefs.flush();
            return id;
        }
    }

    /** A copy of the record's bytes. */
    public byte[] getRecord(int id) throws RecordStoreException {
        synchronized (RecordStore.class) {
            check();
            return Base64Coder.decode(prefs.getString(key(id)));
        }
    }

    /** Replaces the record's bytes with n bytes from offset. */
    public void setRecord(int id, byte[] data, int offset, int n) throws RecordStoreException {
        synchronized (RecordStore.class) {
            check();
            prefs.putString(key(id), encode(data, offset, n));
            prefs.flush();
        }
    }

    public int getNumRecords() throws RecordStoreException {
        synchronized (RecordStore.class) {
            check();
            // Every key but the next id is a record.
            return prefs.get().size() - 1;
        }
    }

    /** Closes this handle; the records stay stored. */
    public void closeRecordStore() throws RecordStoreException {
        synchronized (RecordStore.class) {
            check();
            open = false;
        }
    }

    /** Fails when the handle is closed or the store was deleted since. */
    private void check() throws RecordStoreException {
        if (!open) {
            throw new RecordStoreException(name + " is not open");
        }
        if (!prefs.contains(NEXT)) {
            throw new RecordStoreNotFoundException(name);
        }
    }

    /** The key of an existing record. */
    private String key(int id) throws RecordStoreException {
        String key = String.valueOf(id);
        if (id < 1 || !prefs.contains(key)) {
            throw new RecordStoreException("no record " + id + " in " + name);
        }
        return key;
    }

    private static String encode(byte[] data, int offset, int n) {
        // A null record is stored empty.
        if (data == null) {
            return "";
        }
        return new String(Base64Coder.encode(data, offset, n, Base64Coder.regularMap));
    }
}
