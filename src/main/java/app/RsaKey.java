package app;

import java.math.BigInteger;

/**
 * Big integer of the RSA public key: the modulus read from /pubkey.png and the exponent.
 */
public class RsaKey extends BigInteger {
    /**
     * magnitude is unsigned big-endian.
     */
    public RsaKey(int signum, byte[] magnitude) {
        super(signum, magnitude);
    }

    /**
     * val is two's-complement big-endian.
     */
    public RsaKey(byte[] val) {
        // A leading 0x00 byte keeps a modulus with its top bit set positive.
        super(val);
    }
}
