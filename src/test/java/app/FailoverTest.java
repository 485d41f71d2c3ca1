package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;

import stubs.QuoteServer;
import unnamed.ServerStore;
import unnamed.HttpTransport;
import unnamed.ServerList;

/**
 * ConnectionManager with one server: on failure it steps socket -> HTTP POST -> HTTP GET through the proxy; with
 * Multi-Server it moves to the next server of the address list.
 */
public class FailoverTest {
    @Rule
    public final Harness h = new Harness();

    /**
     * The port is released before use, so nothing listens on it and connections are refused.
     */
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
        // Type 3 is the last stage, HTTP GET through the proxy, reached after both socket and
        // direct HTTP failed.
        assertEquals(3, AppConfig.getNetType());
        HttpTransport conn = (HttpTransport) HexinMidlet.netManager.getCurrentConnection();
        assertTrue(conn.usesProxy());
    }

    @Test
    public void aFailingHttpFallsBackToTheSocket() throws Exception {
        int dead = deadPort();
        h.start("Disclaimer-Enabled", "false", "Network-Style", "1", "Multi-Server", "false",
                "Http-Address", "http://127.0.0.1:" + dead + "/", "Proxy-Address", "127.0.0.1:" + dead);
        h.awaitForm("网络设置", 10000);
        // the one server of an address list with only an HTTP address; the socket is the descriptor's
        ServerStore.getInstance().loadAddresses(("http://127.0.0.1:" + dead + "/\n").getBytes("UTF-16LE"));
        h.choice().setSelectedIndex(1, true);
        h.command("确定");
        h.awaitMainPage();
        // The HTTP choice fails and the manager ends on the socket, type 0.
        assertEquals(0, AppConfig.getNetType());
    }

    @Test
    public void whenEveryStageFailsTheUserIsTold() throws Exception {
        int dead = deadPort();
        h.start("Disclaimer-Enabled", "false", "Net-Type", "0", "Multi-Server", "false",
                "Socket-Address", "127.0.0.1:" + dead, "Http-Address", "http://127.0.0.1:" + dead + "/",
                "Proxy-Address", "127.0.0.1:" + dead);
        // When no stage connects, the error shows as a confirm box.
        h.waitFor("the connection error", 20000, () -> h.ui() != null && h.ui().confirmBox != null);
        // The title field is private, so it is read by reflection.
        Field title = unnamed.MessageDialog.class.getDeclaredField("title");
        title.setAccessible(true);
        assertEquals("程序异常", title.get(h.ui().confirmBox));
        assertTrue(!HexinMidlet.isLogIn);
    }

    /** Starts a second server, and the first with an address list naming it; the client on the first. */
    private QuoteServer[] startOnTwoServers() throws Exception {
        QuoteServer second = QuoteServer.start(0, 0);
        // the bundled data naming the second server, for the first one's address list
        QuoteServer first = QuoteServer.start(0, 0, Harness.dataWith("server|备用|127.0.0.1:" + second.getSocketPort()
                + "|http://127.0.0.1:" + second.getHttpPort() + "/\n"));
        h.start("Disclaimer-Enabled", "false", "Multi-Server", "true",
                "Socket-Address", "127.0.0.1:" + first.getSocketPort());
        h.awaitMainPage();
        // Two entries: the first server and the one its data names.
        assertEquals(2, ServerList.getInstance().size());
        return new QuoteServer[] {first, second};
    }

    @Test
    public void multiServerMovesToTheNextServerWhenTheFirstStops() throws Exception {
        QuoteServer[] servers = startOnTwoServers();
        QuoteServer first = servers[0];
        QuoteServer second = servers[1];
        // The passport is compared by reference, so any new login counts even with equal bytes.
        final byte[] passport = AppConfig.getPassport();
        first.stop();
        // the client moves on and logs in there (a new passport) before the page is asked for
        h.waitFor("a login on the second server", 20000, () -> AppConfig.getPassport() != null
                && AppConfig.getPassport() != passport && ServerList.getInstance().getSelected().getSocketAddress()
                .equals("127.0.0.1:" + second.getSocketPort()));
        Harness.pause(500);
        h.open("行情报价");
        h.awaitScreen("|600101|华新科技|", 20000);
        assertEquals("127.0.0.1:" + second.getSocketPort(), ServerList.getInstance().getSelected().getSocketAddress());
        second.stop();
    }

    @Test
    public void backFromTheSpeedTestKeepsTheServerInUse() throws Exception {
        QuoteServer first = startOnTwoServers()[0];
        h.open("系统");
        h.open("选择服务器");
        h.awaitForm("选择服务器", 5000);
        h.command("测速");
        // Waits for index 1, the second server, so both probes are done before going back.
        h.waitFor("the second server's speed", 20000, () -> h.choice().getString(1).endsWith("秒)"));
        h.command("返回");
        h.waitFor("the canvas back", 5000, () -> h.current() == h.ui());
        // failover moves on from the selected server: the one in use, not the last one probed
        assertEquals("127.0.0.1:" + first.getSocketPort(), ServerList.getInstance().getSelected().getSocketAddress());
    }
}
