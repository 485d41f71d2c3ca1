package app;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.NetConnection;

/**
 * Request/record buffer plus the codec shared by packets and record stores. Integers are
 * little-endian; widths 1 and 2 read back zero-extended, width 4 signed. A string is a 2-byte
 * count of UTF-16 code units followed by the units, 2 bytes each; a count of 0 is read as null.
 * Each record store holds its data in one record.
 */
public class DataPacket extends ByteArrayOutputStream {
    /**
     * Offset of the 4-byte field that carries the body length in a request header.
     */
    private static final int LENGTH_OFFSET = 12;

    // A persistent packet survives send and can be sent again.
    private boolean persistent;

    public DataPacket(int capacity) {
        super(capacity);
    }

    public static DataPacket create() {
        return new DataPacket(256);
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * The backing array; bytes 0 to size() - 1 are valid. The body length is stored in the
     * header first, as the bytes are about to be handed to a connection.
     */
    public synchronized byte[] getBuffer() {
        storeBodyLength();
        return buf;
    }

    /**
     * Hands the packet to conn. The body length goes into the header field at offset 12 first,
     * so a reader of the stream knows where this request ends.
     */
    public void send(NetConnection conn) {
        if (conn == null) {
            return;
        }
        byte[] bytes;
        // Length, snapshot and reset happen under the lock so no other write can fall between
        // them; sending happens outside it.
        synchronized (this) {
            storeBodyLength();
            bytes = toByteArray();
            if (!persistent) {
                // A one-shot packet is emptied, so the next request starts from byte 0.
                reset();
            }
        }
        if (AppConfig.trafficEnabled) {
            AppConfig.getTrafficMonitor().onPacketSent(bytes, 0, bytes.length);
        }
        conn.send(bytes, bytes.length);
    }

    private void storeBodyLength() {
        if (count < LENGTH_OFFSET + 4) {
            return;
        }
        // Header length is the first u16. A 16-byte header with size 40 stores body length 24 at
        // bytes 12 to 15; a short or inconsistent header is left alone.
        int hdrLen = readInt(buf, 0, 2);
        if (hdrLen >= LENGTH_OFFSET + 4 && hdrLen <= count) {
            writeInt(count - hdrLen, buf, LENGTH_OFFSET, 4);
        }
    }

    public void save(String name) {
        // Writes the bytes as they are; unlike send, no body length is stored.
        saveRecord(name, buf, 0, count);
    }

    // region codec

    public static void writeInt(OutputStream out, int value, int n) {
        try {
            for (int i = 0; i < n; i++) {
                // Little-endian: 0x1234 at width 2 gives 34 12. Width 1 of -1 writes FF, which
                // reads back as 255.
                out.write((value >> (i << 3)) & 0xFF);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void writeInt(int value, byte[] b, int off, int n) {
        for (int i = 0; i < n; i++) {
            b[off + i] = (byte) (value >> (i << 3));
        }
    }

    /**
     * null and "" are both written as a count of 0.
     */
    public static void writeString(OutputStream out, String s) {
        if (s == null) {
            writeInt(out, 0, 2);
            return;
        }
        // "ab" is written as 02 00 61 00 62 00. Since "" is also count 0, it reads back as null.
        int len = s.length();
        writeInt(out, len, 2);
        for (int i = 0; i < len; i++) {
            writeInt(out, s.charAt(i), 2);
        }
    }

    /**
     * A 2-byte length, then the bytes; null is written as length 0.
     */
    public static void writeBytes(OutputStream out, byte[] b) {
        if (b == null) {
            writeInt(out, 0, 2);
            return;
        }
        writeInt(out, b.length, 2);
        try {
            out.write(b, 0, b.length);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static int readInt(InputStream in, int n) throws IOException {
        int value = 0;
        for (int i = 0; i < n; i++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            // At width 4 the last byte lands in bits 24 to 31, so the result is signed; widths 1
            // and 2 stay non-negative.
            value |= b << (i << 3);
        }
        return value;
    }

    public static int readInt(byte[] b, int off, int n) {
        int value = 0;
        for (int i = 0; i < n; i++) {
            value |= (b[off + i] & 0xFF) << (i << 3);
        }
        return value;
    }

    public static String readString(InputStream in) throws IOException {
        int len = readInt(in, 2);
        if (len == 0) {
            return null;
        }
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) readInt(in, 2);
        }
        return new String(chars);
    }

    /**
     * Same layout as readString(InputStream), read from b at off; the caller skips
     * 2 + 2 * length() bytes.
     */
    public static String readStringAt(byte[] b, int off) {
        int len = readInt(b, off, 2);
        if (len == 0) {
            return null;
        }
        off += 2;
        char[] chars = new char[len];
        for (int i = 0; i < len; i++, off += 2) {
            chars[i] = (char) readInt(b, off, 2);
        }
        return new String(chars);
    }

    /**
     * A fixed-width field of nChars 2-byte units, ending at the first '\0'; null when empty.
     */
    public static String readString(byte[] b, int off, int nChars) {
        StringBuffer sb = new StringBuffer(nChars);
        // Stops at the first '\0'; units after it are not read.
        for (int i = 0; i < nChars; i++, off += 2) {
            char c = (char) readInt(b, off, 2);
            if (c == 0) {
                break;
            }
            sb.append(c);
        }
        if (sb.length() == 0) {
            return null;
        }
        return sb.toString();
    }

    // endregion

    // region record stores

    public static boolean recordExists(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getNumRecords() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            close(rs);
        }
    }

    /**
     * The stored bytes, or null when there are none.
     */
    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() == 0) {
                return null;
            }
            // Any failure, a missing store included, yields null just like an empty store.
            return rs.getRecord(firstRecordId(rs));
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /**
     * Creates the store, or replaces the record it holds.
     */
    public static void saveRecord(String name, byte[] b, int off, int len) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // One record per store: the first is overwritten, and a second is never added.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, off, len);
            } else {
                rs.setRecord(firstRecordId(rs), b, off, len);
            }
        } catch (Exception e) {
            // Store errors surface as unchecked exceptions; saveSettings does not catch them.
            throw new RuntimeException(e.toString());
        } finally {
            close(rs);
        }
    }

    public static void deleteRecord(String name) {
        try {
            // Deleting a store that does not exist is not an error.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static int firstRecordId(RecordStore rs) throws Exception {
        // With one record per store, the first id of the enumeration is that record.
        return rs.enumerateRecords(null, null, false).nextRecordId();
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                // Close errors are ignored so they cannot replace the result or exception of the
                // caller.
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // endregion
}
