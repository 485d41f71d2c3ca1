package unnamed;

/**
 * One server: the name shown in the server list, the socket address (host:port) and the HTTP
 * address (URL, or host:port with a path).
 */
public class ServerEntry {
    private final String name;
    private final String socketAddress;
    private final String httpAddress;

    /**
     * Any field may be null: ServerStore leaves out what an address line omits.
     */
    public ServerEntry(String name, String socketAddress, String httpAddress) {
        this.name = name;
        this.socketAddress = socketAddress;
        this.httpAddress = httpAddress;
    }

    public String getName() {
        return name;
    }

    public String getSocketAddress() {
        return socketAddress;
    }

    public String getHttpAddress() {
        return httpAddress;
    }

    /**
     * The entry prints as its name.
     */
    public String toString() {
        return name;
    }
}
