package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;

import stubs.QuoteServer;
import unnamed.ServerConnection;
import unnamed.ServerList;

/**
 * ConnectionManager with one server: on failure it steps socket -> HTTP POST -> HTTP GET through the proxy; with
 * Multi-Server it moves to the next server of the address list.
 */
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

    @Test
    public void multiServerMovesToTheNextServerWhenTheFirstStops() throws Exception {
        QuoteServer second = QuoteServer.start(0, 0);
        // the bundled data naming the second server, for the first one's address list
        InputStream in = QuoteServer.class.getResourceAsStream("/stubs/market.txt");
        File data = new File(System.getProperty("user.home"), "market.txt");
        FileOutputStream out = new FileOutputStream(data);
        for (int c; (c = in.read()) >= 0; ) {
            out.write(c);
        }
        out.write(("\nserver|备用|127.0.0.1:" + second.getSocketPort() + "|http://127.0.0.1:" + second.getHttpPort()
                + "/\n").getBytes("UTF-8"));
        out.close();
        QuoteServer first = QuoteServer.start(0, 0, data.getPath());
        h.start("Disclaimer-Enabled", "false", "Multi-Server", "true",
                "Socket-Address", "127.0.0.1:" + first.getSocketPort());
        h.awaitMainPage();
        assertEquals(2, ServerList.getInstance().size());
        first.stop();
        // its connection threads end
        Harness.pause(2000);
        h.open("行情报价");
        h.awaitScreen("|600101|华新科技|", 20000);
        assertEquals("127.0.0.1:" + second.getSocketPort(), ServerList.getInstance().getSelected().getSocketAddress());
        second.stop();
    }
}
