/*
 * Keeps each named store's records in memory in a TreeMap keyed by record id, and shares one
 * instance per name among all openers through the static OPEN map and an open counter. Opening
 * loads the .rms file or, with create, writes a new empty one. Closing decrements the counter and
 * drops the instance at zero. Every add, set or delete bumps the version and timestamp and
 * rewrites the whole file through a temp file and a move. The file holds the name (UTF), nextId,
 * version, modified and the record count, then id, length and bytes for each record.
 */
package javax.microedition.rms;

import gowb.Platform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** Registros em memória, salvos em arquivo no diretório de saves a cada alteração. */
public class RecordStore {
    public static final int AUTHMODE_PRIVATE = 0;
    public static final int AUTHMODE_ANY = 1;

    /**
     * Holds only stores with at least one outstanding open, so a later open after the last close
     * reloads from disk.
     */
    private static final Map<String, RecordStore> OPEN = new HashMap<>();

    private final String name;
    /**
     * The ascending id order makes save write records sorted by id.
     */
    private final TreeMap<Integer, byte[]> records = new TreeMap<>();
    /**
     * Ids are never reused because nextId only grows and is persisted: adding three records gives
     * ids 1, 2, 3 and nextId 4, and after deleting 3 the next add returns 4.
     */
    private int nextId = 1;
    private int version;
    private long modified;
    /**
     * Instance methods throw RecordStoreNotOpenException while this is zero or less.
     */
    private int openCount;

    private RecordStore(String name) {
        this.name = name;
    }

    /** Sanitiza o nome do store (letras, dígitos, {@code _} e {@code -}; o resto vira {@code _}); o arquivo .rms
     * vive no diretório de saves. */
    private static Path file(String name) {
        var sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            // For example "my save!" becomes "my_save_.rms"; distinct names such as "a b" and
            // "a.b" resolve to the same file.
            sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' ? c : '_');
        }
        return Platform.saveDir.resolve(sb + ".rms");
    }

    public static synchronized RecordStore openRecordStore(String name, boolean create)
            throws RecordStoreException {
        // Reusing the open instance lets every opener see the same in-memory records.
        var store = OPEN.get(name);
        if (store == null) {
            var f = file(name);
            store = new RecordStore(name);
            // An existing file always wins, so create only matters when there is none.
            if (Files.exists(f)) {
                store.load(f);
            } else if (create) {
                // Writing the empty store creates the file at once, so listRecordStores finds it
                // before any record is added.
                store.save(); // materializa um novo
            } else {
                throw new RecordStoreNotFoundException(name);
            }
            // Registration happens only after load or save succeeded; an exception leaves OPEN
            // untouched.
            OPEN.put(name, store);
        }
        // Each open must be matched by one closeRecordStore before the store can be deleted.
        store.openCount++;
        return store;
    }

    public static RecordStore openRecordStore(String name, boolean create, int authMode, boolean writable)
            throws RecordStoreException {
        // authMode and writable have no effect.
        return openRecordStore(name, create);
    }

    public static RecordStore openRecordStore(String name, String vendor, String suite)
            throws RecordStoreException {
        // This form never creates a store.
        return openRecordStore(name, false);
    }

    public static synchronized void deleteRecordStore(String name) throws RecordStoreException {
        var open = OPEN.get(name);
        // Deletion is refused while any opener has not closed.
        if (open != null && open.openCount > 0) {
            throw new RecordStoreException("store aberto: " + name);
        }
        OPEN.remove(name);
        try {
            if (!Files.deleteIfExists(file(name))) {
                throw new RecordStoreNotFoundException(name);
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
    }

    public static synchronized String[] listRecordStores() {
        var names = new ArrayList<String>();
        try (var s = Files.list(Platform.saveDir)) {
            s.forEach(p -> {
                var fn = p.getFileName().toString();
                if (fn.endsWith(".rms")) {
                    // The file name minus ".rms" (four characters) is the fallback when the header
                    // cannot be read.
                    names.add(readName(p, fn.substring(0, fn.length() - 4)));
                }
            });
        } catch (IOException e) {
            return null;
        }
        // Returns null rather than an empty array when no store exists or the directory cannot be
        // listed.
        return names.isEmpty() ? null : names.toArray(new String[0]);
    }

    /** Lê só o cabeçalho (nome registrado) sem materializar registros — usado pelo {@code listRecordStores}. */
    private static String readName(Path f, String fallback) {
        try (var in = new DataInputStream(Files.newInputStream(f))) {
            return in.readUTF();
        } catch (IOException e) {
            return fallback;
        }
    }

    // --- persistência ---

    private void load(Path f) throws RecordStoreException {
        try (var in = new DataInputStream(Files.newInputStream(f))) {
            // The stored name is read only to advance past it.
            in.readUTF(); // nome registrado; o nome de verdade já vem da chave
            nextId = in.readInt();
            version = in.readInt();
            modified = in.readLong();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                int id = in.readInt();
                // The length prefix sizes the buffer; a truncated file makes readFully throw,
                // reported as a corrupt save.
                var data = new byte[in.readInt()];
                in.readFully(data);
                records.put(id, data);
            }
        } catch (IOException e) {
            throw new RecordStoreException("save corrompido: " + f + " (" + e + ")");
        }
    }

    private void save() throws RecordStoreException {
        try {
            Files.createDirectories(Platform.saveDir);
            var f = file(name);
            // Writing to the .tmp sibling first means an interrupted write leaves the previous
            // .rms file in place.
            var tmp = f.resolveSibling(f.getFileName() + ".tmp");
            try (var out = new DataOutputStream(Files.newOutputStream(tmp))) {
                out.writeUTF(name);
                out.writeInt(nextId);
                out.writeInt(version);
                out.writeLong(modified);
                out.writeInt(records.size());
                for (var e : records.entrySet()) {
                    out.writeInt(e.getKey());
                    out.writeInt(e.getValue().length);
                    out.write(e.getValue());
                }
            }
            // Any IOException here, including a filesystem that cannot move atomically, surfaces
            // as RecordStoreFullException.
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new RecordStoreFullException(e.toString());
        }
    }

    private void changed() throws RecordStoreException {
        // The version therefore counts successful and attempted mutations since the store was
        // created, since it is bumped before saving.
        version++;
        modified = System.currentTimeMillis();
        save();
    }

    private void checkOpen() throws RecordStoreNotOpenException {
        if (openCount <= 0) throw new RecordStoreNotOpenException(name);
    }

    // --- API de instância ---

    public void closeRecordStore() throws RecordStoreException {
        // Locks the class rather than the instance because OPEN is shared with the static methods.
        synchronized (RecordStore.class) {
            checkOpen();
            if (--openCount == 0) {
                OPEN.remove(name);
            }
        }
    }

    public synchronized String getName() throws RecordStoreNotOpenException {
        checkOpen();
        return name;
    }

    public synchronized int getVersion() throws RecordStoreNotOpenException {
        checkOpen();
        return version;
    }

    public synchronized long getLastModified() throws RecordStoreNotOpenException {
        checkOpen();
        return modified;
    }

    public synchronized int getNumRecords() throws RecordStoreNotOpenException {
        checkOpen();
        return records.size();
    }

    public synchronized int getSize() throws RecordStoreNotOpenException {
        checkOpen();
        int s = 0;
        for (var r : records.values()) s += r.length;
        return s;
    }

    public synchronized int getSizeAvailable() throws RecordStoreNotOpenException {
        checkOpen();
        // A fixed one mebibyte is reported regardless of how much is stored.
        return 1024 * 1024;
    }

    public synchronized int getNextRecordID() throws RecordStoreException {
        checkOpen();
        return nextId;
    }

    public synchronized int addRecord(byte[] data, int off, int len) throws RecordStoreException {
        checkOpen();
        // Copying the range keeps later changes to the caller's array out of the store; len 0
        // stores an empty record.
        var copy = new byte[len];
        if (len > 0) System.arraycopy(data, off, copy, 0, len);
        int id = nextId++;
        records.put(id, copy);
        changed();
        return id;
    }

    public synchronized void setRecord(int id, byte[] data, int off, int len)
            throws RecordStoreException {
        checkOpen();
        // setRecord cannot create records; only addRecord assigns new ids.
        if (!records.containsKey(id)) throw new InvalidRecordIDException("id " + id);
        var copy = new byte[len];
        if (len > 0) System.arraycopy(data, off, copy, 0, len);
        records.put(id, copy);
        changed();
    }

    public synchronized void deleteRecord(int id) throws RecordStoreException {
        checkOpen();
        if (records.remove(id) == null) throw new InvalidRecordIDException("id " + id);
        changed();
    }

    public synchronized int getRecordSize(int id) throws RecordStoreException {
        checkOpen();
        var r = records.get(id);
        if (r == null) throw new InvalidRecordIDException("id " + id);
        return r.length;
    }

    public synchronized byte[] getRecord(int id) throws RecordStoreException {
        checkOpen();
        var r = records.get(id);
        if (r == null) throw new InvalidRecordIDException("id " + id);
        // um registro vazio lê como nulo.
        return r.length == 0 ? null : r.clone();
    }

    public synchronized int getRecord(int id, byte[] buf, int off) throws RecordStoreException {
        checkOpen();
        var r = records.get(id);
        if (r == null) throw new InvalidRecordIDException("id " + id);
        // buf needs r.length free slots from off, otherwise arraycopy throws.
        System.arraycopy(r, 0, buf, off, r.length);
        return r.length;
    }
}
