package stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The client's wire codec (design.md section 4): integers little-endian in 1, 2 or 4 bytes; a string
 * is a 2-byte count of UTF-16 code units followed by the units, count 0 meaning null; raw bytes are a
 * 2-byte length followed by the bytes.
 */
final class Wire {
    static final int REQUEST_HEADER = 20;
    static final int REPLY_HEADER = 16;

    private Wire() {
    }

    /** Growable little-endian writer. */
    static final class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            write(v);
            write(v >>> 8);
            return this;
        }

        Out i32(int v) {
            write(v);
            write(v >>> 8);
            write(v >>> 16);
            write(v >>> 24);
            return this;
        }

        Out str(String s) {
            if (s == null) {
                return u16(0);
            }
            u16(s.length());
            for (int i = 0; i < s.length(); i++) {
                u16(s.charAt(i));
            }
            return this;
        }

        Out bytes(byte[] b) {
            u16(b == null ? 0 : b.length);
            if (b != null) {
                write(b, 0, b.length);
            }
            return this;
        }

        Out raw(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        /** Fixed-width text cell of a "tb" table: size bytes = size/2 UTF-16 units, NUL padded. */
        Out fixedText(String s, int size) {
            int units = size / 2;
            for (int i = 0; i < units; i++) {
                u16(i < s.length() ? s.charAt(i) : 0);
            }
            if ((size & 1) != 0) {
                u8(0);
            }
            return this;
        }
    }

    /** Little-endian reader over a byte array. */
    static final class In {
        final byte[] buf;
        int pos;
        final int end;

        In(byte[] buf, int pos, int end) {
            this.buf = buf;
            this.pos = pos;
            this.end = end;
        }

        int remaining() {
            return end - pos;
        }

        int u8() throws IOException {
            need(1);
            return buf[pos++] & 0xFF;
        }

        int u16() throws IOException {
            need(2);
            int v = le16(buf, pos);
            pos += 2;
            return v;
        }

        int i32() throws IOException {
            need(4);
            int v = le32(buf, pos);
            pos += 4;
            return v;
        }

        String str() throws IOException {
            int n = u16();
            if (n == 0) {
                return null;
            }
            need(n * 2);
            char[] c = new char[n];
            for (int i = 0; i < n; i++) {
                c[i] = (char) le16(buf, pos);
                pos += 2;
            }
            return new String(c);
        }

        byte[] bytes() throws IOException {
            int n = u16();
            need(n);
            byte[] b = new byte[n];
            System.arraycopy(buf, pos, b, 0, n);
            pos += n;
            return b;
        }

        private void need(int n) throws IOException {
            if (pos + n > end) {
                throw new EOFException("frame ends at " + end + ", wanted " + n + " bytes at " + pos);
            }
        }
    }

    static int le16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    /**
     * Reads one frame (request or reply): u16 header length, the rest of the header, the body whose
     * length is the i32 at offset 12. Returns null at a clean end of stream.
     */
    static byte[] readFrame(InputStream in) throws IOException {
        int b0 = in.read();
        if (b0 < 0) {
            return null;
        }
        int b1 = readByte(in);
        int hdrLen = b0 | b1 << 8;
        if (hdrLen < REPLY_HEADER || hdrLen > 64) {
            throw new IOException("bad header length " + hdrLen);
        }
        byte[] head = new byte[hdrLen];
        head[0] = (byte) b0;
        head[1] = (byte) b1;
        readFully(in, head, 2, hdrLen - 2);
        int bodyLen = le32(head, 12);
        if (bodyLen < 0 || bodyLen > (1 << 20)) {
            throw new IOException("bad body length " + bodyLen);
        }
        byte[] frame = new byte[hdrLen + bodyLen];
        System.arraycopy(head, 0, frame, 0, hdrLen);
        readFully(in, frame, hdrLen, bodyLen);
        return frame;
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }

    /** Builds a reply frame: hdrLen 16, id, flag, pageId, dataLen, then the body. */
    static byte[] reply(int id, int flag, int pageId, byte[] body) {
        Out out = new Out();
        out.u16(REPLY_HEADER).i32(id).i32(flag).u16(pageId).i32(body.length);
        out.raw(body);
        return out.toByteArray();
    }

    /** Parses a "key=value\r\n" parameter text; keys are kept as sent and also lower-cased. */
    static Map<String, String> params(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (text == null) {
            return map;
        }
        for (String line : text.split("\r\n|\n|\\|\\|")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                map.put(key, value);
                map.put(key.toLowerCase(), value);
            }
        }
        return map;
    }
}
