package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ServerConnection;

/** ConnectionManager with one server: on failure it steps socket -> HTTP POST -> HTTP GET through the proxy. */
public class FailoverTest {
    @Rule
    public final Harness h = new Harness();

    private static int deadPort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @Test
    public void aFailingSocketThenHttpFallsBackToTheProxy() throws Exception {
        int dead = deadPort();
        h.start("Disclaimer-Enabled", "false", "Net-Type", "0", "Multi-Server", "false",
                "Socket-Address", "127.0.0.1:" + dead, "Http-Address", "http://127.0.0.1:" + dead + "/");
        h.awaitMainPage();
        assertEquals(3, AppConfig.getNetType());
        ServerConnection conn = (ServerConnection) HexinMidlet.netManager.getCurrentConnection();
        assertTrue(conn.usesProxy());
    }

    @Test
    public void whenEveryStageFailsTheUserIsTold() throws Exception {
        int dead = deadPort();
        h.start("Disclaimer-Enabled", "false", "Net-Type", "0", "Multi-Server", "false",
                "Socket-Address", "127.0.0.1:" + dead, "Http-Address", "http://127.0.0.1:" + dead + "/",
                "Proxy-Address", "127.0.0.1:" + dead);
        final Field box = PageCanvas.class.getDeclaredField("confirmBox");
        box.setAccessible(true);
        h.waitFor("the connection error", 20000, () -> {
            try {
                return h.ui() != null && box.get(h.ui()) != null;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        Field title = unnamed.MessageDialog.class.getDeclaredField("title");
        title.setAccessible(true);
        assertEquals("程序异常", title.get(box.get(h.ui())));
        assertTrue(!HexinMidlet.isLogIn);
    }
}
