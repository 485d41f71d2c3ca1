/*
 * Runs one login connection attempt on its own thread and passes the connection's events to a
 * ConnectionManager. The static setters store the manager, login packet, channel, server and proxy
 * on the worker. They must be called before start(), because run() reads these fields once to
 * build the client. The connection field is volatile because closeUnless may read it from another
 * thread.
 */
package app;

import unnamed.HttpClient;
import unnamed.SocketClient;

final class ConnectWorker extends Thread implements unnamed.ConnectionListener {
    private ConnectionManager manager;
    private DataPacket loginPacket;
    private int channel;
    private String proxyAddress;
    private unnamed.ServerEntry server;
    private volatile unnamed.NetConnection connection;

    ConnectWorker(ConnectionManager manager) {
    }

    public final void run() {
        // Channel 0 uses a socket client that takes the login packet directly, 2 uses plain HTTP
        // and 3 uses HTTP through proxyAddress. Any other value leaves connection null, so run()
        // ends without connecting.
        switch (this.channel) {
            case 0: {
                this.connection = new SocketClient(this, this.loginPacket);
                this.connection.setOption(AppConfig.socketOption);
                break;
            }
            case 2:
            case 3: {
                HttpClient http = new HttpClient(this);
                if (this.channel == 3) {
                    http.setProxy(this.proxyAddress);
                }
                http.setOption(AppConfig.httpOption);
                this.connection = http;
                http.setBody(this.loginPacket.getBuffer(), this.loginPacket.size());
                break;
            }
        }
        if (this.connection != null) {
            this.connection.setServer(this.server);
            this.connection.execute();
        }
    }

    public final void onReceive(unnamed.NetConnection conn, byte[] payload, int len) {

    }

    /**
     * Synchronized so events from the connection are handled one at a time. -4 records a failure
     * for this channel, -3 and -1 report an attempt, and 2 hands the connection to
     * finishConnection. 1 and any other code are ignored.
     */
    public final synchronized void onEvent(unnamed.NetConnection conn, int event) {
        switch (event) {
            case -4: {
                ConnectionManager.recordFailure(this.manager, this.channel);
                break;
            }
            case -3: {
                ConnectionManager.notifyAttempt(this.manager, this.channel);
                break;
            }
            case -1: {
                ConnectionManager.notifyAttempt(this.manager, this.channel);
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                ConnectionManager.finishConnection(this.manager, conn);
            }
        }
    }

    static ConnectionManager setManager(ConnectWorker worker, ConnectionManager manager) {
        worker.manager = manager;
        return manager;
    }

    static DataPacket setLoginPacket(ConnectWorker worker, DataPacket loginPacket) {
        worker.loginPacket = loginPacket;
        return loginPacket;
    }

    static int setChannel(ConnectWorker worker, int channel) {
        worker.channel = channel;
        return channel;
    }

    static unnamed.ServerEntry setServer(ConnectWorker worker, unnamed.ServerEntry server) {
        worker.server = server;
        return server;
    }

    static String setProxyAddress(ConnectWorker worker, String proxyAddress) {
        worker.proxyAddress = proxyAddress;
        return proxyAddress;
    }

    /**
     * Closes this worker's connection unless it is the given one. A null connection (not built
     * yet, or an unknown channel) is skipped.
     */
    static void closeUnless(ConnectWorker worker, unnamed.NetConnection winner) {
        unnamed.NetConnection conn = worker.connection;
        if (conn != null && conn != winner) {
            conn.close();
        }
    }
}
