package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Queue of resource files to fetch with REQUEST_RES, one request at a time.
 *
 * A file list (entry type 3 of a DATA_TYPE_RES body) is: u16 count, then count times
 * { u16 fileId, u16 version }. A file is queued when its record (named by the decimal fileId)
 * is missing or its listed version differs from the one it was stored with; a file's listed version is
 * kept in the record "filever" (same layout) when that file is stored.
 */
public final class UpdateFileManager {
    /**
     * Holds the version of every stored file, as count followed by { fileId, version } pairs.
     */
    private static final String VERSION_RECORD = "filever";

    private static UpdateFileManager instance;

    // names waiting to be requested, in order
    private final Vector queue = new Vector();
    // fileId (Integer) -> version (Integer) of the stored file
    private final Hashtable versions = new Hashtable();
    // fileId (Integer) -> version (Integer) as last listed, saved when the file is stored
    private final Hashtable listed = new Hashtable();
    private boolean busy;

    private UpdateFileManager() {
        byte[] data = DataPacket.loadRecord(VERSION_RECORD);
        if (data != null) {
            try {
                // With an unreadable record every listed file compares as outdated and is fetched
                // again.
                readVersions(new ByteArrayInputStream(data), versions);
            } catch (IOException e) {
                // readVersions may have stored some pairs before failing, so the partial table is
                // dropped.
                versions.clear();
            }
        }
    }

    public static synchronized UpdateFileManager getInstance() {
        if (instance == null) {
            instance = new UpdateFileManager();
        }
        return instance;
    }

    public synchronized void clear() {
        queue.removeAllElements();
    }

    public synchronized void remove(String name) {
        queue.removeElement(name);
    }

    /**
     * The parameter text of a REQUEST_RES for name ("address", "all" or a decimal file id).
     */
    public String getRequestPath(String name) {
        return "file=" + name + "\r\n";
    }

    public synchronized boolean isBusy() {
        return busy;
    }

    /**
     * The parameter text for the next queued file, or for the file list ("all") when none is left;
     * a returned request counts as outstanding until onResourceReceived.
     */
    public synchronized String nextRequest() {
        if (queue.size() == 0) {
            // An empty queue falls back to requesting the file list, so this never runs out of
            // requests.
            queue.addElement("all");
        }
        String name = (String) queue.elementAt(0);
        queue.removeElementAt(0);
        busy = true;
        return getRequestPath(name);
    }

    public synchronized void onResourceReceived() {
        busy = false;
    }

    /**
     * Reads one file list and queues the files that are missing or outdated.
     */
    public synchronized void load(InputStream is) throws IOException {
        // Entries stay in listed until their file is stored, so a later list overwrites the
        // versions of earlier ones.
        Vector order = readVersions(is, listed);
        for (int i = 0; i < order.size(); i++) {
            Integer fileId = (Integer) order.elementAt(i);
            String name = String.valueOf(fileId.intValue());
            // listed always holds fileId here because readVersions just put it. A file never
            // stored has no entry in versions, so equals(null) is false and the file is queued.
            if (!listed.get(fileId).equals(versions.get(fileId)) || !DataPacket.recordExists(name)) {
                if (!queue.contains(name)) {
                    queue.addElement(name);
                }
            }
        }
    }

    /** A file arrived and was stored: its listed version is saved. */
    public synchronized void onFileStored(int fileId) {
        // Only a file that appeared in a list gets its version saved; storing any other file
        // leaves "filever" unchanged.
        Integer version = (Integer) listed.remove(new Integer(fileId));
        if (version != null) {
            versions.put(new Integer(fileId), version);
            saveVersions();
        }
    }

    private static Vector readVersions(InputStream is, Hashtable into) throws IOException {
        Vector order = new Vector();
        int count = DataPacket.readInt(is, 2);
        for (int i = 0; i < count; i++) {
            Integer fileId = new Integer(DataPacket.readInt(is, 2));
            into.put(fileId, new Integer(DataPacket.readInt(is, 2)));
            order.addElement(fileId);
        }
        return order;
    }

    private void saveVersions() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Hashtable order is arbitrary, but readVersions does not depend on pair order.
        DataPacket.writeInt(out, versions.size(), 2);
        for (Enumeration e = versions.keys(); e.hasMoreElements(); ) {
            Integer fileId = (Integer) e.nextElement();
            DataPacket.writeInt(out, fileId.intValue(), 2);
            DataPacket.writeInt(out, ((Integer) versions.get(fileId)).intValue(), 2);
        }
        byte[] data = out.toByteArray();
        DataPacket.saveRecord(VERSION_RECORD, data, 0, data.length);
    }
}
