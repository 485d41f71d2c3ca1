/*
 * Chooses, opens and replaces the app's network transport (a raw socket, direct HTTP, or HTTP
 * through a carrier WAP gateway) and passes its events and data to the MIDlet. dispatch reads
 * AppConfig.connectMode. Mode 1 uses one transport at a time, and as onEvent reports failures,
 * tryNextConnection walks through net types and servers. Modes 2 and 3 start ConnectWorker threads
 * on several channels at once. Workers report back through the static notifyAttempt, recordFailure
 * and finishConnection, which start new rounds, exit the MIDlet or install the first connection
 * that succeeds; the static stopped flag, cleared by dispatch, ends that race.
 */
package app;

import java.util.Vector;

import unnamed.ConnectionListener;
import unnamed.SocketTransport;
import unnamed.NetConnection;
import unnamed.ServerEntry;
import unnamed.HttpTransport;
import unnamed.ServerList;

public final class ConnectionManager implements ConnectionListener {
	/**
	 * The three transports are static and created on first use, so every ConnectionManager shares
	 * them. Direct and proxied HTTP are separate objects, so each keeps its own proxy setting and
	 * address.
	 */
	private SocketTransport getSocketConnection() {
		if (socketConnection == null) {
			socketConnection = new SocketTransport();
		}
		return socketConnection;
	}

	private HttpTransport getDirectConnection() {
		if (directConnection == null) {
			directConnection = new HttpTransport();
		}
		return directConnection;
	}

	private HttpTransport getProxyConnection() {
		if (proxyConnection == null) {
			proxyConnection = new HttpTransport();
		}
		return proxyConnection;
	}

	public ConnectionManager(HexinMidlet midlet) {
		this.midlet = midlet;
		serverList = ServerList.getInstance();
	}

	/**
	 * Nothing starts without a current connection; the runner works on its own thread so the
	 * caller is not blocked.
	 */
	public void startRunner() {
		if (this.currentConnection == null) {
			return;
		}		
		ConnectionRunner runner = new ConnectionRunner(this);
		Thread runnerThread = new Thread(runner);
		runnerThread.start();
	}

	public NetConnection getCurrentConnection() {
		return this.currentConnection;
	}

	/**
	 * A null argument leaves the previous connection in place. Registering this manager as
	 * listener is what routes the new transport's events to onEvent and its data to onReceive.
	 */
	private void setCurrentConnection(NetConnection currentConnection) {
		if (currentConnection == null) {
			return;
		}
		this.currentConnection = currentConnection;
		this.currentConnection.setListener(this);
	}

	public void cancelCurrent() {
		if (currentConnection != null) {
			currentConnection.cancel(0);
		}
	}

	/**
	 * Resets the per-dispatch state before choosing by mode; modes other than 1, 2 and 3 do
	 * nothing.
	 */
	public void dispatch() {
		stopped = false;
		// The login packet carries the request id of its time: build it again for each dispatch.
		loginPacket = null;
		// retryCount counts servers tried, starting at one for the first server.
		retryCount = 1;
		mode = AppConfig.connectMode;
		switch (mode) {
		case 1:
			if (currentConnection != null) {
				currentConnection.disconnect();
			}
			stage = 1;
			ServerEntry currentServer = serverList.getSelected();
			NetConnection conn = null;
			// Net types 1 and 4 leave conn null, so mode 1 then opens nothing.
			int type = AppConfig.getNetType();
			switch (type) {
			case 0:
				conn = getSocketConnection();
				conn.setAddress(AppConfig.socketAddress);
				break;
			case 2:

			case 3:
				// Cases 2 and 3 share this branch: type 2 uses the direct connection, type 3 the proxy
				// one.
				conn = (type == 2) ? getDirectConnection() : getProxyConnection();
				configureServer((HttpTransport) conn, AppConfig.getCarrier(), type);
				break;
			case 1:
			case 4:
				break;
			}
			if (conn != null) {
				conn.setServer(currentServer);
				setCurrentConnection(conn);
				// HTTP transports log in before the runner starts; the socket logs in later, when
				// onEvent sees event 1.
				if (conn instanceof HttpTransport) {
					if (!currentConnection.isLoggedIn()) {
						midlet.Login();
					}
				} else {
					HexinMidlet.GetUI().showStatus("请求数据中...");
				}
				startRunner();
			}
			break;
		case 2:
			launchWorkers();
			break;
		case 3:
			launchFullWorkers();
			break;
		}
	}

	public void onReceive(NetConnection conn, byte[] buffer, int len) {
		if (conn == null) {
			return;
		}
		// Data from a connection not in state 3 is dropped.
		if (conn.getState() != 3) {
			return;
		}
		midlet.OnReceive(buffer, len);
	}

	public synchronized void onEvent(NetConnection conn, int event) {
		if (conn == null) {
			return;
		}
		switch (event) {
		// Event -1 closes the connection and falls through into the -3 retry handling.
		case -1:
			conn.close();
		case -3:
			// With several servers each failure moves to the next server on the same net type,
			// until retryCount passes the server count; then the connection is closed and an error
			// is shown.
			if (AppConfig.multiServer) {
				retryCount++;
				if (retryCount <= serverList.size()) {
					HexinMidlet.GetUI().showStatus(AppConfig.reconnectMessage);
					tryNextConnection();
				} else {
					HexinMidlet.GetUI().hideStatus();
					currentConnection.close();
					HexinMidlet.GetUI().showConfirm("程序异常", AppConfig.errorMessage);
				}
				break;
			}
			// Otherwise each server gets three transports. Starting on socket (type 0), the first
			// failure moves stage 1 to 2 and tryNextConnection switches to direct HTTP. The second
			// failure moves to stage 3 and the proxy. The third picks the next server, resets
			// stage to 1 and cycles back to socket.
			switch (stage) {
			case 1:
				stage++;
				tryNextConnection();
				break;
			case 2:
				stage++;
				tryNextConnection();
				break;
			case 3:
				retryCount++;
				if (retryCount > serverList.size()) {
					HexinMidlet.GetUI().hideStatus();
					currentConnection.close();
					HexinMidlet.GetUI().showConfirm("程序异常", AppConfig.errorMessage);
					break;
				}
				stage = 1;
				int serverIndex = serverList.getSelectedIndex();
				ServerEntry server = serverList.getNext(serverIndex);
				// If getNext yields null, nothing is retried and no message is shown.
				if (server != null) {
					HexinMidlet.GetUI().showStatus(AppConfig.reconnectMessage);
					int nextIndex = serverList.indexOf(server);
					serverList.select(nextIndex);
					tryNextConnection();
				}
			}
			break;
		case 1:
			if (conn instanceof SocketTransport) {
				if (!conn.isLoggedIn()) {
					midlet.Login();
				}
			}
			break;
		case -4:	
			midlet.exit();	
			break;
		case 0: 
			// An HTTP transport logs in on event 0 when it is pending, or when it is in phase 0
			// while the MIDlet is connected; the pending flag is then cleared.
			if ((conn instanceof HttpTransport) && ((conn.isPending() && !HexinMidlet.GetMidlet().isConnected())
					|| (conn.getPhase() == 0 && HexinMidlet.GetMidlet().isConnected())
					|| (conn.isPending() && HexinMidlet.GetMidlet().isConnected()))) {
				if (!conn.isLoggedIn()) {
					midlet.Login();
				}
				conn.setPending(false);
			}
			break;
		}
	}

	private void tryNextConnection() {
		// A stage above 3 ends the single-server cycle.
		if (stage > 3 && !AppConfig.multiServer)
			return;
		// Another path has already connected, so the current connection is left alone; a connection that has
		// failed (no longer logged in) is replaced even though the MIDlet had been connected through it.
		if (HexinMidlet.GetMidlet().isConnected() && currentConnection.isLoggedIn())
			return;
		currentConnection.disconnect();
		int type = AppConfig.getNetType();
		// With several servers only the selection advances; the net type stays as it is.
		if (AppConfig.multiServer) {
			int serverIndex = serverList.getSelectedIndex();
			ServerEntry server = serverList.getNext(serverIndex);
			int nextIndex = serverList.indexOf(server);
			serverList.select(nextIndex);
		} else {
			// 依次切换 0/4 -> 2 -> 3 -> 0
			switch (type) {
			case 2:
				// Direct HTTP (type 2) moves to HTTP through the proxy as type 3.
				HttpTransport proxied = getProxyConnection();
				proxied.setUseProxy(true);
				configureServer(proxied, AppConfig.getCarrier(), 3);
				setCurrentConnection(proxied);
				type = 3;
				break;
			case 3:
				NetConnection socket = getSocketConnection();
				socket.setAddress(AppConfig.socketAddress);
				setCurrentConnection(socket);
				type = 0;
				break;
			case 0:
			case 4:
				HttpTransport direct = getDirectConnection();
				direct.setUseProxy(false);
				configureServer(direct, AppConfig.getCarrier(), 2);
				setCurrentConnection(direct);
				type = 2;
				break;
			default:
				break;
			}
			// The new type is saved, so the next call continues the cycle from it.
			AppConfig.setNetType(type);
		}
		ServerEntry selectedServer = serverList.getSelected();
		if (selectedServer != null) {
			currentConnection.setServer(selectedServer);
			if (currentConnection instanceof HttpTransport) {
				if (!currentConnection.isLoggedIn()) {
					midlet.Login();
				}
			}
			currentConnection.connect();
		}
	}

	private static void configureServer(HttpTransport connection, int carrier, int netType) {
		if (connection == null) {
			return;
		}
		String gateway;
		// 只有类型3设置代理地址
		if (netType == 3) {
			switch (carrier) {
			case 2:
				gateway = "10.0.0.200:80";
				break;
			case 3:
			case 1:
				gateway = "10.0.0.172:80";
				break;
			default:
				return;
			}
			connection.setProxy(proxyOr(gateway));
		}
		connection.setAddress(AppConfig.httpAddress);
	}

	/**
	 * The WAP gateway: the proxyAddress setting when there is one, else the carrier's default.
	 */
	private static String proxyOr(String carrierDefault) {
		if (AppConfig.proxyAddress != null && AppConfig.proxyAddress.length() > 0) {
			return AppConfig.proxyAddress;
		}
		return carrierDefault;
	}

	/**
	 * Mode 2 runs in two phases. First it starts one worker per HTTP channel (2 and 3); once both
	 * have replied, it starts one socket worker (channel 0). Every worker gets the same login
	 * packet, server and gateway.
	 */
	private void launchWorkers() {
		if (!prepareSession()) {
			return;
		}
		int[] order = secondaryPhase ? socketChannels : httpChannels;
		for (int i = 0; i < order.length; i++) {
			ConnectWorker worker = new ConnectWorker(this);
			workers.addElement(worker);
			ConnectWorker.setManager(worker, this);
			ConnectWorker.setLoginPacket(worker, loginPacket);
			ConnectWorker.setChannel(worker, order[i]);
			ConnectWorker.setServer(worker, currentServer);
			ConnectWorker.setProxyAddress(worker, proxyAddress);
			worker.start();
		}
	}

	private boolean prepareSession() {
		// Attempt records are kept when mode 2 enters its secondary phase, so replies from both
		// phases add up to allChannels.length.
		if (mode != 2 || !secondaryPhase) {
			if (connectedIds != null) {
				connectedIds.removeAllElements();
			}
			if (workers != null) {
				workers.removeAllElements();
			}
		}
		// An unknown carrier ends the round before any worker starts.
		int carrier = AppConfig.getCarrier();
		switch (carrier) {
		case 1:
			proxyAddress = "10.0.0.172:80";
			break;
		case 2:
			proxyAddress = "10.0.0.200:80";
			break;
		case 3:
			proxyAddress = "10.0.0.172:80";
			break;
		default:
			return false;
		}
		proxyAddress = proxyOr(proxyAddress);
		// The default server serves when none has been chosen, and in mode 2's socket phase. Later
		// rounds move to the next server and count it. With two servers and retryCount starting at
		// 1, the second round runs at 2, and the third returns false at 3.
		if (currentServer == null || secondaryPhase) {
			int defaultIndex = serverList.getDefaultIndex();
			currentServer = serverList.get(defaultIndex);
		} else {
			int currentIndex = serverList.indexOf(currentServer);
			currentServer = serverList.getNext(currentIndex);
			retryCount++;
		}
		if (currentServer == null || retryCount > serverList.size()) {
			return false;
		}
		// Built once per dispatch and marked persistent, since every worker sends the same packet.
		if (loginPacket == null) {
			loginPacket = midlet.getLoginPacket(false);
			loginPacket.setPersistent(true);
		}
		if (workers == null) {
			workers = new Vector();
		}
		return true;
	}

	/**
	 * Mode 3 races all three channels in each round.
	 */
	private synchronized void launchFullWorkers() {
		if (!prepareSession()) {
			return;
		}
		for (int i = 0; i < allChannels.length; i++) {
			ConnectWorker worker = new ConnectWorker(this);
			workers.addElement(worker);
			
			ConnectWorker.setManager(worker, this);
			ConnectWorker.setLoginPacket(worker, loginPacket);
			ConnectWorker.setChannel(worker, allChannels[i]);
			ConnectWorker.setServer(worker, currentServer);
			ConnectWorker.setProxyAddress(worker, proxyAddress);
			worker.start();
		}
	}

	private synchronized void recordAttempt(int id) {
		// Late reports after a winner are ignored. Ids are stored as strings, and an id already
		// recorded as connected or failed is not added again.
		if (stopped) {
			return;
		}
		if (connectedIds == null) {
			connectedIds = new Vector();
		}
		if (!connectedIds.contains("" + id) && (failedIds == null || !failedIds.contains("" + id))) {
			connectedIds.addElement("" + id);
		}
		int totalAttempts = connectedIds.size() + (failedIds != null ? failedIds.size() : 0);

		// 所有通道都已回应，重新发起
		if (totalAttempts == allChannels.length) {
			switch (mode) {
			case 2:
				secondaryPhase = false;
				launchWorkers();
				break;
			case 3:
				launchFullWorkers();	
				break;
			}
			return;
		}
		
		if (!secondaryPhase && totalAttempts == httpChannels.length && mode == 2) {
			secondaryPhase = true;
			launchWorkers();
		}
	}

	static void notifyAttempt(ConnectionManager manager, int id) {
		manager.recordAttempt(id);
	}

	/**
	 * Once every channel has failed the MIDlet exits; otherwise the failure counts toward the
	 * round total through recordAttempt.
	 */
	static void recordFailure(ConnectionManager manager, int id) {
		if (stopped)
			return;

		if (manager.failedIds == null) {
			manager.failedIds = new Vector();
		}
		if (!manager.failedIds.contains("" + id)) {
			manager.failedIds.addElement("" + id);
		}

		if (manager.failedIds.size() == allChannels.length) {
			manager.midlet.exit();
			return;
		}

		manager.recordAttempt(id);
	}

	static void finishConnection(ConnectionManager manager, NetConnection conn) {
		// The synchronized test-and-set lets only the first successful connection win; later calls
		// and null connections return.
		synchronized (manager) {
			if (stopped) {
				return;
			}
			if (conn == null) {
				return;
			}
			stopped = true;
		}
		// The losing workers' connections are closed, which also ends their threads.
		for (int i = 0; i < manager.workers.size(); i++) {
			ConnectWorker.closeUnless((ConnectWorker) manager.workers.elementAt(i), conn);
		}
		manager.workers.removeAllElements();
		// The net type is saved from the winner: proxied HTTP becomes 3, direct HTTP 2, and the
		// socket 0.
		if (conn instanceof HttpTransport) {
			if (((HttpTransport) conn).usesProxy()) {
				AppConfig.setNetType(3);
			} else {
				AppConfig.setNetType(2);
			}
		} else {
			AppConfig.setNetType(0);
		}
		manager.setCurrentConnection(conn);
		manager.currentConnection.activate();
	}

	private unnamed.ServerList serverList;
	private unnamed.NetConnection currentConnection;
	private HexinMidlet midlet;
	/**
	 * Step of the single-server fallback, from 1 to 3.
	 */
	private int stage = 0;
	private int retryCount = 0;
	private static SocketTransport socketConnection = null;
	private static unnamed.HttpTransport directConnection = null;
	private static unnamed.HttpTransport proxyConnection = null;
	private static final int httpChannels[] = {2, 3};
	private static final int socketChannels[] = {0};
	/**
	 * Its length is the number of distinct replies that closes a round.
	 */
	private static final int allChannels[] = {0, 3, 2};
	private static DataPacket loginPacket = null;
	private unnamed.ServerEntry currentServer = null;
	private String proxyAddress;
	private int mode;
	private boolean secondaryPhase = false;
	/**
	 * Static and volatile because worker threads and the static report methods all read it;
	 * dispatch clears it and finishConnection sets it.
	 */
	public static volatile boolean stopped = false;
	private Vector connectedIds = new Vector();
	private Vector failedIds = new Vector();
	private Vector workers = new Vector();
	public static boolean sendEnabled = true;
	public static boolean receiveEnabled = true;
}
