package unnamed;

/**
 * Receiver of what a {@link NetConnection} gets: one complete reply frame at a time, and the
 * connection's events (1 socket opened, 0 HTTP ready for the next exchange, 2 reply received,
 * -1 failed, -3 timed out or unreachable, -4 network access refused).
 */
public interface ConnectionListener {
    void onReceive(NetConnection conn, byte[] buffer, int len);

    /**
     * event takes one of the codes listed above; negative codes mean the connection failed.
     */
    void onEvent(NetConnection conn, int event);
}
