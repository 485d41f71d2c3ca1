package app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Remembered queries of the mode-100 form, one per pair of selector items, kept in the record
 * store "query": a 2-byte count, then four strings per entry.
 */
public final class QueryCache {
    private static final String RECORD_NAME = "query";

    private static QueryCache instance = null;

    private final Vector entries = new Vector();

    private QueryCache() {
        load();
    }

    /**
     * The cache is created lazily, and the store is read once, when the first caller asks.
     */
    public static synchronized QueryCache getInstance() {
        if (instance == null) {
            instance = new QueryCache();
        }
        return instance;
    }

    /**
     * @return the entry for the key pair, or null
     */
    public synchronized QueryEntry find(String firstKey, String secondKey) {
        int i = indexOf(firstKey, secondKey);
        return i < 0 ? null : (QueryEntry) entries.elementAt(i);
    }

    /** Replaces the entry with the same key pair, or adds it, and writes the store. */
    public synchronized void save(QueryEntry entry) {
        // A matching key pair keeps its position, and every save rewrites the whole record.
        int i = indexOf(entry.firstKey, entry.secondKey);
        if (i < 0) {
            entries.addElement(entry);
        } else {
            entries.setElementAt(entry, i);
        }
        store();
    }

    private int indexOf(String firstKey, String secondKey) {
        for (int i = 0; i < entries.size(); i++) {
            QueryEntry e = (QueryEntry) entries.elementAt(i);
            if (same(e.firstKey, firstKey) && same(e.secondKey, secondKey)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean same(String a, String b) {
        // Null keys match only null keys.
        return a == null ? b == null : a.equals(b);
    }

    private void load() {
        byte[] data = DataPacket.loadRecord(RECORD_NAME);
        // No record yet means an empty cache.
        if (data == null) {
            return;
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            // The layout must match store: a 2-byte count, then first key, second key, first value
            // and second value per entry.
            int count = DataPacket.readInt(in, 2);
            for (int i = 0; i < count; i++) {
                QueryEntry e = new QueryEntry();
                e.firstKey = DataPacket.readString(in);
                e.secondKey = DataPacket.readString(in);
                e.firstValue = DataPacket.readString(in);
                e.secondValue = DataPacket.readString(in);
                entries.addElement(e);
            }
        } catch (IOException ex) {
            // A damaged record keeps the entries read so far.
        }
    }

    private void store() {
        DataPacket out = new DataPacket(64);
        // This writes in the order load reads, so change both together.
        DataPacket.writeInt(out, entries.size(), 2);
        for (int i = 0; i < entries.size(); i++) {
            QueryEntry e = (QueryEntry) entries.elementAt(i);
            DataPacket.writeString(out, e.firstKey);
            DataPacket.writeString(out, e.secondKey);
            DataPacket.writeString(out, e.firstValue);
            DataPacket.writeString(out, e.secondValue);
        }
        out.save(RECORD_NAME);
    }
}
