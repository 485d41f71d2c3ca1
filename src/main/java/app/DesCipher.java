package app;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher for packet bodies: two-key triple DES (EDE, K1 = key[0..7], K2 = key[8..15])
 * in ECB mode over the whole 8-byte blocks of a range, in place; a tail shorter than a block is
 * left as it is, so the length never changes.
 */
public class DesCipher {
    private byte[] key;

    public DesCipher(byte[] key) {
        setKey(key);
    }

    public void setKey(byte[] key) {
        if (key == null) {
            this.key = null;
            return;
        }
        this.key = new byte[16];
        // Exactly 16 bytes are copied. A shorter key throws IndexOutOfBoundsException, extra bytes
        // are ignored, and later changes to the caller's array do not reach this cipher.
        System.arraycopy(key, 0, this.key, 0, 16);
    }

    /**
     * The 16-byte key, or null when there is none.
     */
    public byte[] getKey() {
        return key;
    }

    public void process(byte[] b, int off, int len, boolean encrypt) {
        int blockLength = len - len % 8;
        if (blockLength <= 0) {
            return;
        }
        byte[] tripleKey = new byte[24];
        System.arraycopy(key, 0, tripleKey, 0, 16);
        // DESede takes a 24-byte key, so K1 is repeated as the third key: K1, K2, K1.
        System.arraycopy(key, 0, tripleKey, 16, 8);
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(tripleKey, "DESede"));
            byte[] out = cipher.doFinal(b, off, blockLength);
            System.arraycopy(out, 0, b, off, blockLength);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
