/*
 * Drives the MIDlet through its start-up network and server forms and checks the connection that
 * follows: HTTP after a network choice, a ready server after a speed test, and the next server of
 * the address list when the first refuses connections.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;

import unnamed.ServerStore;
import unnamed.HttpTransport;
import unnamed.ServerList;

/** Network and server choice, and failover. */
public class ConnectTest {
    @Rule
    public final Harness h = new Harness();

    @Test
    public void networkChoiceIsUsedToConnect() throws Exception {
        h.start("Disclaimer-Enabled", "false", "Network-Style", "1");
        h.awaitForm("网络设置", 10000);
        // The second network entry; the assertions below expect it to give net type 2 over HTTP.
        h.choice().setSelectedIndex(1, true);
        h.command("确定");
        h.awaitMainPage();
        assertEquals(2, AppConfig.getNetType());
        assertTrue(HexinMidlet.netManager.getCurrentConnection() instanceof HttpTransport);
    }

    @Test
    public void serverChoiceWithSpeedTest() throws Exception {
        h.start("Disclaimer-Enabled", "false", "Server-Style", "1");
        h.awaitForm("选择服务器", 10000);
        h.command("测速");
        // An entry's text ends in "秒)" once its speed has been measured.
        h.waitFor("a speed result", 15000, () -> h.choice().getString(0).endsWith("秒)"));
        h.command("连接");
        h.awaitMainPage();
        assertTrue(AppConfig.serverReady);
    }

    @Test
    public void failsOverToTheNextServer() throws Exception {
        // Binding port 0 gets a free port, and closing it leaves nothing listening, so connections
        // there are refused.
        ServerSocket s = new ServerSocket(0);
        int dead = s.getLocalPort();
        s.close();
        h.start("Disclaimer-Enabled", "false", "Network-Style", "1", "Multi-Server", "true",
                "Socket-Address", "127.0.0.1:" + dead);
        h.awaitForm("网络设置", 10000);
        // two servers, the first not answering, as a login reply's address list gives them
        String list = "dead;127.0.0.1:" + dead + ";http://127.0.0.1:" + dead + "/\n"
                + "live;127.0.0.1:" + h.server.getSocketPort() + ";http://127.0.0.1:" + h.server.getHttpPort() + "/\n";
        ServerStore.getInstance().loadAddresses(list.getBytes("UTF-16LE"));
        // The dead server is selected, so reaching the main page needs failover to the live one.
        assertEquals(0, ServerList.getInstance().getSelectedIndex());
        h.command("确定");
        h.awaitMainPage();
    }
}
