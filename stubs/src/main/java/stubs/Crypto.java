package stubs;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client's two ciphers seen from the server: DES with the 16-byte key as two-key triple DES
 * (EDE, K1 = key[0..7], K2 = key[8..15]), ECB over whole 8-byte blocks, a trailing part shorter than
 * a block left as it is (network.md 5.2); RSA with the 512-bit key whose public half is in
 * /pubkey.png, each 64-byte block decrypted with the private exponent (network.md 5.3).
 */
final class Crypto {
    private Crypto() {
    }

    static void des(byte[] key, byte[] buf, int off, int len, boolean encrypt) {
        int whole = len - len % 8;
        if (whole <= 0) {
            return;
        }
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
            byte[] out = c.doFinal(buf, off, whole);
            System.arraycopy(out, 0, buf, off, whole);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("DESede unavailable", e);
        }
    }

    /**
     * Decrypts consecutive 64-byte RSA blocks padded as PKCS#1 v1.5 type 2 (app.RsaCipher); null when a
     * block does not have that layout.
     */
    static byte[] rsaDecrypt(BigInteger modulus, BigInteger exponent, byte[] buf, int off, int len) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int p = off; p + 64 <= off + len; p += 64) {
            byte[] block = new byte[64];
            System.arraycopy(buf, p, block, 0, 64);
            byte[] m = KeyGen.magnitude(new BigInteger(1, block).modPow(exponent, modulus), 64);
            int i = 2;
            while (i < 64 && m[i] != 0) {
                i++;
            }
            if (m[0] != 0 || m[1] != 2 || i < 10 || i == 64) {
                return null;
            }
            out.write(m, i + 1, 63 - i);
        }
        return out.toByteArray();
    }
}
