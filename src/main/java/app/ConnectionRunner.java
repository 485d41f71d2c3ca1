package app;

/**
 * Thread body that runs the manager's current connection until it closes.
 */
final class ConnectionRunner implements Runnable {
    private final ConnectionManager manager;

    ConnectionRunner(ConnectionManager manager) {
        this.manager = manager;
    }

    public void run() {
        // Taken when the thread starts; with no connection the thread ends at once.
        unnamed.NetConnection conn = manager.getCurrentConnection();
        if (conn != null) {
            conn.execute();
        }
    }
}
