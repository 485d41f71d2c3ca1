package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * One-off generator of the stand-in server's 512-bit RSA key pair (exponent 65537).
 * It prints the private half as the "key" line of the server's data file and writes the public
 * half into a blank placeholder PNG for the client, {@code /pubkey.png}: HexinMidlet.GetRsa reads
 * the 64-byte big-endian modulus at file offset 194. The modulus sits inside a private ancillary
 * chunk ("puBk"), so the file stays a valid 16x16 PNG that viewers draw as a blank square.
 *
 * Usage: java stubs.KeyGen PNG_PATH   (run once; the results are committed, this is not rerun)
 */
public final class KeyGen {
    static final int MODULUS_OFFSET = 194;
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    public static void main(String[] args) throws IOException {
        SecureRandom random = new SecureRandom();
        BigInteger e = BigInteger.valueOf(65537);
        BigInteger p;
        BigInteger q;
        BigInteger n;
        do {
            p = BigInteger.probablePrime(256, random);
            q = BigInteger.probablePrime(256, random);
            n = p.multiply(q);
        } while (n.bitLength() != 512 || p.equals(q)
                || !e.gcd(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE))).equals(BigInteger.ONE));
        BigInteger d = e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
        byte[] png = pngWithModulus(magnitude(n, 64));
        try (FileOutputStream out = new FileOutputStream(args[0])) {
            out.write(png);
        }
        System.out.println("key|" + n.toString(16) + "|" + d.toString(16));
    }

    static byte[] magnitude(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        byte[] r = new byte[len];
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, r, len - n, n);
        return r;
    }

    static byte[] pngWithModulus(byte[] modulus) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SIGNATURE);
        int size = 16;
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, size);
        writeInt(ihdr, size);
        ihdr.write(new byte[] {8, 0, 0, 0, 0}); // 8-bit greyscale, no interlace
        chunk(out, "IHDR", ihdr.toByteArray());
        // The private chunk's data starts 8 bytes after the chunk start; pad so the modulus lands at 194.
        int dataStart = out.size() + 8;
        byte[] note = "stand-in quote server public key: 512-bit modulus at file offset 194, exponent 65537"
                .getBytes("US-ASCII");
        byte[] key = new byte[MODULUS_OFFSET - dataStart + modulus.length];
        System.arraycopy(note, 0, key, 0, Math.min(note.length, MODULUS_OFFSET - dataStart));
        System.arraycopy(modulus, 0, key, MODULUS_OFFSET - dataStart, modulus.length);
        chunk(out, "puBk", key);
        byte[] raw = new byte[size * (size + 1)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                raw[y * (size + 1) + 1 + x] = (byte) 0xFF; // filter byte 0, white pixels
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[512];
        int len = deflater.deflate(buf);
        deflater.end();
        byte[] idat = new byte[len];
        System.arraycopy(buf, 0, idat, 0, len);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
