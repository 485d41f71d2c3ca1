/*
 * Starts the client through the Harness with different start-up properties and checks where each
 * start leads: the main page logged in over a socket, the disclaimer's accept and decline, exit
 * from the main page, settings kept across a restart, and a retry after a first connection that
 * fails. The restart test runs its first branch when h.run is 1 and its second on the later start.
 * The end of the MIDlet is checked by polling h.ended.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;

import stubs.QuoteServer;
import unnamed.SocketTransport;

/** Start-up to the first page, the disclaimer, settings kept over a restart, and exit. */
public class StartupTest {
    @Rule
    public final Harness h = new Harness();

    @Test
    public void startsToTheFirstPageLoggedInOverSocket() throws Exception {
        h.start("Disclaimer-Enabled", "false");
        PageCanvas ui = h.awaitMainPage();
        // The main page's title is the name of the first page record.
        assertEquals(AppConfig.pages[0].name, ui.title);
        // A passport is held once the login over the socket has gone through.
        assertTrue(AppConfig.hasPassport());
        assertTrue(HexinMidlet.netManager.getCurrentConnection() instanceof SocketTransport);
        // the login info's fields each end in "||", so the JAD's HexinInfo after the locale stands as its own
        String info = DataPacket.readStringAt(HexinMidlet.GetMidlet().getLoginPacket(true).toByteArray(), 20);
        assertTrue(info, info.endsWith("||" + HexinMidlet.GetMidlet().GetHexinInfo() + "||"));
    }

    @Test
    public void acceptingTheDisclaimerGoesOn() throws Exception {
        h.start();
        h.awaitForm("免责条款", 10000);
        h.command("同意");
        h.awaitMainPage();
    }

    @Test
    public void decliningTheDisclaimerEndsTheMidlet() throws Exception {
        h.start();
        h.awaitForm("免责条款", 10000);
        h.command("不同意");
        // h.ended is polled until it returns true or 10 s pass.
        h.waitFor("the MIDlet to end", 10000, h::ended);
    }

    @Test
    public void exitFromTheMainPageEndsTheMidlet() throws Exception {
        h.start("Disclaimer-Enabled", "false");
        h.awaitMainPage();
        // The right soft key on the main page asks for the exit confirmation.
        h.key(AppConfig.keySoftRight);
        h.awaitForm("退出", 5000);
        h.command("确定");
        h.waitFor("the MIDlet to end", 10000, h::ended);
    }

    @Test
    public void settingsAreKeptOverARestart() throws Exception {
        // Network-Style and Server-Style 3 bring up the network and server forms on the first
        // start.
        h.start("Network-Style", "3", "Server-Style", "3");
        if (h.run == 1) {
            h.awaitForm("免责条款", 10000);
            h.command("同意");
            h.awaitForm("网络设置", 10000);
            // Choice index 1 in the network form is what leads to net type 2 and the HTTP
            // transport on the later start.
            h.choice().setSelectedIndex(1, true);
            h.command("确定");
            h.awaitForm("选择服务器", 10000);
            h.command("连接");
            h.awaitMainPage();
            // After h.restart the later start takes the branch below.
            h.restart();
            return;
        }
        // a later start: no disclaimer, no setup forms (a passport is kept), straight to the main page over HTTP
        h.awaitMainPage();
        assertEquals(2, AppConfig.getNetType());
        assertTrue(HexinMidlet.netManager.getCurrentConnection() instanceof unnamed.HttpTransport);
    }

    @Test
    public void aFirstStartThatCannotConnectLeadsToTheNetworkSettingsAndANewTry() throws Exception {
        // Binding port 0 and closing at once yields two free ports with nothing listening, so the
        // first connection fails.
        ServerSocket socket = new ServerSocket(0);
        ServerSocket http = new ServerSocket(0);
        socket.close();
        http.close();
        String httpAddress = "127.0.0.1:" + http.getLocalPort();
        h.start("Disclaimer-Enabled", "false", "Network-Style", "3",
                "Socket-Address", "127.0.0.1:" + socket.getLocalPort(),
                "Http-Address", "http://" + httpAddress + "/", "Proxy-Address", httpAddress);
        h.awaitForm("网络设置", 10000);
        h.command("确定");
        // 30 s gives the failed connection attempts time to end in the error box.
        h.awaitScreen("程序异常", 30000);
        // the box's 确定 button
        h.key(AppConfig.keySelect);
        h.awaitForm("网络设置", 5000);
        // A server started on those same ports lets the second try succeed.
        QuoteServer.start(socket.getLocalPort(), http.getLocalPort());
        h.choice().setSelectedIndex(0, true);
        h.command("确定");
        h.awaitMainPage();
    }
}
