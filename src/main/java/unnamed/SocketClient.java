package unnamed;

import app.DataPacket;

/**
 * Socket connection made with its listener and a first request, written as soon as the socket
 * is open (ConnectWorker's login packet, ConnectionMonitor's speed probe).
 */
public class SocketClient extends SocketTransport {
    public SocketClient() {
    }

    public SocketClient(ConnectionListener listener, DataPacket initial) {
        // Set before the first request goes out, so the listener is in place for its reply.
        setListener(listener);
        if (initial != null) {
            initial.send(this);
        }
    }
}
