/*
 * Sends one HTTP POST per packet taken from the NetConnection queue. execute loops on waitPacket,
 * and each exchange opens the connection, posts the packet, reads the whole reply body and passes
 * the frames in it to deliver. Every step carries the session number s; when isCurrent(s) is
 * false, the new connection or stream is closed and the loop ends. The live connection and stream
 * sit in fields under the object lock, and release takes them out there before closing them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP transport: one POST per request frame, the frame as the body; the reply body holds one or
 * more reply frames. Direct (net type 2) to the target URL; through the WAP proxy (net type 3) to
 * the proxy with the target's path, and the target's host:port in X-Online-Host.
 */
public class HttpTransport extends NetConnection {
    private String proxy;
    private boolean useProxy;
    private HttpConnection http;
    private InputStream in;

    public HttpTransport() {
    }

    /**
     * The WAP gateway (host:port); also switches the proxy on.
     */
    public synchronized void setProxy(String hostPort) {
        proxy = hostPort;
        // usesProxy also needs a non-null gateway, so setUseProxy(true) alone has no effect until
        // setProxy has run.
        useProxy = true;
    }

    public synchronized void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public synchronized boolean usesProxy() {
        return useProxy && proxy != null;
    }

    protected String addressOf(ServerEntry server) {
        return server.getHttpAddress();
    }

    protected void execute(int s) {
        try {
            // Event 0 is raised before the first packet and after each exchange that completes.
            raise(s, 0);
            byte[] packet;
            // A null packet, or an exchange that returns false, ends the loop.
            while ((packet = waitPacket(s)) != null) {
                if (!exchange(s, packet)) {
                    break;
                }
                raise(s, 0);
            }
        } catch (Exception e) {
            // Any exception thrown by the loop, IOException included, goes to fail with the
            // session.
            fail(s, e);
        }
    }

    private boolean exchange(int s, byte[] packet) throws IOException {
        String target;
        String via;
        boolean timeouts;
        synchronized (this) {
            // Address, gateway and option are read together under the lock, so one exchange uses a
            // matching set. A nonzero option turns on the timeouts flag of Connector.open.
            target = address;
            via = usesProxy() ? proxy : null;
            timeouts = option != 0;
        }
        if (target == null) {
            throw new IOException("no address");
        }
        if (target.startsWith("http://")) {
            target = target.substring(7);
        }
        int slash = target.indexOf('/');
        String hostPort = slash < 0 ? target : target.substring(0, slash);
        String path = slash < 0 ? "/" : target.substring(slash);
        int state = getState();
        // State 1 is passed on as 2 and any other state unchanged; a false result stops the
        // exchange.
        if (!enter(s, state == 1 ? 2 : state)) {
            return false;
        }
        // Through the proxy the URL is the gateway plus the target's path; X-Online-Host below
        // carries the real host:port.
        HttpConnection hc = (HttpConnection) Connector.open("http://" + (via != null ? via : hostPort)
                + path, Connector.READ_WRITE, timeouts);
        // attach closes hc and returns false once the session is no longer current.
        if (!attach(s, hc)) {
            return false;
        }
        hc.setRequestMethod(HttpConnection.POST);
        if (via != null) {
            hc.setRequestProperty("X-Online-Host", hostPort);
        }
        hc.setRequestProperty("Content-Type", "application/octet-stream");
        hc.setRequestProperty("Content-Length", String.valueOf(packet.length));
        OutputStream os = hc.openOutputStream();
        os.write(packet, 0, packet.length);
        os.close();
        if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
            // Any reply code other than 200 calls fail(s, -1, 3) and ends the loop.
            fail(s, -1, 3);
            return false;
        }
        InputStream is = hc.openInputStream();
        synchronized (this) {
            // The stream is stored only while the session is current; otherwise it is closed here.
            if (!isCurrent(s)) {
                is.close();
                return false;
            }
            in = is;
        }
        byte[] body;
        int length = (int) hc.getLength();
        // With a known length, readFully reads exactly that many bytes and throws EOFException if
        // the body is shorter. With an unknown length, getLength gives -1 and the body is read in
        // 1 KB chunks until read stops returning bytes.
        if (length >= 0) {
            body = new byte[length];
            new DataInputStream(is).readFully(body);
        } else {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = is.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            body = buffer.toByteArray();
        }
        // The connection is closed before the frames are delivered.
        release();
        DataInputStream frames = new DataInputStream(new ByteArrayInputStream(body));
        byte[] frame;
        // A null from readFrame ends the splitting; a false from deliver ends the loop.
        while ((frame = readFrame(frames)) != null) {
            if (!deliver(s, frame)) {
                return false;
            }
        }
        return true;
    }

    private synchronized boolean attach(int s, HttpConnection hc) throws IOException {
        if (!isCurrent(s)) {
            hc.close();
            return false;
        }
        http = hc;
        return true;
    }

    /**
     * Wakes the exchange loop for a newly queued frame.
     */
    protected synchronized void flush() {
        notifyAll();
    }

    protected void release() {
        HttpConnection hc;
        InputStream is;
        synchronized (this) {
            // The fields are cleared under the lock and closed outside it, so a second call finds
            // null.
            hc = http;
            is = in;
            http = null;
            in = null;
        }
        closeAll(hc, is, null);
    }
}
