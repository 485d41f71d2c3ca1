package app;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Runtime session state that lives outside the settings.
 *
 * A push packet (reply id -4) carries: i32 ticker data id, str title, str content. The id is
 * echoed by the next ticker request; the content is shown as a tip.
 */
public final class AppState {
    /**
     * Id of the last ticker data received, sent back as tickerdataid=.
     */
    public static int tickerDataId = 0;
    /**
     * Set on the first reply while online, cleared before an automatic reconnect.
     */
    public static boolean sessionActive = false;

    private AppState() {
    }

    /**
     * is stands right after the 16-byte reply header; the body starts at hdrLen of buf.
     */
    public static void processPush(ByteArrayInputStream is, int hdrLen, byte[] buf) throws IOException {
        // The stream is already past the 16-byte reply header; this skips the rest of the header
        // up to the body.
        is.skip(hdrLen - 16);
        tickerDataId = DataPacket.readInt(is, 4);
        String title = DataPacket.readString(is);
        String content = DataPacket.readString(is);
        // An empty content reads as null, so nothing is shown for it.
        if (content != null) {
            HexinMidlet.GetUI().showAlert(title, content);
        }
    }

    public static void release() {
        sessionActive = false;
        tickerDataId = 0;
        UpdateFileManager.getInstance().clear();
    }
}
