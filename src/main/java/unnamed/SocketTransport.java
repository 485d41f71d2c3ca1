/*
 * Runs one socket session per execute call. It opens the address as a socket URL, publishes the
 * streams under the object lock and writes any queued packets. It then hands each reply frame to
 * deliver until the session stops being current, the server closes the connection, or deliver
 * returns false. The object lock guards only the stream fields, which release swaps out and
 * closes; writing uses writeLock.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Socket transport (net type 0): "socket://host:port", request frames written as they are sent,
 * reply frames read one after another until the connection closes.
 */
public class SocketTransport extends NetConnection {
    private SocketConnection socket;
    private DataInputStream in;
    private OutputStream out;
    private int outSession;
    /**
     * Separate from the object lock, so two flush calls cannot interleave packet bytes and a slow
     * write never holds up release.
     */
    private final Object writeLock = new Object();

    public SocketTransport() {
    }

    protected String addressOf(ServerEntry server) {
        return server.getSocketAddress();
    }

    protected void execute(int s) {
        SocketConnection sc = null;
        DataInputStream din = null;
        OutputStream dout = null;
        try {
            String target;
            int opt;
            synchronized (this) {
                target = address;
                opt = option;
            }
            if (target == null) {
                throw new IOException("no address");
            }
            sc = (SocketConnection) Connector.open(target.startsWith("socket://") ? target
                    : "socket://" + target, Connector.READ_WRITE, true);
            if (opt > 0) {
                sc.setSocketOption(SocketConnection.KEEPALIVE, opt);
            }
            din = sc.openDataInputStream();
            dout = sc.openOutputStream();
            synchronized (this) {
                if (!enter(s, 2)) {
                    return;
                }
                socket = sc;
                in = din;
                out = dout;
                outSession = s;
            }
            // Packets queued before the socket opened are written now, since flush returns without
            // taking any packets while out is null.
            flush();
            raise(s, 1);
            while (isCurrent(s)) {
                byte[] frame = readFrame(din);
                if (frame == null) {
                    throw new IOException("closed by server");
                }
                if (!deliver(s, frame)) {
                    break;
                }
            }
        } catch (Exception e) {
            fail(s, e);
        } finally {
            // While the session is still current, the streams stay open in the fields for release
            // to close.
            if (!isCurrent(s)) {
                closeAll(sc, din, dout);
            }
        }
    }

    protected void flush() {
        OutputStream o;
        int s;
        synchronized (this) {
            o = out;
            s = outSession;
        }
        if (o == null) {
            return;
        }
        try {
            synchronized (writeLock) {
                byte[] packet;
                while ((packet = nextPacket()) != null) {
                    o.write(packet, 0, packet.length);
                }
                o.flush();
            }
        } catch (IOException e) {
            // The failure is reported against the session captured together with the stream, not
            // whatever session is current now.
            fail(s, -1, 2);
        }
    }

    protected void release() {
        SocketConnection sc;
        DataInputStream din;
        OutputStream dout;
        synchronized (this) {
            sc = socket;
            din = in;
            dout = out;
            socket = null;
            in = null;
            out = null;
        }
        closeAll(sc, din, dout);
    }
}
