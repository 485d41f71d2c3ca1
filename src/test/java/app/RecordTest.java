package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/** What the client keeps in its record store: the page tree, and resource files fetched from the server. */
public class RecordTest {
    @Rule
    public final Harness h = new Harness();

    private static List<String> describe(Record[] pages) {
        List<String> list = new ArrayList<String>();
        for (Record r : pages) {
            String s = r.getClass().getSimpleName() + " " + Integer.toHexString(r.attributes) + " " + r.index + " "
                    + r.options + " " + r.name + " " + r.label + " "
                    + (r.data == null ? "[]" : Arrays.toString(new String(r.data).chars().toArray()));
            if (r instanceof ByteBlock) {
                s += " " + Arrays.toString(((ByteBlock) r).payload);
            }
            list.add(s);
        }
        return list;
    }

    @Test
    public void savedPageTreeReadsBackTheSameRecordsIdsAndBlocks() throws Exception {
        h.start("Disclaimer-Enabled", "false");
        h.awaitMainPage();
        // -1 and Integer.MAX_VALUE check that ids at the ends of the range come back unchanged.
        final int[] ids = {3725, -1, 0x7FFFFFFF};
        final List<String> before = describe(AppConfig.pages);
        // the server's tree has a page with a byte block
        ByteBlock blob = (ByteBlock) AppConfig.pages[Harness.pageNamed("服务器信息")];
        assertTrue(blob.payload.length > 0);
        final List<String> after = new ArrayList<String>();
        h.onEventThread(() -> {
            PageCanvas.nodeIds = ids;
            AppConfig.resourceVersion = "T-1";
            HexinMidlet.GetMidlet().SaveNodes();
            Record[] held = AppConfig.pages;
            // Everything is emptied, so what reloadResource gives can only come from the store.
            AppConfig.pages = new Record[0];
            PageCanvas.nodeIds = new int[0];
            AppConfig.resourceVersion = "";
            AppConfig.reloadResource();
            after.addAll(describe(AppConfig.pages));
            // Puts the tree back if nothing was read, so the running MIDlet keeps its pages; the
            // comparison below still fails then.
            if (AppConfig.pages.length == 0) {
                AppConfig.pages = held;
            }
        });
        assertEquals("T-1", AppConfig.resourceVersion);
        assertArrayEquals(ids, PageCanvas.nodeIds);
        assertEquals(before, after);
    }

    @Test
    public void theFileUpdateTimerFetchesAListedFileAndStoresIt() throws Exception {
        h.start("Disclaimer-Enabled", "false");
        h.awaitMainPage();
        assertTrue(!DataPacket.recordExists("1"));
        // the 59 s file timer, run now while no request is out: first the server's file list, then, one per
        // expiry, the files it lists that the client lacks: file 1 is the address list
        h.waitFor("file 1", 20000, () -> {
            if (!UpdateFileManager.getInstance().isBusy()) {
                // Delay 0 and period -1 fire the timer once right away. It is not fired while a
                // fetch is under way, so one is not started over another.
                HexinMidlet.SetTimer(HexinMidlet.TIMER_FILEUPDATE, 0L, -1L);
            }
            return DataPacket.recordExists("1") && DataPacket.recordExists("filever");
        });
        // a version is kept only for a file stored: the help files listed after it are not all there yet
        java.io.InputStream versions = new java.io.ByteArrayInputStream(DataPacket.loadRecord("filever"));
        // filever holds a 2-byte count, then per file a 2-byte id and a 2-byte version, which is
        // skipped.
        for (int n = DataPacket.readInt(versions, 2); n > 0; n--) {
            String id = String.valueOf(DataPacket.readInt(versions, 2));
            DataPacket.readInt(versions, 2);
            assertTrue(id, DataPacket.recordExists(id));
        }
        byte[] file = DataPacket.loadRecord("1");
        // File 1 is UTF-16LE text.
        String text = new String(file, "UTF-16LE");
        assertTrue(text, text.contains("127.0.0.1:" + h.server.getSocketPort()));
    }
}
