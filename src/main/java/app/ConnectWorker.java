package app;

import unnamed.HttpClient;
import unnamed.SocketClient;

final class ConnectWorker extends Thread implements unnamed.ConnectionListener {
    private ConnectionManager listener;
    private DataPacket stream;
    private int mode;
    private String path;
    private unnamed.PageItem data;
    private volatile unnamed.NetConnection connection;

    ConnectWorker(ConnectionManager manager) {
    }

    public final void run() {
        switch (this.mode) {
            case 0: {
                this.connection = new SocketClient(this, this.stream);
                this.connection.setOption(AppConfig.socketOption);
                break;
            }
            case 2:
            case 3: {
                HttpClient http = new HttpClient(this);
                if (this.mode == 3) {
                    http.setProxy(this.path);
                }
                http.setOption(AppConfig.httpOption);
                this.connection = http;
                http.setBody(this.stream.getBuffer(), this.stream.size());
                break;
            }
        }
        if (this.connection != null) {
            this.connection.setServer(this.data);
            this.connection.execute();
        }
    }

    public final void onReceive(unnamed.NetConnection conn, byte[] payload, int error) {

    }

    public final synchronized void onEvent(unnamed.NetConnection conn, int status) {
        switch (status) {
            case -4: {
                ConnectionManager.recordFailure(this.listener, this.mode);
                break;
            }
            case -3: {
                ConnectionManager.notifyAttempt(this.listener, this.mode);
                break;
            }
            case -1: {
                ConnectionManager.notifyAttempt(this.listener, this.mode);
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                ConnectionManager.finishConnection(this.listener, conn);
            }
        }
    }

    static ConnectionManager setManager(ConnectWorker worker, ConnectionManager manager) {
        worker.listener = manager;
        return manager;
    }

    static DataPacket setLoginPacket(ConnectWorker worker, DataPacket stream) {
        worker.stream = stream;
        return stream;
    }

    static int setChannel(ConnectWorker worker, int mode) {
        worker.mode = mode;
        return mode;
    }

    static unnamed.PageItem setServer(ConnectWorker worker, unnamed.PageItem data) {
        worker.data = data;
        return data;
    }

    static String setProxyAddress(ConnectWorker worker, String path) {
        worker.path = path;
        return path;
    }

    static void closeUnless(ConnectWorker worker, unnamed.NetConnection winner) {
        unnamed.NetConnection conn = worker.connection;
        if (conn != null && conn != winner) {
            conn.close();
        }
    }
}
