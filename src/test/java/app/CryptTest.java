package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** Which requests are encrypted and how, and a page marked encrypted fetched from the server. */
public class CryptTest {
    @Rule
    public final Harness h = new Harness();

    /** Builds a request as the client does and returns its crypt bits and the length of the check prefix. */
    private static int[] request(HexinMidlet m, int flags) {
        DataPacket p = m.GetRequestStream(flags);
        m.WriteRandomData(p);
        // The crypt bits sit in the 4-byte field at offset 6. Whatever follows the 20-byte header
        // is the check prefix.
        return new int[] {DataPacket.readInt(p.toByteArray(), 6, 4) & HexinMidlet.CRYPT_MASK, p.size() - 20};
    }

    @Test
    public void onlyCommandsForEncryptedPagesAreEncryptedRsaUntilADesKeyIsHeld() throws Exception {
        h.start("Disclaimer-Enabled", "false");
        h.awaitMainPage();
        final int secret = Harness.pageNamed("加密资讯");
        final int plain = Harness.pageNamed("行情报价");
        h.onEventThread(() -> {
            HexinMidlet m = HexinMidlet.GetMidlet();
            int none = HexinMidlet.CRYPT_NONE;
            // RSA requests carry a 2-byte prefix.
            assertArrayEquals(new int[] {HexinMidlet.CRYPT_RSA, 2}, request(m, HexinMidlet.REQUEST_COMMAND | secret));
            assertArrayEquals(new int[] {HexinMidlet.CRYPT_RSA, 2}, request(m, HexinMidlet.REQUEST_CTRL_OK | secret));
            // The same command kind for a page not marked encrypted goes out plain.
            assertArrayEquals(new int[] {none, 0}, request(m, HexinMidlet.REQUEST_COMMAND | plain));
            // other kinds never, also those whose number shares the command bit (speed probe, key, set variable)
            int[] others = {HexinMidlet.REQUEST_SPEED, HexinMidlet.REQUEST_KEYDOWN, HexinMidlet.REQUEST_HOTKEY,
                HexinMidlet.REQUEST_SETVAR, HexinMidlet.REQUEST_RES, HexinMidlet.REQUEST_TYPE_TICKER};
            for (int kind : others) {
                assertArrayEquals(Integer.toHexString(kind), new int[] {none, 0}, request(m, kind | secret));
            }
            // Any 16-byte key counts as holding DES. It is cleared in finally so later tests start
            // without one.
            m.m_pDes = new DesCipher(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
            try {
                // With DES held, command requests switch to DES with a 6-byte prefix; other kinds
                // still stay plain.
                assertArrayEquals(new int[] {HexinMidlet.CRYPT_DES, 6},
                        request(m, HexinMidlet.REQUEST_COMMAND | secret));
                assertArrayEquals(new int[] {none, 0}, request(m, HexinMidlet.REQUEST_SPEED | secret));
            } finally {
                m.m_pDes = null;
            }
        });
    }

    @Test
    public void anEncryptedPageGetsItsKeyByRsaThenTravelsByDes() throws Exception {
        h.start("Disclaimer-Enabled", "false");
        h.awaitMainPage();
        final HexinMidlet m = HexinMidlet.GetMidlet();
        final int secret = Harness.pageNamed("加密资讯");
        char[] kids = AppConfig.pages[0].data;
        int pos = 0;
        while (kids[pos] != secret) {
            pos++;
        }
        // Down is pressed pos times to move from the first item to the encrypted page.
        for (int i = 0; i < pos; i++) {
            h.key(AppConfig.keyDown);
        }
        // The test needs no DES key at the start, so the first request must use RSA.
        assertTrue(!m.HasDes());
        // the first request goes out RSA-encrypted (unencrypted ones are refused), the server answers with a
        // DES key, the client asks again under DES and reads the DES-encrypted page
        h.key(AppConfig.keySelect);
        h.awaitPage(secret, 15000);
        h.waitFor("the decrypted page", 15000, () -> h.ui().title.startsWith("加密资讯 "));
        assertTrue(m.HasDes());
        // A copy is taken, so the check after the second visit compares against the key as it was
        // now.
        byte[] key = m.m_pDes.getKey().clone();
        // The key is also stored in the record named by m_strDesFileName.
        assertArrayEquals(key, DataPacket.loadRecord(HexinMidlet.m_strDesFileName));

        // again from the main page: now DES at once, and the server keeps the key it gave
        h.key(AppConfig.clearKey);
        h.awaitPage(HexinMidlet.PGID_MAIN, 10000);
        h.key(AppConfig.keySelect);
        h.awaitPage(secret, 15000);
        h.waitFor("the decrypted page again", 15000, () -> h.ui().title.startsWith("加密资讯 "));
        // A second RSA exchange would have replaced the key, so an equal key shows DES was used at
        // once.
        assertArrayEquals(key, m.m_pDes.getKey());
    }
}
