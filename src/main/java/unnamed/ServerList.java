package unnamed;

import java.util.Vector;

import app.AppConfig;

/**
 * The servers the client may connect to and the one selected. ServerStore fills the list from the
 * address list (or the descriptor's addresses).
 */
public class ServerList {
    /**
     * Milliseconds the WAP gateway adds to a probe of the servers the setup page marks.
     */
    private static final long GATEWAY_DELAY = 500L;

    private static ServerList instance;

    private final Vector servers = new Vector();
    /**
     * -1 means none; getSelected then returns null.
     */
    private int selected = -1;

    private ServerList() {
    }

    /**
     * Lazily created, one list for the whole application.
     */
    public static synchronized ServerList getInstance() {
        if (instance == null) {
            instance = new ServerList();
        }
        return instance;
    }

    /**
     * Replaces the entries; a selection that no longer fits moves to the default server.
     */
    public synchronized void setServers(Vector entries) {
        // The entries are copied, so later changes to the passed Vector do not reach the list.
        servers.removeAllElements();
        for (int i = 0; i < entries.size(); i++) {
            servers.addElement(entries.elementAt(i));
        }
        // A selection still in range is kept even though the server under it may have changed.
        if (selected < 0 || selected >= servers.size()) {
            selected = getDefaultIndex();
        }
    }

    public synchronized int size() {
        return servers.size();
    }

    public int getCount() {
        return size();
    }

    public synchronized ServerEntry get(int index) {
        if (index < 0 || index >= servers.size()) {
            return null;
        }
        return (ServerEntry) servers.elementAt(index);
    }

    public ServerEntry getServer(int index) {
        return get(index);
    }

    public synchronized ServerEntry getSelected() {
        return get(selected);
    }

    public synchronized int getSelectedIndex() {
        return selected;
    }

    /**
     * Not range-checked; an index out of range makes getSelected return null.
     */
    public synchronized void select(int index) {
        selected = index;
    }

    public void setCurrent(int index) {
        select(index);
    }

    /**
     * The entry after index, wrapping round to the first.
     */
    public synchronized ServerEntry getNext(int index) {
        if (servers.size() == 0) {
            return null;
        }
        // Example: with 3 entries, index 2 gives entry 0, and so does -1.
        return get((index + 1) % servers.size());
    }

    public synchronized int indexOf(ServerEntry server) {
        return servers.indexOf(server);
    }

    public synchronized int getDefaultIndex() {
        int index = AppConfig.defaultServerIndex;
        // Falls back to 0 even when the list is empty.
        return (index >= 0 && index < servers.size()) ? index : 0;
    }

    public long getGatewayDelay() {
        return GATEWAY_DELAY;
    }
}
