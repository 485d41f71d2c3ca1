package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

import app.ConnectionMonitor;
import app.DataPacket;

/**
 * One transport connection to a server. The connection keeps one target address, a queue of
 * request frames, a state and a listener; replies are split into frames (16-byte header:
 * hdrLen, id, flag, pageId, dataLen) and handed to the listener one frame at a time.
 * <p>
 * States: 0 idle, 1 connecting, 2 connected and waiting for the first reply, 3 online, -5 online
 * with a reply outstanding, -1 failed. Events: 1 socket opened, 0 HTTP ready for the next
 * exchange, 2 reply received, -1 failed, -3 timed out, -4 network access refused.
 * <p>
 * Each start opens a new session; a thread whose session has been closed stops without raising
 * events, so close() and a new connect() may follow each other from any thread.
 */
public abstract class NetConnection {
    /**
     * One Timer for all connections, created on first use.
     */
    private static Timer timer;

    private int state = 0;
    private ConnectionListener listener;
    protected String address;
    protected int option;
    // Set while the connection is a ConnectionMonitor probe.
    private boolean probing;
    private boolean autoReconnect;
    private boolean loggedIn;
    private boolean pending = true;
    private boolean restartOnSend;
    private int phase;
    private int timeout = 30000;
    private ConnectionWatchdog watchdog;
    private final Vector queue = new Vector();
    /**
     * Raised by every begin() and close(); a thread holding an older value finds itself stale and
     * stops.
     */
    private int session;
    private boolean running;

    /**
     * Runs one session of this connection in the calling thread until it is closed or fails.
     */
    protected abstract void execute(int session);

    /**
     * Closes the transport resources of the current session.
     */
    protected abstract void release();

    /**
     * Writes out queued frames, or wakes the thread that does.
     */
    protected abstract void flush();

    /**
     * The address of a server entry that suits this transport.
     */
    protected abstract String addressOf(ServerEntry server);

    /**
     * Synchronized on the class so two connections cannot create two timers.
     */
    private static synchronized Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    /**
     * Runs a new session in the calling thread until it ends.
     */
    public void execute() {
        execute(begin());
    }

    /**
     * Starts a session in a new thread.
     */
    public void connect() {
        // The session is begun in the caller's thread, so a close() right after connect() already
        // ends it before the thread runs.
        final int s = begin();
        new Thread() {
            public void run() {
                execute(s);
            }
        }.start();
    }

    public void open() {
        connect();
    }

    public void reconnect() {
        connect();
    }

    /**
     * Closes the connection without raising an event; queued frames are dropped.
     */
    public void close() {
        synchronized (this) {
            // Raising the session before stop() makes the running thread's checks fail; release()
            // runs outside the lock because closing a stream can block.
            session++;
            stop(0);
        }
        release();
    }

    public void disconnect() {
        close();
    }

    /**
     * Aborts the exchange and closes; the next frame sent starts the connection again.
     */
    public void cancel(int newState) {
        // close() comes first because stop() sets the state to 0; the new state and the restart
        // flag are set after it.
        close();
        synchronized (this) {
            state = newState;
            restartOnSend = true;
        }
    }

    /**
     * Queues one request frame; a request of kind 7 (login) marks the connection logged in.
     */
    public void send(byte[] data, int len) {
        // The frame is copied, so the caller may reuse its buffer.
        byte[] packet = new byte[len];
        System.arraycopy(data, 0, packet, 0, len);
        boolean start;
        synchronized (this) {
            // The kind is read from bits 16-19 of the 4 bytes at offset 6, so at least 10 bytes
            // are needed; 0x00070000 in those bits marks login.
            if (len >= 10 && (DataPacket.readInt(packet, 6, 4) & 0x000F0000) == 0x00070000) {
                loggedIn = true;
            }
            queue.addElement(packet);
            // A send restarts the connection only after cancel() and while no session runs.
            start = restartOnSend && !running;
            // While online a new request means a reply outstanding: state -5 and the watchdog
            // restarts, so onTimeout() can fail it.
            if (running && (state == 3 || state == -5)) {
                state = -5;
                arm();
            }
        }
        // connect() and flush() run outside the lock.
        if (start) {
            connect();
        } else {
            flush();
        }
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void setState(int state) {
        this.state = state;
    }

    public synchronized void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public synchronized void setAddress(String address) {
        this.address = address;
    }

    /**
     * Takes the address of a server entry; null or an entry without an address for this
     * transport keeps the current one.
     */
    public synchronized void setServer(ServerEntry server) {
        if (server != null && addressOf(server) != null) {
            this.address = addressOf(server);
        }
    }

    public synchronized void setOption(int option) {
        this.option = option;
    }

    public synchronized void setProbing(boolean probing) {
        this.probing = probing;
    }

    /**
     * The probe flag written by setProbing.
     */
    public synchronized boolean isProbing() {
        return probing;
    }

    public synchronized void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    public synchronized boolean isPending() {
        return pending;
    }

    public synchronized void setPending(boolean pending) {
        this.pending = pending;
    }

    public synchronized int getPhase() {
        return phase;
    }

    /**
     * The connection has won a connect race and is now the application's connection.
     */
    public synchronized void activate() {
        probing = false;
        pending = false;
    }

    /**
     * Sets the watchdog time and restarts it for a running connection.
     */
    public synchronized void setTimeout(int ms) {
        timeout = ms;
        // Without a running session the new time takes effect at the next enter().
        if (running) {
            arm();
        }
    }

    /**
     * Watchdog expired while online: a reply outstanding is a timeout, an idle connection stays.
     */
    void onTimeout() {
        expire(true, -3);
    }

    /**
     * Watchdog expired while connecting or waiting for the first reply.
     */
    void handleFailure() {
        expire(false, -1);
    }

    /**
     * Fails the running session with the given event (status 1); with waitingOnly, only while a
     * reply is outstanding.
     */
    private void expire(boolean waitingOnly, int event) {
        int s;
        synchronized (this) {
            // Expiry after the session ended is ignored; with waitingOnly, also while no reply is
            // outstanding.
            if (!running || (waitingOnly && state != -5)) {
                return;
            }
            // The session is captured so fail() ignores the expiry if a new session started
            // meanwhile.
            s = session;
        }
        fail(s, event, 1);
    }

    /**
     * Frames queued before begin() are kept; only stop() drops the queue.
     */
    private synchronized int begin() {
        session++;
        running = true;
        restartOnSend = false;
        pending = true;
        phase = 0;
        state = 1;
        return session;
    }

    protected final synchronized boolean isCurrent(int s) {
        return running && s == session;
    }

    /**
     * Moves a running session to the given state and restarts the watchdog.
     */
    protected final synchronized boolean enter(int s, int newState) {
        if (!isCurrent(s)) {
            return false;
        }
        state = newState;
        arm();
        return true;
    }

    protected final synchronized byte[] nextPacket() {
        if (queue.size() == 0) {
            return null;
        }
        byte[] packet = (byte[]) queue.elementAt(0);
        queue.removeElementAt(0);
        return packet;
    }

    /**
     * Waits for the next queued frame; null once the session has ended.
     */
    protected final synchronized byte[] waitPacket(int s) {
        // Woken by flush() or stop(); an interrupt ends the wait with null, which ends the
        // exchange loop.
        while (isCurrent(s) && queue.size() == 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return isCurrent(s) ? nextPacket() : null;
    }

    protected final void raise(int s, int event) {
        ConnectionListener l;
        synchronized (this) {
            // Only the session number is checked, not running, so fail() can still raise its event
            // after stop(). A probe raises no events.
            if (s != session || probing) {
                return;
            }
            l = listener;
        }
        if (l != null) {
            l.onEvent(this, event);
        }
    }

    /**
     * Hands one reply frame over: state 3, event 2, then the listener of that moment.
     */
    protected final boolean deliver(int s, byte[] frame) {
        if (!enter(s, 3)) {
            return false;
        }
        synchronized (this) {
            // Counts frames delivered in this session; fail() reconnects only when it is above 0.
            phase++;
        }
        raise(s, 2);
        ConnectionListener l;
        synchronized (this) {
            // Checked again because the listener may close or restart the connection during
            // onEvent.
            if (s != session) {
                return false;
            }
            l = listener;
        }
        if (l != null) {
            l.onReceive(this, frame, frame.length);
        }
        return true;
    }

    /**
     * Ends a session after an error. A probe reports to ConnectionMonitor (status 1 timeout,
     * 2 failed, 3 unavailable, 4 refused); a connection with auto-reconnect that had been
     * online opens again; otherwise the listener gets the event.
     */
    protected final void fail(int s, int event, int status) {
        boolean probe;
        boolean again;
        synchronized (this) {
            // Only the first failure of a session acts; later ones and those of stale threads
            // return here.
            if (!isCurrent(s)) {
                return;
            }
            stop(-1);
            probe = probing;
            // begin() resets phase, so a session that fails before any reply frame is never
            // reopened automatically.
            again = autoReconnect && phase > 0;
        }
        // Resources are closed outside the lock; the queue was dropped by stop(), so a reconnect
        // starts empty.
        release();
        if (probe) {
            ConnectionMonitor.getInstance().setStatus(false, status);
        } else if (again) {
            connect();
        } else {
            raise(s, event);
        }
    }

    /**
     * Ends a session after the exception that stopped it: refused -4/4, not found -4/3, timed
     * out -3/1, anything else -1/2.
     */
    protected final void fail(int s, Exception e) {
        // ConnectionNotFoundException and InterruptedIOException are IOExceptions, so they are
        // tested before the catch-all.
        if (e instanceof SecurityException) {
            fail(s, -4, 4);
        } else if (e instanceof ConnectionNotFoundException) {
            fail(s, -4, 3);
        } else if (e instanceof InterruptedIOException) {
            fail(s, -3, 1);
        } else {
            fail(s, -1, 2);
        }
    }

    /**
     * Closes the given streams and connection (any may be null), ignoring errors.
     */
    protected static void closeAll(Connection c, InputStream in, OutputStream out) {
        // Output, then input, then the connection, each in its own try so one failing close does
        // not skip the rest.
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Ends the running session in the given state: queue dropped, watchdog off, waiters woken.
     * Called with the lock held.
     */
    private void stop(int newState) {
        running = false;
        // A new session counts as logged in again only after it sends a login frame.
        loggedIn = false;
        queue.removeAllElements();
        cancelWatchdog();
        state = newState;
        // Wakes waitPacket() so its thread sees the session ended.
        notifyAll();
    }

    private void arm() {
        cancelWatchdog();
        // A new task every time, since a cancelled TimerTask cannot be scheduled again.
        watchdog = new ConnectionWatchdog(this);
        getTimer().schedule(watchdog, timeout);
    }

    private void cancelWatchdog() {
        if (watchdog != null) {
            watchdog.cancel();
            watchdog = null;
        }
    }

    /**
     * Reads one reply frame: the header (its length first), then dataLen (offset 12) body bytes.
     * Returns null at the end of the stream before a frame starts.
     */
    protected static byte[] readFrame(DataInputStream in) throws IOException {
        // The header length is little-endian: bytes 0x10 0x00 give 16. End of stream here is a
        // clean end; later, readFully throws EOFException.
        int lo = in.read();
        if (lo < 0) {
            return null;
        }
        int hdrLen = lo | (in.readUnsignedByte() << 8);
        // 16 bytes are needed to hold the fields up to dataLen at offset 12.
        if (hdrLen < 16) {
            throw new IOException("header " + hdrLen);
        }
        byte[] head = new byte[hdrLen];
        head[0] = (byte) lo;
        // Rebuilds the second length byte; hdrLen is at most 65535.
        head[1] = (byte) (hdrLen >> 8);
        in.readFully(head, 2, hdrLen - 2);
        int dataLen = DataPacket.readInt(head, 12, 4);
        // A negative length is treated as a broken stream.
        if (dataLen < 0) {
            throw new EOFException();
        }
        byte[] frame = new byte[hdrLen + dataLen];
        System.arraycopy(head, 0, frame, 0, hdrLen);
        in.readFully(frame, hdrLen, dataLen);
        return frame;
    }
}
