/*
 * Runs a once-per-second monitor thread beside a chain of probe connections, one per ServerList
 * entry. start opens the first probe through connectNext and launches run. Each loop advances the
 * listener's progress by one until tick reaches 15, then reports the measured time or the status
 * text for that server and probes the next one. setStatus lets callers end a probe early by
 * pushing tick to 15. connectNext calls stop once the list is exhausted, which ends the loop.
 */
package app;

import unnamed.HttpClient;
import unnamed.ServerList;
import unnamed.SocketClient;

/**
 * Tries the servers of {@link ServerList} one after another. A monitor thread reports progress to a
 * {@link unnamed.ServerSetupTask} and moves on to the next server after a timeout.
 */
public final class ConnectionMonitor implements Runnable {
    private static ConnectionMonitor instance = null;
    private String statusText = "超时";
    private long startTime = 0L;
    private unnamed.NetConnection connection = null;
    private unnamed.ServerSetupTask listener = null;
    private long gatewayDelay = 500L;
    /**
     * Index into ServerList of the server being probed. It is -1 before the first connectNext,
     * which increments it before use.
     */
    private int currentIndex = -1;
    /**
     * Seconds spent on the current server; run moves to the next one when this reaches 15.
     */
    private int tick = 0;
    private boolean showElapsed = false;
    private boolean running = false;
    private Thread worker = null;

    private ConnectionMonitor() {
        this.gatewayDelay = ServerList.getInstance().getGatewayDelay();
    }

    public static ConnectionMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectionMonitor();
        }
        return instance;
    }

    public final void setListener(unnamed.ServerSetupTask listener) {
        this.listener = listener;
    }

    public final unnamed.NetConnection getConnection() {
        return this.connection;
    }

    public final void start() {
        this.tick = 0;
        if (AppConfig.getNetType() == 0) {
            this.connection = new SocketClient();
        } else {
            this.connection = new HttpClient();
        }
        this.connection.setProbing(true);
        this.currentIndex = -1;
        // The first probe is opened before the monitor thread starts, so run's first timeout is
        // counted from here.
        this.connectNext();
        this.running = true;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Closes the previous probe, builds a socket or HTTP probe that reports to the midlet's net
     * manager, and moves to the next server. It marks the previous server done, waits 500 ms,
     * marks the new one connecting and sends the speed request. Past the last server it marks the
     * final one done and stops.
     */
    private synchronized void connectNext() {
        DataPacket request;
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
        if (AppConfig.getNetType() == 0) {
            request = null;
            try {
                request = HexinMidlet.GetMidlet().GetRequestStream(HexinMidlet.REQUEST_SPEED);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.connection = new SocketClient(HexinMidlet.netManager, request);
        } else {
            this.connection = new HttpClient();
        }
        this.connection.setListener(HexinMidlet.netManager);
        this.connection.setProbing(true);
        ++this.currentIndex;
        if (this.currentIndex < ServerList.getInstance().getCount()) {
            if (this.connection != null) {
                this.connection.setServer(ServerList.getInstance().getServer(this.currentIndex));
            }
            if (this.currentIndex - 1 >= 0 && this.listener != null) {
                this.listener.markDone(this.currentIndex - 1);
            }
            try {
                Thread.sleep(500L);
            } catch (Exception ex) {
            }
            if (this.listener != null) {
                this.listener.markConnecting(this.currentIndex);
            }
            if (this.connection != null) {
                ServerList.getInstance().setCurrent(this.currentIndex);
                try {
                    this.connection.open();
                    // startTime is taken after open(), so the elapsed time run shows excludes the
                    // time spent in open().
                    this.startTime = System.currentTimeMillis();
                    request = HexinMidlet.GetMidlet().GetRequestStream(HexinMidlet.REQUEST_SPEED);
                    request.send(this.connection);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (this.listener != null && this.currentIndex > 0) {
                this.listener.markDone(this.currentIndex - 1);
            }
            this.stop();
        }
    }

    public final void stop() {
        if (this.connection != null) {
            this.connection.setProbing(false);
            this.connection.close();
            this.connection = null;
            if (this.listener != null && this.currentIndex > 0) {
                this.listener.markDone(this.currentIndex - 1);
                this.listener.onStopped();
            }
        }
        this.running = false;
    }

    public final int getTick() {
        return this.tick;
    }

    /**
     * Ends the current probe early. Below tick 13 it records whether to show elapsed time and sets
     * tick to 15, so the next run iteration (tick 16) reports and moves on. At tick 13 or 14 only
     * the text changes, since the regular timeout is at most two seconds away.
     */
    public final void setStatus(boolean showElapsed, int status) {
        if (this.tick < 13) {
            this.showElapsed = showElapsed;
            this.tick = 15;
        }
        // Status 0 keeps the current text. 1 and unknown codes give the timeout text, 2 connection
        // failed, 3 temporarily unavailable, 4 not permitted by the system.
        switch (status) {
            case 0: {
                break;
            }
            case 1: {
                this.statusText = "超时";
                break;
            }
            case 2: {
                this.statusText = "连接失败";
                break;
            }
            case 3: {
                this.statusText = "暂时无法连接";
                break;
            }
            case 4: {
                this.statusText = "系统不允许连接";
                break;
            }
            default: {
                this.statusText = "超时";
            }
        }
    }

    /**
     * Each iteration takes about one second: the work time is measured and the thread sleeps for
     * the rest of the 1000 ms.
     */
    public final void run() {
        try {
            while (this.running) {
                long start = System.currentTimeMillis();
                ++this.tick;
                if (this.tick >= 15) {
                    if (this.showElapsed) {
                        // Time since the request was sent, less the gateway delay when the
                        // listener says this server has one; it is shown no lower than 100.
                        long elapsed = System.currentTimeMillis() - this.startTime;
                        if (this.listener.hasExtraDelay(this.currentIndex)) {
                            elapsed -= this.gatewayDelay;
                        }
                        String text = StringUtil.format(Math.max(elapsed, 100L), 3, 1);
                        this.listener.setStatusText("(" + text + "秒)", this.currentIndex);
                    } else {
                        this.listener.setStatusText("(" + this.statusText + ")", this.currentIndex);
                    }
                    // Reset to the timeout defaults so the next server does not inherit this one's
                    // result.
                    this.showElapsed = false;
                    this.statusText = "超时";
                    this.connectNext();
                    this.tick = 0;
                } else {
                    this.listener.advance(1);
                }
                long elapsed = System.currentTimeMillis() - start;
                if (1000L > elapsed) {
                    try {
                        Thread.sleep(1000L - elapsed);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
