package unnamed;

import java.util.Vector;

import app.AppConfig;
import app.DataPacket;
import app.StringUtil;

/**
 * The server addresses kept on the phone. The login reply may carry an address list: UTF-16
 * text, one server a line ("\r\n" or "\n"), fields split by ';' as in
 * "name;host:port;http://host:port/path". The field that starts with "http://" is the HTTP
 * address; the name (the socket address is shown instead), the socket or the HTTP address may be
 * left off, e.g. "host:port;http://host:port/". With command
 * bit 0x04 the list is saved as record "address" and read back at start; without a saved list
 * the descriptor's socketAddress and httpAddress make the one server.
 */
public class ServerStore {
    private static ServerStore instance;

    private ServerStore() {
    }

    public static synchronized ServerStore getInstance() {
        if (instance == null) {
            instance = new ServerStore();
        }
        return instance;
    }

    public void init() {
        ServerList list = ServerList.getInstance();
        byte[] saved = DataPacket.loadRecord("address");
        Vector servers = saved != null ? parse(StringUtil.decodeBytes(saved)) : new Vector();
        // With no saved record, or one that parses to nothing, the descriptor addresses make a
        // single server, named by its socket address, or by its HTTP address when there is no
        // socket one.
        if (servers.size() == 0) {
            String name = AppConfig.socketAddress != null ? AppConfig.socketAddress
                    : AppConfig.httpAddress;
            servers.addElement(new ServerEntry(name, AppConfig.socketAddress, AppConfig.httpAddress));
        }
        list.setServers(servers);
        // A stored index out of range falls back to the default server.
        int index = AppConfig.getServerIndex();
        list.select((index >= 0 && index < list.size()) ? index : list.getDefaultIndex());
    }

    public void loadAddresses(byte[] text) {
        Vector servers = parse(text);
        // An empty list leaves the current servers as they are.
        if (servers.size() > 0) {
            ServerList.getInstance().setServers(servers);
        }
    }

    /**
     * The address of a server for the net type in use: HTTP for types 2 and 3, else the socket.
     */
    public String getAddress(int index) {
        ServerEntry server = getServer(index);
        if (server == null) {
            return null;
        }
        int type = AppConfig.getNetType();
        // Either address may be null when its field was left off.
        return (type == 2 || type == 3) ? server.getHttpAddress() : server.getSocketAddress();
    }

    public int getAddressIndex() {
        ServerList list = ServerList.getInstance();
        int index = list.getSelectedIndex();
        return (index >= 0 && index < list.size()) ? index : list.getDefaultIndex();
    }

    public ServerEntry getServer(int index) {
        return ServerList.getInstance().get(index);
    }

    public int getServerIndex() {
        return ServerList.getInstance().getSelectedIndex();
    }

    private static Vector parse(byte[] text) {
        StringBuffer chars = new StringBuffer(text.length / 2);
        // Two bytes per char, low byte first: 0x41 0x00 gives 'A'; an odd last byte is dropped.
        for (int i = 0; i + 1 < text.length; i += 2) {
            chars.append((char) ((text[i] & 0xFF) | ((text[i + 1] & 0xFF) << 8)));
        }
        // Splitting on "\n" leaves a "\r" at line ends, which trim removes.
        String[] lines = StringUtil.split(chars.toString(), "\n");
        Vector servers = new Vector();
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l].trim();
            if (line.length() == 0) {
                continue;
            }
            String name = null;
            String socket = null;
            String http = null;
            String[] fields = StringUtil.split(line, ";");
            for (int f = 0; f < fields.length; f++) {
                String field = fields[f].trim();
                if (field.startsWith("http://")) {
                    http = field;
                } else if (field.length() > 0) {
                    // Of two plain fields the first becomes the name, the second the socket
                    // address; a single one is the socket address.
                    name = socket;
                    socket = field;
                }
            }
            servers.addElement(new ServerEntry(name != null ? name : (socket != null ? socket : http),
                    socket, http));
        }
        return servers;
    }
}
