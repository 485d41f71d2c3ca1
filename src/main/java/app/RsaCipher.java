package app;

import java.math.BigInteger;
import java.util.Random;

/**
 * RSA public-key encryption with PKCS#1 v1.5 (block type 2) padding. The input is cut into
 * pieces of at most k - 11 bytes (k = modulus length in bytes, 64 for the 512-bit key); each
 * piece gives one k-byte block, c = m^e mod n, big-endian.
 */
public class RsaCipher {
    private RsaKey modulus;
    private RsaKey exponent;
    private final Random random = new Random();

    /**
     * Only public-key encryption is used, so forEncryption is true at every call.
     */
    public void init(boolean forEncryption, RsaKey modulus, RsaKey exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }

    public byte[] encrypt(byte[] src, int off, int len) {
        // Modulus length in bytes, rounded up: a 512-bit modulus gives k = 64.
        int k = (modulus.bitLength() + 7) >> 3;
        int piece = k - 11;
        // Empty input still gives one block, holding padding only. With len = 100 and piece = 53
        // there are 2 blocks.
        int blocks = len == 0 ? 1 : (len + piece - 1) / piece;
        byte[] out = new byte[blocks * k];
        for (int i = 0; i < blocks; i++) {
            int n = Math.min(piece, len - i * piece);
            byte[] em = new byte[k];
            em[0] = 0;
            em[1] = 2;
            // Padding runs from index 2 up to psEnd. A full piece (n = 53, k = 64) gives psEnd =
            // 10, so there are 8 random padding bytes.
            int psEnd = k - n - 1;
            for (int j = 2; j < psEnd; j++) {
                int r;
                do {
                    // Padding bytes must be nonzero, because the first zero after em[1] marks
                    // where the data starts.
                    r = random.nextInt() & 0xFF;
                } while (r == 0);
                em[j] = (byte) r;
            }
            em[psEnd] = 0;
            System.arraycopy(src, off + i * piece, em, psEnd + 1, n);
            byte[] c = new BigInteger(1, em).modPow(exponent, modulus).toByteArray();
            // toByteArray may add a sign byte or drop leading zeros: right-align in k bytes
            int cl = Math.min(c.length, k);
            System.arraycopy(c, c.length - cl, out, i * k + k - cl, cl);
        }
        return out;
    }
}
