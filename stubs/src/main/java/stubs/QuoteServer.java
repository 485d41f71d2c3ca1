package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in quote server. The maker's quote server, which the client (app.HexinMidlet) was written
 * against, cannot be had; this small program takes its place for runs and tests on this machine.
 *
 * It listens on 127.0.0.1 only: a socket port (frames back to back, design.md section 4) and an HTTP
 * port (a POST body is one request frame, the reply body one or more reply frames; GET answers a
 * status line). Everything it answers is computed from the request and from its own data file of
 * made-up instruments (stubs/market.txt): login with the account in the data file, the page tree,
 * menus, text pages, "tb" tables, "cv" chart data, forms, the query form, hand-off texts (call, link,
 * SMS), info mines and commentary, ticker, realtime updates, resource files, the DES key for
 * encrypted pages (it holds the RSA private key whose public half is the client's /pubkey.png) and
 * speed probes.
 *
 * The market runs on a simulated clock: the session day of the data file stands at 11:00 when the
 * server starts and moves one market minute every 15 seconds, so quotes, charts and commentary
 * change while a client watches.
 *
 * Usage: java stubs.QuoteServer [SOCKET_PORT [HTTP_PORT [DATA_FILE [SOCKET_PORT2:HTTP_PORT2 ...]]]]
 * (defaults 9200, 9280, the bundled stubs/market.txt, also for DATA_FILE "-"; port 0 picks a free port;
 * -Dstubs.verbose=true logs each request). Each SOCKET_PORT2:HTTP_PORT2 names a further server on this
 * machine for the login's address list (as server lines of the data file do), e.g. a second stand-in.
 * Tests: {@code QuoteServer.start(0, 0)}, then getSocketPort()/getHttpPort() and stop().
 */
public final class QuoteServer {
    public static final int DEFAULT_SOCKET_PORT = 9200;
    public static final int DEFAULT_HTTP_PORT = 9280;

    // request kinds (flags bits 16-19) and flag bits, as in HexinMidlet
    static final int REQUEST_MASK = 0x000F0000;
    static final int REQUEST_INITDATA = 0x00000000;
    static final int REQUEST_COMMAND = 0x00010000;
    static final int REQUEST_HOTKEY = 0x00020000;
    static final int REQUEST_KEYDOWN = 0x00030000;
    static final int REQUEST_CTRL = 0x00040000;
    static final int REQUEST_CTRL_OK = 0x00050000;
    static final int REQUEST_STOP_REALTIME = 0x00060000;
    static final int REQUEST_LOGIN = 0x00070000;
    static final int REQUEST_RES = 0x00080000;
    static final int REQUEST_SETVAR = 0x00090000;
    static final int REQUEST_APPVER = 0x000B0000;
    static final int REQUEST_TICKER = 0x000C0000;
    static final int REQUEST_POSSPART = 0x000D0000;
    static final int REQUEST_SUBMIT = 0x000E0000;
    static final int REQUEST_SPEED = 0x000F0000;
    static final int REQUEST_REALTIME = 0x08000000;
    static final int CRYPT_MASK = 0xF0000000;
    static final int CRYPT_NONE = 0;
    static final int CRYPT_DES = 0x10000000;
    static final int CRYPT_RSA = 0x20000000;

    // reply data types and flag bits
    static final int DATA_FILE = 0;
    static final int DATA_TEXT = 1;
    static final int DATA_MENU = 2;
    static final int DATA_CTRL = 3;
    static final int DATA_DES = 4;
    static final int DATA_CONFIG = 5;
    static final int DATA_LOGIN = 6;
    static final int DATA_RES = 7;
    static final int DATA_APPVER = 8;
    static final int TEXT_TIP = 0x20;
    static final int TEXT_HAS_PREV = 0x100;
    static final int TEXT_HAS_NEXT = 0x200;
    static final int TABLE_HAS_PREV = 0x10;
    static final int TABLE_HAS_NEXT = 0x20;
    static final int RESOURCE = 0x300;
    static final int DATAID_REALTIME = -1;
    static final int DATAID_IMAGE = 0x7FFFFFFF;
    static final int PGID_MAIN = 0;
    static final int PGID_CURPAGE = 0xFFF0;
    static final int PGID_PRODUCT = 0xFFE0;
    static final int PGID_UPDATE = 0xFFDF;
    static final int PGID_HELP = 0xFFDE;
    static final int PGID_ABOUT = 0xFFDD;
    static final int TEXT_DLG = 0x10;
    static final int TEXT_SMS = 0x30;
    static final int TEXT_HTTP = 0x40;
    static final int TEXT_TEL = 0x50;

    /** The simulated session clock: minute index at start-up and real milliseconds per market minute. */
    static final int START_MINUTE = 90;
    static final long MS_PER_MINUTE = 15000L;
    /** -Dstubs.verbose=true prints every request and the replies it got. */
    static final boolean VERBOSE = Boolean.getBoolean("stubs.verbose");

    final Market market;
    final Pages pages;
    private final byte[] resource;
    private final long startTime = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> byPassport = new HashMap<String, Session>();
    private final Map<String, Session> httpSessions = new HashMap<String, Session>();
    private ServerSocket socketListener;
    private ServerSocket httpListener;
    private volatile boolean running;
    /** Open client connections, closed by stop() as a stopped server's would be. */
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());

    /** Per-client state: login, keys, the instrument and period being viewed, rows already sent. */
    static final class Session {
        String passport;
        String account;
        int random;
        byte[] desKey;
        String code;
        int period = 5;
        int klineCount;
        /** The client's screen width and digit width in pixels (login ScreenWidth, CommonFontWidth; 0 unknown). */
        int screenWidth;
        int charWidth = 6;
        String resourceVersion;
        final Map<Integer, Integer> sentRows = new HashMap<Integer, Integer>();
        /** Chart data ids handed out, each with the instrument, chart kind, indicator and period of its data. */
        final Map<String, String> dataKeys = new HashMap<String, String>();
        final Map<String, String> vars = new HashMap<String, String>();
        /** Instrument codes of the rows last sent per table page (for row selection). */
        final Map<Integer, List<String>> shown = new HashMap<Integer, List<String>>();
        /** The search key of each table page, kept for its refreshes (asked from the page itself, no key). */
        final Map<Integer, String> keys = new HashMap<Integer, String>();
        /** Commentary items due when pushed last (-1: not logged in yet). */
        int grailSent = -1;
    }

    /** One parsed request frame. */
    static final class Request {
        int id;
        int flags;
        int pageId;
        int amount;
        String text;
        byte[] passport;
        Map<String, String> params;

        int kind() {
            return flags & REQUEST_MASK;
        }

        int command() {
            return flags & 0xFFFF;
        }

        String param(String... keys) {
            for (String k : keys) {
                String v = params.get(k);
                if (v != null && v.length() > 0) {
                    return v;
                }
            }
            return null;
        }

        int intParam(int dflt, String... keys) {
            String v = param(keys);
            if (v == null) {
                return dflt;
            }
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
    }

    public QuoteServer(InputStream data) throws IOException {
        market = Market.load(data);
        pages = new Pages(market);
        resource = pages.resource();
    }

    /** Loads the bundled data file (or the given file) and starts both listeners. */
    public static QuoteServer start(int socketPort, int httpPort) throws IOException {
        return start(socketPort, httpPort, null);
    }

    public static QuoteServer start(int socketPort, int httpPort, String dataFile) throws IOException {
        InputStream in = dataFile != null ? new FileInputStream(dataFile)
                : QuoteServer.class.getResourceAsStream("/stubs/market.txt");
        if (in == null) {
            throw new IOException("stubs/market.txt not on the class path");
        }
        QuoteServer server;
        try {
            server = new QuoteServer(in);
        } finally {
            in.close();
        }
        server.listen(socketPort, httpPort);
        return server;
    }

    public static void main(String[] args) throws IOException {
        int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_SOCKET_PORT;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_HTTP_PORT;
        QuoteServer server = start(socketPort, httpPort, args.length > 2 && !args[2].equals("-") ? args[2] : null);
        for (int i = 3; i < args.length; i++) {
            String[] ports = args[i].split(":");
            server.market.servers.add("演示服务器" + (i - 1) + ";127.0.0.1:" + ports[0] + ";http://127.0.0.1:" + ports[1]
                    + "/");
        }
        System.out.println("stand-in quote server: socket 127.0.0.1:" + server.getSocketPort()
                + ", http http://127.0.0.1:" + server.getHttpPort() + "/");
        server.await();
    }

    /** Blocks until stop() (the listener threads are daemons, so main waits here). */
    public synchronized void await() {
        while (running) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public int getSocketPort() {
        return socketListener.getLocalPort();
    }

    public int getHttpPort() {
        return httpListener.getLocalPort();
    }

    private void listen(int socketPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        socketListener = new ServerSocket(socketPort, 16, loopback);
        httpListener = new ServerSocket(httpPort, 16, loopback);
        running = true;
        acceptLoop(socketListener, false);
        acceptLoop(httpListener, true);
    }

    public synchronized void stop() {
        running = false;
        close(socketListener);
        close(httpListener);
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }
        notifyAll();
    }

    private static void close(ServerSocket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void acceptLoop(final ServerSocket listener, final boolean http) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    final Socket s;
                    try {
                        s = listener.accept();
                    } catch (IOException e) {
                        return;
                    }
                    clients.add(s);
                    Thread worker = new Thread(new Runnable() {
                        public void run() {
                            try {
                                if (http) {
                                    serveHttp(s);
                                } else {
                                    serveSocket(s);
                                }
                            } catch (SocketException e) {
                                // client went away
                            } catch (IOException e) {
                                System.err.println("stand-in server: " + e);
                            } finally {
                                clients.remove(s);
                                try {
                                    s.close();
                                } catch (IOException e) {
                                    // closed
                                }
                            }
                        }
                    }, "stub-client");
                    worker.setDaemon(true);
                    worker.start();
                }
            }
        }, http ? "stub-http" : "stub-socket");
        t.setDaemon(true);
        t.start();
    }

    // ---- transports ----

    void serveSocket(final Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        final OutputStream out = s.getOutputStream();
        final Session[] session = {new Session()};
        Thread pusher = new Thread(new Runnable() {
            public void run() {
                try {
                    while (running && !s.isClosed()) {
                        Thread.sleep(MS_PER_MINUTE / 3);
                        byte[] push = grailPush(session[0]);
                        if (push != null) {
                            synchronized (out) {
                                out.write(push);
                                out.flush();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // connection ends
                } catch (IOException e) {
                    // connection ends
                }
            }
        }, "stub-push");
        pusher.setDaemon(true);
        pusher.start();
        byte[] frame;
        try {
            while ((frame = Wire.readFrame(in)) != null) {
                session[0] = sessionFor(session[0], frame);
                List<byte[]> replies = handle(session[0], frame);
                synchronized (out) {
                    for (byte[] reply : replies) {
                        out.write(reply);
                    }
                    out.flush();
                }
            }
        } finally {
            pusher.interrupt();
        }
    }

    void serveHttp(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        int contentLength = 0;
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                contentLength = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        byte[] body = new byte[contentLength];
        Wire.readFully(in, body, 0, contentLength);
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        String type = "application/octet-stream";
        if (requestLine.startsWith("POST")) {
            String host = s.getInetAddress().getHostAddress();
            Session session;
            synchronized (httpSessions) {
                session = httpSessions.get(host);
                if (session == null) {
                    session = new Session();
                    httpSessions.put(host, session);
                }
            }
            java.io.ByteArrayInputStream frames = new java.io.ByteArrayInputStream(body);
            byte[] frame;
            while ((frame = Wire.readFrame(frames)) != null) {
                session = sessionFor(session, frame);
                synchronized (httpSessions) {
                    httpSessions.put(host, session);
                }
                for (byte[] reply : handle(session, frame)) {
                    replies.write(reply);
                }
            }
        } else {
            type = "text/plain; charset=utf-8";
            replies.write(("stand-in quote server, " + market.instruments.size() + " instruments, POST request frames here\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String head = "HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + replies.size()
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        replies.writeTo(out);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    /** A login frame carrying a known passport continues that passport's session. */
    private Session sessionFor(Session current, byte[] frame) {
        if ((Wire.le32(frame, 6) & REQUEST_MASK) != REQUEST_LOGIN) {
            return current;
        }
        try {
            Wire.In in = new Wire.In(frame, Wire.le16(frame, 0), frame.length);
            in.str();
            byte[] pass = in.bytes();
            if (pass.length > 0) {
                synchronized (byPassport) {
                    Session known = byPassport.get(new String(pass, StandardCharsets.ISO_8859_1));
                    if (known != null) {
                        return known;
                    }
                }
            }
        } catch (IOException e) {
            // handled as a bad login by handle()
        }
        return current;
    }

    // ---- requests ----

    /** Answers one request frame with zero or more reply frames. */
    List<byte[]> handle(Session s, byte[] frame) {
        List<byte[]> out = new ArrayList<byte[]>();
        Request r = new Request();
        try {
            int hdrLen = Wire.le16(frame, 0);
            r.id = Wire.le32(frame, 2);
            r.flags = Wire.le32(frame, 6);
            r.pageId = Wire.le16(frame, 10);
            r.amount = Wire.le32(frame, 16);
            byte[] body = new byte[frame.length - hdrLen];
            System.arraycopy(frame, hdrLen, body, 0, body.length);
            Wire.In in = decrypt(s, r, body);
            r.text = in.remaining() >= 2 ? in.str() : null;
            if (r.kind() == REQUEST_LOGIN) {
                r.passport = in.remaining() >= 2 ? in.bytes() : new byte[0];
            }
        } catch (IOException e) {
            out.add(tip(r.id, "请求格式错误", e.getMessage()));
            return out;
        }
        r.params = Wire.params(r.text);
        synchronized (s) {
            dispatch(s, r, out);
        }
        if (VERBOSE) {
            StringBuilder sb = new StringBuilder();
            for (byte[] reply : out) {
                sb.append(" -> id ").append(Wire.le32(reply, 2)).append(" flag ")
                        .append(Integer.toHexString(Wire.le32(reply, 6))).append(" page ")
                        .append(Wire.le16(reply, 10)).append(" len ").append(Wire.le32(reply, 12));
            }
            System.out.println("request id " + r.id + " flags " + Integer.toHexString(r.flags) + " page " + r.pageId
                    + " " + (r.text == null ? "" : r.text.replace("\r\n", ";")) + sb);
        }
        return out;
    }

    /**
     * Undoes the request's encryption and skips the check prefix WriteRandomData writes (DES: u16 id,
     * u16 random, u16 command; RSA: u16 random). A body flagged DES or RSA that does not decrypt to a
     * valid prefix is refused.
     */
    private Wire.In decrypt(Session s, Request r, byte[] body) throws IOException {
        switch (r.flags & CRYPT_MASK) {
            case CRYPT_DES: {
                if (s.desKey == null) {
                    // a key from an earlier session: nothing to read, page() tells the client to drop it
                    return new Wire.In(body, body.length, body.length);
                }
                if (body.length >= 8) {
                    byte[] plain = body.clone();
                    Crypto.des(s.desKey, plain, 0, plain.length, false);
                    if (Wire.le16(plain, 2) == s.random) {
                        return new Wire.In(plain, 6, plain.length);
                    }
                }
                throw new IOException("DES request with a wrong check value");
            }
            case CRYPT_RSA: {
                if (body.length > 0 && body.length % 64 == 0) {
                    byte[] plain = Crypto.rsaDecrypt(market.modulus, market.privateExponent, body, 0, body.length);
                    if (plain != null && plain.length >= 2 && Wire.le16(plain, 0) == s.random) {
                        return new Wire.In(plain, 2, plain.length);
                    }
                }
                throw new IOException("RSA request that does not decrypt");
            }
            default:
                return new Wire.In(body, 0, body.length);
        }
    }

    private void dispatch(Session s, Request r, List<byte[]> out) {
        switch (r.kind()) {
            case REQUEST_LOGIN:
                out.add(login(s, r));
                return;
            case REQUEST_SPEED:
                // probe: an empty reply of the resource type leaves the client's page as it is
                out.add(Wire.reply(r.id, DATA_RES, r.pageId, new byte[0]));
                return;
            case REQUEST_RES:
                out.add(resourceFiles(r));
                return;
            case REQUEST_SETVAR:
                for (Map.Entry<String, String> e : r.params.entrySet()) {
                    s.vars.put(e.getKey(), e.getValue());
                }
                s.klineCount = Math.abs(r.intParam(s.klineCount, "KLINE_COUNT", "kline_count"));
                out.add(text(r.id, DATA_TEXT | TEXT_TIP, PGID_CURPAGE, "设置",
                        "K线数量已设为 " + s.klineCount));
                return;
            case REQUEST_TICKER:
                out.add(ticker(r));
                return;
            case REQUEST_APPVER:
                out.add(text(r.id, DATA_APPVER, PGID_CURPAGE, "版本信息",
                        "服务器资源版本 " + market.resourceVersion));
                return;
            case REQUEST_STOP_REALTIME:
                s.sentRows.clear();
                return;
            case REQUEST_CTRL:
            case REQUEST_CTRL_OK:
            case REQUEST_SUBMIT:
                out.add(control(s, r));
                return;
            case REQUEST_COMMAND:
            case REQUEST_HOTKEY:
            case REQUEST_KEYDOWN:
            case REQUEST_POSSPART:
            case REQUEST_INITDATA:
            default:
                page(s, r, out);
        }
    }

    // ---- login ----

    private byte[] login(Session s, Request r) {
        Map<String, String> p = r.params;
        String name = p.get("name");
        String pwd = p.get("pwd");
        boolean known = r.passport != null && r.passport.length > 0;
        Wire.Out body = new Wire.Out();
        if (name != null && !(name.equals(market.account) && market.password.equals(pwd))) {
            // wrong account: clear any saved passport, no passport, a tip
            body.u8(0x08).u16(0).u16(0).str("用户名或密码错误，请重新输入").u16(0).u8(0).u16(0);
            return Wire.reply(r.id, DATA_LOGIN, PGID_MAIN, body.toByteArray());
        }
        if (known && s.passport == null && !p.containsKey("ScreenWidth")) {
            // a passport from before this server started: ask for a new login (0x20), whose init info gives
            // the screen the tables are laid out for; a client with an account reconnects and is let in then
            s.passport = new String(r.passport, StandardCharsets.ISO_8859_1);
            synchronized (byPassport) {
                byPassport.put(s.passport, s);
            }
            body.u8(0x20).u16(0).u16(0).str(null).u16(0).u8(0).u16(0);
            return Wire.reply(r.id, DATA_LOGIN, PGID_MAIN, body.toByteArray());
        }
        if (p.containsKey("ResourceVersion")) {
            s.resourceVersion = p.get("ResourceVersion");
        }
        if (p.containsKey("KLINE_COUNT")) {
            s.klineCount = Math.abs(r.intParam(0, "KLINE_COUNT"));
        }
        s.screenWidth = r.intParam(s.screenWidth, "ScreenWidth");
        s.charWidth = Math.max(1, r.intParam(s.charWidth, "CommonFontWidth"));
        byte[] passport = null;
        if (s.passport == null || !known || name != null) {
            StringBuilder sb = new StringBuilder("HX");
            for (int i = 0; i < 14; i++) {
                sb.append(Integer.toHexString(random.nextInt(16)).toUpperCase());
            }
            s.passport = sb.toString();
            passport = s.passport.getBytes(StandardCharsets.ISO_8859_1);
        }
        if (known) {
            synchronized (byPassport) {
                byPassport.put(new String(r.passport, StandardCharsets.ISO_8859_1), s);
            }
        }
        synchronized (byPassport) {
            byPassport.put(s.passport, s);
        }
        s.account = name != null ? name : (s.account != null ? s.account : "guest");
        s.random = 1 + random.nextInt(0xFFFE);
        if (s.grailSent < 0) {
            s.grailSent = grailsDue().size();
        }
        if (s.code == null) {
            s.code = market.stocks().get(0).code;
        }
        boolean sendTree = !market.resourceVersion.equals(s.resourceVersion);
        String tip = name != null ? "欢迎 " + name + "，登录成功" : null;
        String addresses = addressList();
        body.u8(0x01).u16(s.random);
        body.bytes(passport);
        body.str(tip);
        body.u16(sendTree ? resource.length : 0);
        if (sendTree) {
            body.raw(resource);
            s.resourceVersion = market.resourceVersion;
        }
        body.u8(0);
        body.u16(addresses.length());
        body.raw(Pages.utf16(addresses));
        return Wire.reply(r.id, DATA_LOGIN, PGID_MAIN, body.toByteArray());
    }

    /** Address text for ServerStore.loadAddresses: one "name;socket host:port;HTTP URL" line per server. */
    private String addressList() {
        StringBuilder list = new StringBuilder("本机演示服务器;127.0.0.1:" + getSocketPort() + ";http://127.0.0.1:"
                + getHttpPort() + "/\n");
        for (String server : market.servers) {
            list.append(server).append('\n');
        }
        return list.toString();
    }

    // ---- resource files (REQUEST_RES, id 0x7FFFFFFF) ----

    static final int FILE_ADDRESS = 1;
    static final int FILE_HELP = 100;

    /** The files: id 1 the address list (UTF-16), ids 100.. the help texts (str title, str text). */
    private byte[] file(int id) {
        if (id == FILE_ADDRESS) {
            return Pages.utf16(addressList());
        }
        Market.Item h = market.helps.get(id - FILE_HELP);
        return new Wire.Out().str(h.title).str(h.text).toByteArray();
    }

    /** A file's version: a checksum of its content, so a changed data file gives new versions. */
    private int fileVersion(int id) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(file(id));
        return (int) (crc.getValue() & 0xFFFF);
    }

    /**
     * REQUEST_RES (params "file=NAME", UpdateFileManager.getRequestPath): "all" gets the file list
     * (entry type 3: u16 count, u16 file id + u16 version each, UpdateFileManager.load), "address" the
     * address file, a decimal id that file (entry type 1: u16 file id, u16 length, bytes).
     */
    private byte[] resourceFiles(Request r) {
        String name = r.param("file", "name");
        List<Integer> ids = new ArrayList<Integer>();
        ids.add(Integer.valueOf(FILE_ADDRESS));
        for (int i = 0; i < market.helps.size(); i++) {
            ids.add(Integer.valueOf(FILE_HELP + i));
        }
        Wire.Out body = new Wire.Out();
        if (name == null || name.equals("all")) {
            body.u8(1).u8(3).u16(ids.size());
            for (Integer id : ids) {
                body.u16(id.intValue()).u16(fileVersion(id.intValue()));
            }
        } else {
            int id = -1;
            if (name.equals("address")) {
                id = FILE_ADDRESS;
            } else {
                try {
                    id = Integer.parseInt(name);
                } catch (NumberFormatException e) {
                    id = -1;
                }
            }
            if (ids.contains(Integer.valueOf(id))) {
                byte[] content = file(id);
                body.u8(1).u8(1).u16(id).u16(content.length).raw(content);
            } else {
                body.u8(0);
            }
        }
        return Wire.reply(DATAID_IMAGE, DATA_RES, PGID_CURPAGE, body.toByteArray());
    }

    // ---- pages ----

    /** Minute index of the simulated session: starts at 11:00 and advances one minute per 15 s. */
    int minute() {
        long m = START_MINUTE + (System.currentTimeMillis() - startTime) / MS_PER_MINUTE;
        return (int) Math.min(market.sessionMinutes.size() - 1, m);
    }

    private void page(Session s, Request r, List<byte[]> out) {
        if (r.command() >= PGID_ABOUT) {
            out.add(specialPage(s, r));
            return;
        }
        Pages.Node node = pages.get(r.command());
        if (node == null || node.kind == Pages.Kind.MENU && (r.flags & REQUEST_REALTIME) != 0) {
            // a realtime refresh names the shown page in the header; menus have no realtime data
            node = pages.get(r.pageId);
        }
        if (node == null) {
            out.add(tip(r.id, "提示", "页面不存在: " + r.command()));
            return;
        }
        String code = r.param("stockcode", "code");
        Market.Instrument typed = resolve(code);
        if (typed != null) {
            s.code = typed.code;
        } else if (code != null && node.kind != Pages.Kind.QUOTES && node.kind != Pages.Kind.SEARCH) {
            out.add(unknownCode(r, code));
            return;
        }
        if (r.kind() == REQUEST_KEYDOWN && "select".equals(r.param("keydown"))) {
            // a row of a quote table: open the instrument's intraday chart
            List<String> shown = s.shown.get(Integer.valueOf(node.index));
            int row = r.intParam(-1, "row");
            if (shown != null && row >= 0 && row < shown.size()) {
                Market.Instrument ins = market.instruments.get(shown.get(row));
                if (ins == null) {
                    // a code-index entry of a listed line: no prices to show
                    out.add(tip(r.id, "提示", shown.get(row) + " 暂无行情数据"));
                    return;
                }
                s.code = ins.code;
                node = pages.get(ins.index && pages.indexIntraday >= 0 ? pages.indexIntraday : pages.stockIntraday);
            }
        } else if (typed != null && (node.kind == Pages.Kind.NEWS || node.kind == Pages.Kind.HELP
                || node.kind == Pages.Kind.MENU || node.kind == Pages.Kind.BLOB)) {
            node = pages.get(pages.stockIntraday);
        }
        if ((node.attributes & Pages.DES) != 0 && (r.flags & CRYPT_MASK) == CRYPT_NONE
                && (r.kind() == REQUEST_COMMAND || r.kind() == REQUEST_CTRL_OK)) {
            // the client encrypts every command for a page marked encrypted
            out.add(tip(r.id, "提示", "加密页面的请求未加密"));
            return;
        }
        if ((node.attributes & Pages.DES) != 0 && ((r.flags & CRYPT_MASK) == CRYPT_RSA
                || (r.flags & CRYPT_MASK) == CRYPT_NONE && s.desKey == null)) {
            out.add(desKey(s, r, node));
            return;
        }
        if ((node.attributes & Pages.DES) != 0 && s.desKey == null) {
            // the client holds a key from an earlier session: DES data without the DES bit deletes it
            out.add(Wire.reply(r.id, DATA_DES, node.index, new byte[] {0}));
            return;
        }
        if (r.kind() == REQUEST_HOTKEY) {
            // server-side view switch: 05 intraday -> K-line, 07 K-line -> intraday
            boolean index = (node.attributes & Pages.INDEX) != 0;
            boolean toKline = "05".equals(r.param("hotkey"));
            int target = index ? (toKline ? pages.indexKline : pages.indexIntraday)
                    : (toKline ? pages.stockKline : pages.stockIntraday);
            if (target >= 0) {
                node = pages.get(target);
            }
        }
        int owner = node.owner >= 0 ? node.owner : node.index;
        switch (node.kind) {
            case MENU:
                out.add(Wire.reply(r.id, DATA_CONFIG | RESOURCE, node.index, resource));
                return;
            case QUOTES:
            case SEARCH:
                out.add(quoteTable(s, r, node));
                return;
            case PANEL:
                out.add(panel(s, r, node));
                return;
            case INTRADAY:
            case KLINE:
            case VALUE_LINE:
            case PERCENT_LINE:
                out.add(chart(s, r, node));
                return;
            case PERIOD:
                s.period = node.arg;
                s.sentRows.remove(Integer.valueOf(owner));
                out.add(chart(s, r, pages.get(owner)));
                return;
            case INDICATOR:
            case ADJUST:
            case SPECIAL:
                if (node.id == Pages.TREND_LINE_ID) {
                    // 趋势线 is the trend forecast drawn under the K-line: the K-line, then the paid QKX data, locked
                    out.add(chart(s, r, pages.get(owner)));
                    r.params.put("tech", "QKX");
                }
                if (node.owner >= 0) {
                    out.add(chart(s, r, pages.get(owner)));
                } else {
                    // a command for one of the client's own pages: an empty reply on that page id
                    // makes the client show it
                    out.add(Wire.reply(r.id, DATA_TEXT, node.arg, new byte[0]));
                }
                return;
            case NEWS: {
                Market.Item n = market.news.get(node.arg);
                out.add(text(r.id, DATA_TEXT | paging(node.arg, market.news.size()), node.index,
                        withGrailCount(n.title), n.text));
                return;
            }
            case HELP: {
                Market.Item h = market.helps.get(node.arg);
                out.add(text(r.id, DATA_TEXT, node.index, withGrailCount(h.title), h.text));
                return;
            }
            case LANDMINE:
                out.add(landmine(s, r, node));
                return;
            case GRAIL:
                out.add(grail(r, node));
                return;
            case SAMPLE:
                out.add(sample(s, r, node));
                return;
            case SECRET:
                out.add(secret(s, r, node));
                return;
            case QUERY:
                out.add(query(r, node, r.param("ctrlid") != null));
                return;
            case CONTACT:
                out.add(contact(s, r, node));
                return;
            case FORM:
                if (node.id == PHONE_FORM_ID) {
                    out.add(phoneForm(s, r, node));
                    return;
                }
                // the submit caption sends the form's values (ctrlid, ctrlN) as a command for the form page
                out.add(r.param("ctrlid") != null ? control(s, r) : form(s, r, node));
                return;
            case BLOB:
            default:
                out.add(Wire.reply(r.id, DATA_FILE, node.index, textTable(node.name, new String[] {"项目", "内容"},
                        serverInfo(), null, 0)));
        }
    }

    /** Typed code, initials or name: the instrument it names exactly, else the only one it starts. */
    private Market.Instrument resolve(String key) {
        if (key == null) {
            return null;
        }
        Market.Instrument found = null;
        int matches = 0;
        for (Market.Instrument i : market.instruments.values()) {
            if (i.code.equals(key) || i.initials.equalsIgnoreCase(key) || i.name.equals(key)) {
                return i;
            }
            if (i.code.startsWith(key) || i.initials.toUpperCase().startsWith(key.toUpperCase())) {
                found = i;
                matches++;
            }
        }
        return matches == 1 ? found : null;
    }

    /**
     * Requests for the client's special pages that need the server: product introduction, help and
     * update check, answered as a dialog over the current page.
     */
    private byte[] specialPage(Session s, Request r) {
        String title;
        StringBuilder text = new StringBuilder();
        switch (r.command()) {
            case PGID_PRODUCT:
                title = "产品介绍";
                text.append("演示行情服务 ").append(market.instruments.size()).append(" 个品种:\r\n");
                for (Market.Instrument i : market.instruments.values()) {
                    text.append(i.code).append(' ').append(i.name).append(" (").append(i.initials).append(")\r\n");
                }
                break;
            case PGID_HELP:
            case PGID_ABOUT:
                Market.Item h = market.helps.get(r.command() == PGID_HELP ? 0 : market.helps.size() - 1);
                title = h.title;
                text.append(h.text);
                break;
            case PGID_UPDATE:
                title = "软件升级";
                text.append(market.resourceVersion.equals(s.resourceVersion) ? "资源已是最新版本 " : "有新的资源版本 ")
                        .append(market.resourceVersion);
                break;
            default:
                title = "提示";
                text.append("页面 ").append(Integer.toHexString(r.command())).append(" 由客户端本地处理");
        }
        return text(r.id, DATA_TEXT | TEXT_DLG, PGID_CURPAGE, title, text.toString());
    }

    private static int paging(int i, int count) {
        return (i > 0 ? TEXT_HAS_PREV : 0) | (i + 1 < count ? TEXT_HAS_NEXT : 0);
    }

    private List<String[]> serverInfo() {
        List<String[]> rows = new ArrayList<String[]>();
        rows.add(new String[] {"资源版本", market.resourceVersion});
        rows.add(new String[] {"页面", String.valueOf(pages.nodes.size())});
        rows.add(new String[] {"品种", String.valueOf(market.instruments.size())});
        rows.add(new String[] {"交易日", String.valueOf(market.sessionDate)});
        rows.add(new String[] {"行情时间", hhmm(minute())});
        return rows;
    }

    private String hhmm(int minute) {
        int t = market.sessionMinutes.get(minute).intValue();
        return String.format("%02d:%02d", t / 100, t % 100);
    }

    private static byte[] text(int id, int flag, int pageId, String title, String content) {
        return Wire.reply(id, flag, pageId, new Wire.Out().str(title).str(content).toByteArray());
    }

    private static byte[] tip(int id, String title, String content) {
        return text(id, DATA_TEXT | TEXT_TIP, PGID_CURPAGE, title, content);
    }

    /** A typed code that names no instrument: a tip, the page keeps its instrument. */
    private static byte[] unknownCode(Request r, String code) {
        return tip(r.id, "提示", "代码 " + code + " 不存在，请重新输入");
    }

    // ---- "tb" tables ----

    static final class Column {
        final String header;
        final int type;
        final int size;
        final int align;

        Column(String header, int type, int size, int align) {
            this.header = header;
            this.type = type;
            this.size = size;
            this.align = align;
        }
    }

    static final int CELL_TEXT = 0x0000;
    static final int CELL_NUMBER = 0x1000;
    static final int CELL_INT = 0x2000;
    static final int STYLE_UP = 1;
    static final int STYLE_DOWN = 2;
    static final int UNIT_PERCENT = 0x20;
    static final int UNIT_WAN = 0x40;

    static final Column[] QUOTE_COLUMNS = {
        new Column("代码", CELL_TEXT, 12, 0), new Column("名称", CELL_TEXT, 16, 0),
        new Column("最新", CELL_TEXT, 16, 2), new Column("涨幅", CELL_TEXT, 14, 2),
        new Column("涨跌", CELL_TEXT, 14, 2), new Column("成交量", CELL_INT, 4, 2),
        new Column("成交额", CELL_TEXT, 20, 2), new Column("最高", CELL_TEXT, 16, 2),
        new Column("最低", CELL_TEXT, 16, 2)};

    /**
     * The quote list (or search result): every instrument's quote at the simulated minute, filtered
     * by a typed code/initials/name, sorted by the requested column and paged.
     */
    private byte[] quoteTable(Session s, Request r, Pages.Node node) {
        final int minute = minute();
        String key = r.param("key", "input", "search", "text", "keyword", "pinyin", "code", "stockcode");
        if (key == null && r.pageId == node.index) {
            key = s.keys.get(Integer.valueOf(node.index));
        }
        s.keys.put(Integer.valueOf(node.index), key);
        List<Market.Instrument> list = new ArrayList<Market.Instrument>();
        for (Market.Instrument i : market.instruments.values()) {
            if (key == null || i.code.startsWith(key) || i.initials.toUpperCase().startsWith(key.toUpperCase())
                    || i.name.indexOf(key) >= 0) {
                list.add(i);
            }
        }
        List<String> shownCodes = new ArrayList<String>();
        s.shown.put(Integer.valueOf(node.index), shownCodes);
        final int sort = r.intParam(-1, "sort", "sortid", "sortcol", "column");
        String order = r.param("order", "desc", "sorttype");
        final boolean desc = order != null && (order.equals("1") || order.equalsIgnoreCase("desc"));
        if (sort >= 0 && sort < QUOTE_COLUMNS.length) {
            Collections.sort(list, new Comparator<Market.Instrument>() {
                public int compare(Market.Instrument a, Market.Instrument b) {
                    int c = sort <= 1 ? cellText(a, sort).compareTo(cellText(b, sort))
                            : Long.compare(sortValue(a, sort, minute), sortValue(b, sort, minute));
                    return desc ? -c : c;
                }
            });
        }
        int start = Math.max(0, r.intParam(0, "start", "begin", "startrow", "row"));
        int count = r.intParam(20, "count", "num", "size", "rows");
        if (count <= 0) {
            count = 20;
        }
        if (start >= list.size()) {
            start = Math.max(0, list.size() - count);
        }
        int end = Math.min(list.size(), start + count);
        List<Object[]> rows = new ArrayList<Object[]>();
        for (int i = start; i < end; i++) {
            Market.Instrument ins = list.get(i);
            shownCodes.add(ins.code);
            long[] q = market.quote(ins, minute);
            int style = q[0] > q[6] ? STYLE_UP : q[0] < q[6] ? STYLE_DOWN : 0;
            rows.add(new Object[] {
                cell(ins.code, 0), cell(ins.name, 0),
                cell(Market.price(q[0], ins.decimals), style),
                cell(Market.price(pct(q[0], q[6]), 2), style | UNIT_PERCENT),
                cell(Market.price(q[0] - q[6], ins.decimals), style),
                cell(Long.valueOf(q[4]), 0),
                cell(Market.price(q[5] / 10000, 2), UNIT_WAN),
                cell(Market.price(q[2], ins.decimals), q[2] > q[6] ? STYLE_UP : q[2] < q[6] ? STYLE_DOWN : 0),
                cell(Market.price(q[3], ins.decimals), q[3] > q[6] ? STYLE_UP : q[3] < q[6] ? STYLE_DOWN : 0)});
        }
        String title = node.kind == Pages.Kind.SEARCH
                ? (key == null ? "股票查询" : "查询: " + key + " (" + list.size() + ")")
                : node.name + " " + hhmm(minute);
        int flag = DATA_FILE | (start > 0 ? TABLE_HAS_PREV : 0) | (end < list.size() ? TABLE_HAS_NEXT : 0);
        return Wire.reply(r.id, flag, node.index, table(title, fitColumns(s, rows), rows, list.size(), null, 0));
    }

    /** Unit suffixes the client appends by the high nibble of a cell's style byte (RecordTable). */
    private static final String[] UNITS = {"", "万手", "%", "亿", "万"};

    /**
     * The leading quote columns that fit the screen width the client reported at login: each as wide as its
     * longest header or cell text (a CJK character two digits wide) plus a digit for the gap. The rows are cut
     * to those columns. All columns when the client reported no width.
     */
    private static Column[] fitColumns(Session s, List<Object[]> rows) {
        int n = 0;
        for (int used = 0; n < QUOTE_COLUMNS.length; n++) {
            int chars = textWidth(QUOTE_COLUMNS[n].header);
            for (Object[] row : rows) {
                Object[] cell = (Object[]) row[n];
                int unit = ((Integer) cell[1]).intValue() >> 4;
                chars = Math.max(chars, textWidth(cell[0] + (unit < UNITS.length ? UNITS[unit] : "")));
            }
            used += (chars + 1) * s.charWidth;
            if (s.screenWidth > 0 && used > s.screenWidth && n > 0) {
                break;
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.set(i, Arrays.copyOf(rows.get(i), n));
        }
        return Arrays.copyOf(QUOTE_COLUMNS, n);
    }

    private static int textWidth(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += text.charAt(i) >= 0x2E80 ? 2 : 1;
        }
        return w;
    }

    private static String cellText(Market.Instrument i, int col) {
        return col == 0 ? i.code : i.initials;
    }

    private long sortValue(Market.Instrument i, int col, int minute) {
        long[] q = market.quote(i, minute);
        switch (col) {
            case 2:
                return q[0];
            case 3:
                return pct(q[0], q[6]);
            case 4:
                return q[0] - q[6];
            case 5:
                return q[4];
            case 6:
                return q[5];
            case 7:
                return q[2];
            default:
                return q[3];
        }
    }

    /**
     * Table pages for the client's other panels (PageCanvas.createContentView, chosen by the low four
     * attribute bits), filled from the viewed stock or from all instruments at the simulated minute.
     */
    private byte[] panel(Session s, Request r, Pages.Node node) {
        int minute = minute();
        Market.Instrument ins = market.instruments.get(s.code);
        long[] q = market.quote(ins, minute);
        int dec = ins.decimals;
        String[] headers;
        List<String[]> rows = new ArrayList<String[]>();
        List<String> codes = new ArrayList<String>();
        String title = node.name + " " + ins.name;
        String body = null;
        List<Market.Instrument> byChange = new ArrayList<Market.Instrument>(market.instruments.values());
        final int at = minute;
        Collections.sort(byChange, new Comparator<Market.Instrument>() {
            public int compare(Market.Instrument a, Market.Instrument b) {
                long[] qa = market.quote(a, at);
                long[] qb = market.quote(b, at);
                return Long.compare(pct(qb[0], qb[6]), pct(qa[0], qa[6]));
            }
        });
        switch (node.arg) {
            case 2: {
                headers = new String[] {"项目", "数值"};
                long limit = q[6] / 10;
                String[][] pairs = {{"今开", Market.price(q[1], dec)}, {"昨收", Market.price(q[6], dec)},
                    {"最高", Market.price(q[2], dec)}, {"最低", Market.price(q[3], dec)},
                    {"成交量", q[4] + "手"}, {"成交额", Market.price(q[5] / 10000, 2) + "万"},
                    {"振幅", Market.price(pct(q[2], q[6]) - pct(q[3], q[6]), 2) + "%"},
                    {"涨停", Market.price(q[6] + limit, dec)}, {"跌停", Market.price(q[6] - limit, dec)},
                    {"换手", ins.floatShares > 0 ? Market.price(q[4] * 100 * 10000 / ins.floatShares, 2) + "%" : "--"}};
                for (String[] pair : pairs) {
                    rows.add(pair);
                }
                break;
            }
            case 3:
            case 9: {
                headers = node.arg == 3 ? new String[] {"时间", "价格", "成交量", "均价"}
                        : new String[] {"时间", "价格", "现手", "性质"};
                List<Market.Point> points = market.intraday(ins, minute);
                long prev = ins.preClose();
                for (int i = 0; i < points.size(); i++) {
                    Market.Point p = points.get(i);
                    String time = String.format("%02d:%02d", p.hhmm / 100, p.hhmm % 100);
                    if (i >= points.size() - 30 && (node.arg == 3 || p.volume > 0)) {
                        rows.add(node.arg == 3
                                ? new String[] {time, Market.price(p.price, dec), String.valueOf(p.volume),
                                    Market.price(p.average, dec)}
                                : new String[] {time, Market.price(p.price, dec), String.valueOf(p.volume),
                                    p.price > prev ? "买盘" : p.price < prev ? "卖盘" : "中性"});
                    }
                    prev = p.price;
                }
                Collections.reverse(rows);
                break;
            }
            case 1:
            case 4:
            case 5:
            case 6:
            case 10: {
                // 1: the grid page (GridPanel), narrow tables side by side (layout below)
                headers = node.arg == 6 ? new String[] {"名称", "简拼", "代码"}
                        : node.arg == 5 ? new String[] {"名称", "代码"} : new String[] {"名称", "涨幅", "代码"};
                title = node.name;
                for (Market.Instrument i : node.arg == 10 || node.arg == 5 || node.arg == 1 ? byChange
                        : new ArrayList<Market.Instrument>(market.instruments.values())) {
                    long[] iq = market.quote(i, minute);
                    String change = Market.price(pct(iq[0], iq[6]), 2) + "%";
                    rows.add(node.arg == 6 ? new String[] {i.name, i.initials, i.code}
                            : node.arg == 5 ? new String[] {i.name, i.code}
                            : new String[] {node.arg == 4 ? i.code + " " + i.name : i.name, change, i.code});
                    codes.add(i.code);
                }
                for (int k = 0; node.arg == 6 && k < market.listed.size(); k++) {
                    String[] l = market.listed.get(k);
                    rows.add(new String[] {l[1], l[2], l[0]});
                    codes.add(l[0]);
                }
                for (int n = 0, used = 0; node.arg == 1 && n < headers.length; n++) {
                    // the grid's two tables side by side: the leading columns that fit half the screen width,
                    // counted as fitColumns counts them
                    int chars = textWidth(headers[n]);
                    for (String[] row : rows) {
                        chars = Math.max(chars, textWidth(row[n]));
                    }
                    used += (chars + 1) * s.charWidth;
                    if (s.screenWidth > 0 && used > s.screenWidth / 2 && n > 0) {
                        headers = Arrays.copyOf(headers, n);
                        break;
                    }
                }
                break;
            }
            case 7: {
                headers = new String[] {"year", "mgsy"};
                List<long[]> eps = market.forecasts.get(ins.code);
                int year = market.sessionDate / 10000;
                for (int i = 0; eps != null && i < eps.size(); i++) {
                    long[] e = eps.get(i);
                    rows.add(new String[] {e[0] + (e[0] >= year ? "E" : ""), Market.price(e[1], 2)});
                }
                if (eps == null) {
                    // with no rows the chart shows only its note (ForecastChart.setNote)
                    body = ins.name + " 暂无盈利预测";
                } else if (eps.size() > 1) {
                    // summary (ForecastChart.setNote): average yearly EPS growth over the listed years
                    long[] first = eps.get(0);
                    long[] last = eps.get(eps.size() - 1);
                    double g = Math.pow((double) last[1] / Math.max(1, first[1]), 1.0 / (last[0] - first[0])) - 1;
                    body = "据盈利预测," + ins.name + " " + first[0] + "-" + last[0] + "年每股收益平均每年增长 "
                            + Market.price(Math.round(g * 10000), 2) + "%。";
                }
                break;
            }
            case 8: {
                // the best bid and ask queues as unnamed.OrderQueuePanel reads them: one row per order,
                // time HHMMSS, price label, the side's lots and orders, the order's lots, flag 1 = large
                headers = new String[] {"时间", "价格", "手数", "笔数", "单笔", "标志"};
                List<Market.Tick> ticks = new ArrayList<Market.Tick>();
                for (Market.Tick t : ins.ticks) {
                    if (t.minute <= minute) {
                        ticks.add(t);
                    }
                }
                long step = Math.max(1, q[0] / 1000);
                String time = hhmm(minute).replace(":", "") + "00";
                for (int side = 0; side < 2; side++) {
                    List<Long> orders = new ArrayList<Long>();
                    long lots = 0;
                    for (int k = side; k < Math.min(ticks.size(), 12); k += 2) {
                        long v = Math.max(1, ticks.get(ticks.size() - 1 - k).volume);
                        orders.add(Long.valueOf(v));
                        lots += v;
                    }
                    // a side with no orders yet (no trade of the instrument so far): one row of zero lots and orders
                    int count = orders.size();
                    if (orders.isEmpty()) {
                        orders.add(Long.valueOf(0));
                    }
                    String price = Market.price(side == 0 ? q[0] : q[0] + step, dec);
                    for (Long v : orders) {
                        rows.add(new String[] {time, price, String.valueOf(lots), String.valueOf(count),
                            String.valueOf(v), v * count > lots ? "1" : "0"});
                    }
                }
                break;
            }
            case 11: {
                headers = new String[] {"项目", "内容"};
                long high = 0;
                long low = Long.MAX_VALUE;
                long volume = 0;
                List<Market.Bar> bars = ins.bars.subList(Math.max(0, ins.bars.size() - 60), ins.bars.size());
                for (Market.Bar b : bars) {
                    high = Math.max(high, b.high);
                    low = Math.min(low, b.low);
                    volume += b.volume;
                }
                rows.add(new String[] {"代码", ins.code});
                rows.add(new String[] {"名称", ins.name + " (" + ins.initials + ")"});
                rows.add(new String[] {"流通股本", ins.floatShares > 0 ? ins.floatShares / 10000 + "万股" : "--"});
                rows.add(new String[] {"60日最高", Market.price(high, dec)});
                rows.add(new String[] {"60日最低", Market.price(low, dec)});
                rows.add(new String[] {"60日均量", volume / Math.max(1, bars.size()) + "手"});
                for (long[] e : ins.exrights) {
                    rows.add(new String[] {"除权 " + e[0], "派现" + Market.price(e[1], dec) + " 送" + e[2] / 10 + "‰ 配"
                        + e[3] / 10 + "‰"});
                }
                int mines = 0;
                for (Market.Item m : market.mines) {
                    mines += m.code.equals(ins.code) ? 1 : 0;
                }
                rows.add(new String[] {"信息地雷", mines + "条"});
                break;
            }
            default: {
                headers = new String[] {"项目", "内容"};
                int up = 0;
                int down = 0;
                long amount = 0;
                for (Market.Instrument i : market.stocks()) {
                    long[] iq = market.quote(i, minute);
                    up += iq[0] > iq[6] ? 1 : 0;
                    down += iq[0] < iq[6] ? 1 : 0;
                    amount += iq[5];
                }
                Market.Instrument idx = market.index();
                long[] xq = market.quote(idx, minute);
                title = node.name + " " + hhmm(minute);
                body = idx.name + " " + Market.price(xq[0], idx.decimals) + " (" + Market.price(pct(xq[0], xq[6]), 2)
                        + "%)\r\n上涨 " + up + " 家，下跌 " + down + " 家，平盘 " + (market.stocks().size() - up - down)
                        + " 家\r\n个股成交额 " + Market.price(amount / 10000, 2) + " 万元\r\n领涨: "
                        + byChange.get(0).name + "，领跌: " + byChange.get(byChange.size() - 1).name;
            }
        }
        s.shown.put(Integer.valueOf(node.index), codes);
        return Wire.reply(r.id, DATA_FILE, node.index, textTable(title, headers, rows, body, node.arg == 1 ? 2 : 0));
    }

    /** A "tb" block of text cells sized to their longest text; body goes into the text view's tag. */
    private static byte[] textTable(String title, String[] headers, List<String[]> rows, String body, int layout) {
        Column[] cols = new Column[headers.length];
        for (int k = 0; k < headers.length; k++) {
            int width = 2;
            for (String[] row : rows) {
                width = Math.max(width, row[k].length());
            }
            cols[k] = new Column(headers[k], CELL_TEXT, Math.min(2 * width, 254), k == 0 ? 0 : 2);
        }
        List<Object[]> cells = new ArrayList<Object[]>();
        for (String[] row : rows) {
            Object[] line = new Object[row.length];
            for (int k = 0; k < row.length; k++) {
                int style = row[k].startsWith("-") && k > 0 ? STYLE_DOWN : 0;
                line[k] = cell(row[k], style);
            }
            cells.add(line);
        }
        return table(title, cols, cells, rows.size(), body, layout);
    }

    /** Change in 1/100 percent. */
    static long pct(long v, long base) {
        return base == 0 ? 0 : (v - base) * 10000 / base;
    }

    private static Object[] cell(Object value, int style) {
        return new Object[] {value, Integer.valueOf(style)};
    }

    /**
     * "tb" block (RecordTable.parse): magic, row count, total rows, start row 0, data offset, flags,
     * column list, then the extra data (RecordCurrent: tag 1 title str, tag 2 u16 count + one str
     * header per column, tag 3 body text, tag 5 layout: u16 side-by-side columns, u16 0 cell marks),
     * then the rows.
     */
    static byte[] table(String title, Column[] cols, List<Object[]> rows, int total, String body, int layout) {
        Wire.Out extra = new Wire.Out();
        extra.u8(1).str(title);
        extra.u8(2).u16(cols.length);
        for (Column c : cols) {
            extra.str(c.header);
        }
        if (body != null) {
            extra.u8(3).str(body);
        }
        if (layout > 0) {
            extra.u8(5).u16(layout).u16(0);
        }
        Wire.Out out = new Wire.Out();
        out.raw(new byte[] {'t', 'b', '1', '.', '0', 0});
        out.i32(rows.size()).i32(total).i32(0);
        out.u16(24 + cols.length * 4 + extra.size()).u16(0).u16(cols.length);
        for (Column c : cols) {
            out.u16(c.type).u8(c.size).u8(c.align);
        }
        out.raw(extra.toByteArray());
        for (Object[] row : rows) {
            for (int k = 0; k < cols.length; k++) {
                Object[] cell = (Object[]) row[k];
                Column c = cols[k];
                if (c.type == CELL_TEXT) {
                    out.fixedText(String.valueOf(cell[0]), c.size);
                } else if (c.type == 0x3000) {
                    out.u16(((Number) cell[0]).intValue());
                } else {
                    out.i32((int) Math.max(Integer.MIN_VALUE + 1, Math.min(Integer.MAX_VALUE,
                            ((Number) cell[0]).longValue())));
                }
                out.u8(((Integer) cell[1]).intValue());
            }
        }
        return out.toByteArray();
    }

    // ---- "cv" charts ----

    /** One data column of a chart: sent as words 16-bit chunks, sign-extended by the client if signed. */
    static final class Field {
        final int words;
        final boolean signed;

        Field(int words, boolean signed) {
            this.words = words;
            this.signed = signed;
        }
    }

    private static final Field WORD = new Field(1, false);
    private static final Field UNSIGNED = new Field(2, false);
    private static final Field LARGE = new Field(3, true);
    /** K-line: 0 volume (shares), 1 date, 2 close, 3 high, 4 low, 5 open, 6 float shares (counts fixed point too). */
    private static final Field[] KLINE_FIELDS = {LARGE, UNSIGNED, UNSIGNED, UNSIGNED, UNSIGNED, UNSIGNED, LARGE};
    /** Intraday: 0 volume (shares, fixed point), 1 HHMM, 2 price, 3 average price. */
    private static final Field[] INTRADAY_FIELDS = {LARGE, WORD, UNSIGNED, UNSIGNED};
    /** Value and percent lines, server indicators: 0 value, 1 date or HHMM, 2 second value. */
    private static final Field[] LINE_FIELDS = {LARGE, UNSIGNED, LARGE};
    /** Server indicator on the intraday chart: 0 value, 1 HHMM, 2 price, 3 average price. */
    private static final Field[] INTRADAY_TECH_FIELDS = {LARGE, UNSIGNED, UNSIGNED, UNSIGNED};

    /** Prices in the data file have the instrument's decimals; the client takes four-decimal fixed point. */
    private static long fixed(long v, int decimals) {
        for (int i = decimals; i < 4; i++) {
            v *= 10;
        }
        return v;
    }

    /**
     * Chart data for a chart page: intraday, K-line of the session's period, value or percent line,
     * or, with tech=NAME, the server indicator for the bottom pane (QKX: the overlay). A refresh
     * (curdataid equal to the data's id) gets only the rows from the last one it already has, under
     * that data id; a realtime one under reply id -1.
     */
    private byte[] chart(Session s, Request r, Pages.Node node) {
        int minute = minute();
        Market.Instrument ins = (node.attributes & Pages.INDEX) != 0 ? market.instruments.get(node.code)
                : market.instruments.get(s.code != null ? s.code : node.code);
        int dec = ins.decimals;
        String tech = r.param("tech", "TECH");
        boolean intraday = node.kind != Pages.Kind.KLINE;
        int period = intraday ? 0 : s.period;
        int kindFlags = 0;
        List<long[]> rows = new ArrayList<long[]>();
        Field[] fields;
        if (tech != null) {
            // QKX, the trend forecast, is paid content: this stand-in grants no account it, so it always goes masked
            kindFlags = tech.equalsIgnoreCase("QKX") ? 8 | 0x10 : 4;
            List<Market.Bar> bars = intraday ? minuteBars(ins, minute) : market.kline(ins, period, minute);
            long[][] v = Market.indicator(tech, bars, ins);
            boolean price = tech.equalsIgnoreCase("QKX");
            List<Market.Point> points = intraday ? market.intraday(ins, minute) : null;
            // ZLMM (client indicator type 40) in 1/100 percent: the value drawn as value / 10^8, its average as a
            // percent in 1/1000 percent (MainCanvas.paintPage)
            boolean zlmm = tech.equalsIgnoreCase("ZLMM");
            for (int i = 0; i < bars.size(); i++) {
                long a = price ? fixed(v[i][0], dec) : v[i][0] * (zlmm ? 1000000 : 10000);
                long b = price ? fixed(v[i][1], dec) : v[i][1] * (zlmm ? 10 : 10000);
                // intraday (BBD) the packet takes the chart's place: field 2 price, 3 average as in INTRADAY_FIELDS
                rows.add(intraday ? new long[] {a, bars.get(i).date, fixed(points.get(i).price, dec),
                    fixed(points.get(i).average, dec)} : new long[] {a, bars.get(i).date, b});
            }
            fields = intraday ? INTRADAY_TECH_FIELDS : LINE_FIELDS;
        } else if (node.kind == Pages.Kind.KLINE) {
            for (Market.Bar b : market.kline(ins, period, minute)) {
                rows.add(new long[] {b.volume * 100 * 10000, b.date, fixed(b.close, dec), fixed(b.high, dec),
                    fixed(b.low, dec), fixed(b.open, dec), ins.floatShares * 10000});
            }
            int limit = Math.abs(s.klineCount);
            while (limit > 0 && rows.size() > limit) {
                rows.remove(0);
            }
            fields = KLINE_FIELDS;
        } else {
            List<Market.Point> points = market.intraday(ins, minute);
            Market.Instrument idx = market.index();
            List<Market.Point> base = node.kind == Pages.Kind.PERCENT_LINE ? market.intraday(idx, minute) : null;
            long flow = 0;
            for (int i = 0; i < points.size(); i++) {
                Market.Point p = points.get(i);
                if (node.kind == Pages.Kind.INTRADAY) {
                    rows.add(new long[] {p.volume * 100 * 10000, p.hhmm, fixed(p.price, dec), fixed(p.average, dec)});
                } else if (node.kind == Pages.Kind.VALUE_LINE) {
                    // money flow: the minute's amount counted in or out by the price step, in 10 000 yuan
                    // (fixed point: yuan), so that the value tip's width holds it
                    long prev = i > 0 ? points.get(i - 1).price : ins.preClose();
                    long step = Long.signum(p.price - prev) * p.amount / 100;
                    flow += step;
                    rows.add(new long[] {flow, p.hhmm, step});
                } else {
                    // levels against the previous close (1.0000 = unchanged): the axis prints (value - first) * 100%
                    rows.add(new long[] {10000 + pct(p.price, ins.preClose()), p.hhmm,
                        10000 + pct(base.get(i).price, idx.preClose())});
                }
            }
            fields = node.kind == Pages.Kind.INTRADAY ? INTRADAY_FIELDS : LINE_FIELDS;
            if (node.kind == Pages.Kind.PERCENT_LINE) {
                kindFlags |= 2;
            }
        }
        String key = ins.code + "/" + node.kind + "/" + tech + "/" + period;
        String cur = r.param("curdataid");
        boolean realtime = (r.flags & REQUEST_REALTIME) != 0;
        // a refresh: the realtime request, or the chart page's own request sent from that page (its timer refresh)
        boolean refresh = (realtime || r.command() == node.index && r.pageId == node.index) && cur != null
                && tech == null;
        int startRow = 0;
        Integer sent = s.sentRows.get(Integer.valueOf(node.index));
        if (refresh && key.equals(s.dataKeys.get(cur)) && sent != null && sent.intValue() > 0
                && sent.intValue() <= rows.size()) {
            startRow = sent.intValue() - 1;
        }
        // the client merges an answer under the data id it holds as an increment (MainCanvas.applyPageData):
        // every whole answer gets an id of its own
        long dataId = startRow > 0 ? Long.parseLong(cur) : s.dataKeys.size() + 1;
        s.dataKeys.put(String.valueOf(dataId), key);
        if (tech == null) {
            s.sentRows.put(Integer.valueOf(node.index), Integer.valueOf(rows.size()));
        } else if (intraday) {
            // an intraday indicator packet takes the chart's place at the client: the next one is whole
            s.sentRows.remove(Integer.valueOf(node.index));
        }
        long[] q = market.quote(ins, minute);
        boolean line = node.kind == Pages.Kind.PERCENT_LINE || node.kind == Pages.Kind.VALUE_LINE;
        Wire.Out h = new Wire.Out();
        h.u8(1).str(ins.name);
        h.u8(2).str(ins.code);
        h.u8(3).i32(period);
        h.u8(4).i32(line && tech == null ? (node.kind == Pages.Kind.PERCENT_LINE ? 4 : 2) : dec);
        h.u8(5).i32(line && tech == null ? 0 : (int) fixed(ins.preClose(), dec));
        h.u8(6).i32(line ? 0 : (int) fixed(q[2], dec));
        h.u8(7).i32(line ? 0 : (int) fixed(q[3], dec));
        h.u8(8).i32((int) dataId);
        h.u8(9).i32(intraday ? market.sessionMinutes.size() : rows.size());
        h.u8(10).i32(kindFlags);
        h.u8(11).u16(4).u16(9 * 60 + 30).u16(11 * 60 + 30).u16(13 * 60).u16(15 * 60 + 1);
        List<Long> marks = marks(ins);
        h.u8(12).u16(marks.size());
        for (Long m : marks) {
            h.i32(m.intValue());
        }
        // ex-rights factors apply to dated bars only: intraday points carry HHMM
        List<long[]> exrights = intraday ? new ArrayList<long[]>() : ins.exrights;
        h.u8(13).u16(exrights.size());
        for (long[] e : exrights) {
            // price' = p * (10000 + bonus + rights) / 10000 + cash - rightsPrice * rights / 10000
            h.i32((int) e[0]).i32((int) fixed(e[4], dec)).i32((int) fixed(e[1], dec)).i32((int) e[3]).i32((int) e[2]);
        }
        // set B (B-share factors, applied on top of set A), from bexright lines: price' = (p - cash) * 10000 / (10000 + bonus)
        List<long[]> bexrights = intraday ? new ArrayList<long[]>() : ins.bexrights;
        h.u8(14).u16(bexrights.size());
        for (long[] e : bexrights) {
            h.i32((int) e[0]).i32((int) fixed(e[1], dec)).i32((int) e[2]);
        }
        if (tech != null) {
            h.u8(17).u16(intraday ? 1 : 2).str(tech.toUpperCase());
            if (!intraday) {
                h.str("MA5");
            }
        }
        // id -1 marks a realtime increment; a whole answer or a plain refresh goes back under the request's id
        int id = realtime && startRow > 0 ? DATAID_REALTIME : r.id;
        return Wire.reply(id, DATA_FILE, node.index, curve(h.toByteArray(), fields, rows, startRow));
    }

    /** One-minute bars of the session day (dated HHMM), for indicators on the intraday chart. */
    private List<Market.Bar> minuteBars(Market.Instrument ins, int minute) {
        List<Market.Bar> bars = new ArrayList<Market.Bar>();
        long prev = ins.preClose();
        for (Market.Point p : market.intraday(ins, minute)) {
            // the minute opens at the last price, so the bar has a range the indicators can weigh
            Market.Bar b = new Market.Bar(p.hhmm, prev, Math.max(prev, p.price), Math.min(prev, p.price), p.price,
                    p.volume);
            prev = p.price;
            b.amount = p.amount;
            bars.add(b);
        }
        return bars;
    }

    private List<Long> marks(Market.Instrument ins) {
        List<Long> dates = new ArrayList<Long>();
        for (Market.Item m : market.mines) {
            if (m.code.equals(ins.code)) {
                dates.add(Long.valueOf(m.date));
            }
        }
        // newest first, as MainCanvas.findMarkIndex searches them
        Collections.sort(dates, Collections.reverseOrder());
        return dates;
    }

    /**
     * "cv" block: magic, row count, total rows, start row, data offset, flags, columns, the extra data
     * (RecordCurrent's tagged chart information), rows. A field of n words is n 16-bit columns of type
     * 0x4000 | word << 8 | field (0x800 when signed), low word first, two's complement, bit-packed least
     * significant bit first (RecordTable.parse).
     */
    static byte[] curve(byte[] extra, Field[] fields, List<long[]> rows, int startRow) {
        int columns = 0;
        for (Field f : fields) {
            columns += f.words;
        }
        Wire.Out out = new Wire.Out();
        out.raw(new byte[] {'c', 'v', '1', '.', '0', 0});
        out.i32(rows.size() - startRow).i32(rows.size()).i32(startRow);
        out.u16(24 + columns * 4 + extra.length).u16(0).u16(columns);
        for (int f = 0; f < fields.length; f++) {
            for (int w = 0; w < fields[f].words; w++) {
                out.u16(0x4000 | (fields[f].signed ? 0x800 : 0) | w << 8 | f).u8(16).u8(0);
            }
        }
        out.raw(extra);
        for (int i = startRow; i < rows.size(); i++) {
            long[] row = rows.get(i);
            for (int f = 0; f < fields.length; f++) {
                long v = f < row.length ? row[f] : 0;
                for (int w = 0; w < fields[f].words; w++) {
                    out.u16((int) (v >>> (16 * w)) & 0xFFFF);
                }
            }
        }
        return out.toByteArray();
    }

    // ---- info mines, commentary, permission sample, encrypted page, forms, ticker ----

    /** Info mine of the viewed stock: the item asked for (index from 1, or date), newest by default. */
    private byte[] landmine(Session s, Request r, Pages.Node node) {
        List<Market.Item> items = new ArrayList<Market.Item>();
        for (Market.Item m : market.mines) {
            if (m.code.equals(s.code)) {
                items.add(m);
            }
        }
        Market.Instrument ins = market.instruments.get(s.code);
        if (items.isEmpty()) {
            return text(r.id, DATA_TEXT, node.index, "信息地雷", ins.name + " 暂无信息地雷");
        }
        // the client counts from the newest mine, index 0 (markDates are sent newest first)
        int n = items.size() - r.intParam(0, "index", "idx", "item", "no", "current");
        String date = r.param("date");
        for (int i = 0; date != null && i < items.size(); i++) {
            if (items.get(i).date.equals(date)) {
                n = i + 1;
            }
        }
        n = Math.max(1, Math.min(items.size(), n));
        Market.Item m = items.get(n - 1);
        return text(r.id, DATA_TEXT | paging(n - 1, items.size()), node.index, m.title + "(" + ins.name + ")",
                m.date + "\r\n" + m.text);
    }

    /** Commentary items due at the simulated time. */
    private List<Market.Item> grailsDue() {
        int now = market.sessionMinutes.get(minute()).intValue();
        List<Market.Item> items = new ArrayList<Market.Item>();
        for (Market.Item g : market.grails) {
            if (Integer.parseInt(g.date) <= now) {
                items.add(g);
            }
        }
        return items;
    }

    /**
     * Unasked commentary for a logged-in socket client (id -2 on the commentary page, which the client
     * shows in its 实时解盘 dialog): each item that falls due after the login.
     */
    byte[] grailPush(Session s) {
        synchronized (s) {
            List<Market.Item> due = grailsDue();
            if (s.passport == null || pages.grail < 0 || s.grailSent < 0 || due.size() <= s.grailSent) {
                return null;
            }
            Market.Item g = due.get(due.size() - 1);
            s.grailSent = due.size();
            return text(-2, DATA_TEXT, pages.grail, grailTitle(due), grailText(g));
        }
    }

    private static String grailTitle(List<Market.Item> due) {
        return "实时解盘\r\n\r\ncount=" + due.size() + "\r\ntime=" + (due.isEmpty() ? "" : due.get(due.size() - 1).date);
    }

    /** A text page's title with the commentary count and time lines HexinMidlet.processRealTitle reads. */
    private String withGrailCount(String title) {
        String lines = grailTitle(grailsDue());
        return title + lines.substring(lines.indexOf("\r\n"));
    }

    private static String grailText(Market.Item g) {
        return g.date.substring(0, 2) + ":" + g.date.substring(2) + " " + g.text;
    }

    /**
     * Commentary issued up to the simulated time: title lines "实时解盘", "", "count=N", "time=HHMM"
     * (HexinMidlet.processRealTitle), content the item asked for, the newest by default.
     */
    private byte[] grail(Request r, Pages.Node node) {
        List<Market.Item> items = grailsDue();
        if (items.isEmpty()) {
            return text(r.id, DATA_TEXT, node.index, grailTitle(items), "暂无解盘信息");
        }
        int n = Math.max(1, Math.min(items.size(), r.intParam(items.size(), "index", "idx", "item", "no")));
        return text(r.id, DATA_TEXT | paging(n - 1, items.size()), node.index, grailTitle(items),
                grailText(items.get(n - 1)));
    }

    /**
     * Page that needs a permission no account here holds: the first answer is a text whose title
     * carries "cmd=N" (HexinMidlet.handlePermissionRequest); a request carrying cmd gets the sample
     * data: the top quotes by change.
     */
    private byte[] sample(Session s, Request r, Pages.Node node) {
        String cmd = r.param("cmd", "CMD");
        if (cmd == null && (node.attributes & 0x03800000) == Pages.TYPE_TEXT) {
            return text(r.id, DATA_TEXT, node.index, node.name + "\r\ncmd=" + node.id + "\r\n",
                    "您的账号(" + s.account + ")没有查看" + node.name + "的权限，以下为示例数据。");
        }
        Request q = new Request();
        q.id = r.id;
        q.params = Wire.params("sort=3\r\norder=desc\r\ncount=3\r\n");
        return quoteTable(s, q, node);
    }

    /** A DES key for an encrypted page, sent under the key the client holds (the zero key if none). */
    private byte[] desKey(Session s, Request r, Pages.Node node) {
        byte[] key = new byte[16];
        random.nextBytes(key);
        byte[] under = (r.flags & CRYPT_MASK) == CRYPT_DES && s.desKey != null ? s.desKey : new byte[16];
        byte[] body = key.clone();
        Crypto.des(under, body, 0, body.length, true);
        s.desKey = key;
        return Wire.reply(r.id, CRYPT_DES | DATA_DES, node.index, body);
    }

    /** The encrypted page's text: today's quotes summary, DES-encrypted, padded to whole blocks. */
    private byte[] secret(Session s, Request r, Pages.Node node) {
        int minute = minute();
        StringBuilder sb = new StringBuilder();
        for (Market.Instrument i : market.instruments.values()) {
            long[] q = market.quote(i, minute);
            sb.append(i.name).append(' ').append(Market.price(q[0], i.decimals)).append(' ')
                    .append(Market.price(pct(q[0], q[6]), 2)).append("%\r\n");
        }
        byte[] plain = new Wire.Out().str(node.name + " " + hhmm(minute)).str(sb.toString()).toByteArray();
        byte[] body = new byte[(plain.length + 7) / 8 * 8];
        System.arraycopy(plain, 0, body, 0, plain.length);
        Crypto.des(s.desKey, body, 0, body.length, true);
        return Wire.reply(r.id, CRYPT_DES | DATA_TEXT, node.index, body);
    }

    // form controls (FormPanel.buildItems: the top four bits of a control's flags give its kind)
    static final int CTRL_TEXT = 0x00000000;
    static final int CTRL_INPUT = 0x20000000 | 0x08000000 | 0x100;
    static final int CTRL_NUMERIC = 0x1000;
    static final int CTRL_CAPTION = 0x40000000;
    static final int CTRL_CHECK = 0x50000000;
    /** A caption with this command kind submits the form: FormPanel sends its values to the low 12 bits' page. */
    static final int CTRL_SUBMIT = 0x2000;

    /**
     * Form page (DATA_TYPE_CTRL, PageCanvas.applyControlData): u8 count, u8 focus, i16 panel mode
     * (-1 none), u8 update, then per control i32 flags, u16 x, y, w, h, str text. The price-alert form:
     * caption, the viewed stock's quote, code input (ctrl2), price input (ctrl3), a check box (ctrl4)
     * and a button; update carries the result of a control request in the quote line.
     */
    private byte[] form(Session s, Request r, Pages.Node node) {
        boolean realtime = (r.flags & REQUEST_REALTIME) != 0;
        return formReply(s, realtime ? DATAID_REALTIME : r.id, node.index, null, realtime);
    }

    private byte[] formReply(Session s, int id, int page, String message, boolean update) {
        Market.Instrument ins = market.instruments.get(s.code);
        long[] q = market.quote(ins, minute());
        String alert = s.vars.get("alert." + ins.code);
        String line = message != null ? message : ins.name + " 最新 " + Market.price(q[0], ins.decimals) + " 涨幅 "
                + Market.price(pct(q[0], q[6]), 2) + "%" + (alert != null ? " 预警价 " + alert : "");
        int[] flags = {CTRL_CAPTION, CTRL_TEXT, CTRL_INPUT | 6, CTRL_INPUT | CTRL_NUMERIC | 2 << 16 | 8,
            CTRL_CHECK, CTRL_CAPTION | CTRL_SUBMIT | page};
        String[] texts = {pages.get(page).name + " " + ins.code, line, "代码", "预警价", "到价提醒", "确定"};
        return controls(id, page, 2, 0xFFFF, flags, texts, update);
    }

    /** The form body: the focused control, the client's panel mode, the controls with their flags and texts. */
    private static byte[] controls(int id, int page, int focus, int mode, int[] flags, String[] texts, boolean update) {
        Wire.Out body = new Wire.Out();
        body.u8(flags.length).u8(focus).u16(mode).u8(update ? 1 : 0);
        for (int i = 0; i < flags.length; i++) {
            body.i32(flags[i]).u16(0).u16(i * 20).u16(120).u16(18).str(texts[i]);
        }
        return Wire.reply(id, DATA_CTRL, page, body.toByteArray());
    }

    /** Node id of the SMS alert form: on this record the client's clear key in the input opens the phone book. */
    static final int PHONE_FORM_ID = 152;

    /**
     * The SMS alert form: caption, the number alerts go to (or the result of a submit), the number input
     * (ctrl2) and a submit caption. A submitted number of 11 digits is kept for the session.
     */
    private byte[] phoneForm(Session s, Request r, Pages.Node node) {
        String phone = r.param("ctrl2");
        String line;
        if (r.param("ctrlid") == null) {
            line = s.vars.containsKey("phone") ? "预警短信发往 " + s.vars.get("phone") : "按清除键从通讯录选取号码";
        } else if (phone != null && phone.matches("\\d{11}")) {
            s.vars.put("phone", phone);
            line = "预警短信将发往 " + phone;
        } else {
            line = "手机号码格式错误: " + phone;
        }
        int[] flags = {CTRL_CAPTION, CTRL_TEXT, CTRL_INPUT | 11, CTRL_CAPTION | CTRL_SUBMIT | node.index};
        String[] texts = {node.name, line, "手机号码", "确定"};
        return controls(r.id, node.index, 2, 0xFFFF, flags, texts, r.param("ctrlid") != null);
    }

    /**
     * A form's control request (ctrlid=focused control, ctrlN=value): the alert price is checked
     * against the stock's quote and remembered; the form comes back updated with the result.
     */
    private byte[] control(Session s, Request r) {
        Pages.Node node = pages.get(r.command());
        if (node != null && node.kind == Pages.Kind.QUERY) {
            return query(r, node, true);
        }
        String code = r.param("ctrl2", "code");
        Market.Instrument typed = resolve(code);
        if (typed != null) {
            s.code = typed.code;
        } else if (code != null) {
            return unknownCode(r, code);
        }
        Market.Instrument ins = market.instruments.get(s.code);
        String price = r.param("ctrl3", "price");
        int page = node != null ? node.index : r.pageId;
        if (r.kind() == REQUEST_CTRL_OK) {
            return tip(r.id, "已选择", r.param("select") != null ? r.param("select") : "");
        }
        String message;
        if (price == null) {
            message = ins.name + " 请输入预警价";
        } else {
            try {
                double p = Double.parseDouble(price);
                long[] q = market.quote(ins, minute());
                double last = q[0] / Math.pow(10, ins.decimals);
                s.vars.put("alert." + ins.code, price);
                message = ins.name + " 预警价 " + price + (p >= last ? " 高于" : " 低于") + "最新价 "
                        + Market.price(q[0], ins.decimals) + ("1".equals(r.param("ctrl4")) ? " 到价提醒已开" : "");
            } catch (NumberFormatException e) {
                message = "预警价格式错误: " + price;
            }
        }
        if (node == null || node.kind != Pages.Kind.FORM) {
            return tip(r.id, "预警设置", message);
        }
        return formReply(s, r.id, page, message, true);
    }

    static final int CTRL_SELECT = 0x10000000;
    /** A selector whose change sends a control request (FormPanel). */
    static final int CTRL_NOTIFY = 0x100;
    static final String[] QUERY_MARKETS = {"全部", "沪市", "深市"};
    static final String[] QUERY_ORDERS = {"涨幅", "成交额"};

    /**
     * The query form (panel mode 100): market and order selectors (ctrl0, ctrl1), the code input (ctrl2) with
     * its filter box (ctrl3, kind 2), the name input (ctrl4), the submit caption, the name's filter box (ctrl6,
     * kind 4; the client places children from 5 on at its own spots), the hint line (child 7, which the
     * client lays out as one row). The submit (ctrlid -1) gets the result in a dialog, which shows every
     * line: the instruments of the market whose code starts with the code and whose name or initials hold
     * the name (each only when its box is on), best first by the order. A control request (a selector
     * changed) gets the form back as an update, on which the client fills the inputs with the query it
     * remembers for the two selectors' items (QueryCache).
     */
    private byte[] query(Request r, Pages.Node node, boolean update) {
        String market0 = r.param("ctrl0");
        String code = "1".equals(r.param("ctrl3")) ? r.param("ctrl2") : null;
        String name = "1".equals(r.param("ctrl6")) ? r.param("ctrl4") : null;
        final boolean byAmount = QUERY_ORDERS[1].equals(r.param("ctrl1"));
        final int minute = minute();
        List<Market.Instrument> found = new ArrayList<Market.Instrument>();
        for (Market.Instrument i : market.stocks()) {
            boolean sh = i.code.startsWith("6");
            if ((market0 == null || market0.equals(QUERY_MARKETS[0]) || market0.equals(QUERY_MARKETS[1]) == sh)
                    && (code == null || i.code.startsWith(code)) && (name == null || i.name.indexOf(name) >= 0
                    || i.initials.toUpperCase().startsWith(name.toUpperCase()))) {
                found.add(i);
            }
        }
        Collections.sort(found, new Comparator<Market.Instrument>() {
            public int compare(Market.Instrument a, Market.Instrument b) {
                return Long.compare(sortValue(b, byAmount ? 6 : 3, minute), sortValue(a, byAmount ? 6 : 3, minute));
            }
        });
        StringBuilder result = new StringBuilder("查询结果 " + found.size() + " 只");
        for (int k = 0; k < found.size(); k++) {
            Market.Instrument i = found.get(k);
            long[] q = market.quote(i, minute);
            result.append("\n").append(i.code).append(' ').append(i.name).append(' ')
                    .append(Market.price(pct(q[0], q[6]), 2)).append('%');
        }
        if (update && r.intParam(0, "ctrlid") < 0) {
            return text(r.id, DATA_TEXT | TEXT_DLG, node.index, node.name, result.toString());
        }
        int[] flags = {CTRL_SELECT | CTRL_NOTIFY | Math.max(0, Arrays.asList(QUERY_MARKETS).indexOf(market0)),
            CTRL_SELECT | CTRL_NOTIFY | (byAmount ? 1 : 0), CTRL_INPUT | 6, CTRL_CHECK | 2, CTRL_INPUT | 8,
            CTRL_CAPTION | CTRL_SUBMIT | node.index, CTRL_CHECK | 4, CTRL_TEXT};
        String[] texts = {String.join("\n", QUERY_MARKETS), String.join("\n", QUERY_ORDERS), "代码", "按代码",
            "名称或简拼", "查询", "按名称", "请选择条件后查询"};
        return controls(r.id, node.index, update ? Math.max(0, r.intParam(0, "ctrlid")) : 0, 100, flags, texts, update);
    }

    /**
     * A hand-off page (contact line): TEXT_TEL with the number, TEXT_HTTP with the link to the path on this
     * server, TEXT_SMS with the number as title and the viewed stock's quote as the message.
     */
    private byte[] contact(Session s, Request r, Pages.Node node) {
        String[] c = market.contacts.get(node.arg);
        if (c[0].equals("tel")) {
            return text(r.id, DATA_TEXT | TEXT_TEL, node.index, c[1], c[2]);
        }
        if (c[0].equals("url")) {
            return text(r.id, DATA_TEXT | TEXT_HTTP, node.index, c[1], "http://127.0.0.1:" + getHttpPort() + c[2]);
        }
        Market.Instrument ins = market.instruments.get(s.code);
        long[] q = market.quote(ins, minute());
        return text(r.id, DATA_TEXT | TEXT_SMS, node.index, c[2], ins.name + "(" + ins.code + ") 最新 "
                + Market.price(q[0], ins.decimals) + " 涨幅 " + Market.price(pct(q[0], q[6]), 2) + "%");
    }

    /**
     * Ticker (REQUEST_TYPE_TICKER): a push frame (id -4, AppState.processPush: i32 ticker id, str title,
     * str content). The item changes every ten market minutes; a client that already has the current
     * id gets no content.
     */
    private byte[] ticker(Request r) {
        int last = r.intParam(-1, "tickerdataid");
        int id = 1 + minute() / 10 % market.tickers.size();
        Wire.Out body = new Wire.Out().i32(id);
        if (id == last) {
            body.str(null).str(null);
        } else {
            body.str("滚动资讯").str(market.tickers.get(id - 1));
        }
        return Wire.reply(-4, DATA_TEXT, PGID_CURPAGE, body.toByteArray());
    }
}
