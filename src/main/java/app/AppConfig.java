package app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.ServerList;

/**
 * Application configuration, all static: screen metrics and fonts measured on the device, key
 * codes, the theme, the user settings kept in RMS (record "settings"), the deployment properties
 * read from the JAD, the page tree (record "resource") and a few pieces of runtime state shared by
 * the canvas and the network layer.
 */
public final class AppConfig {

    // ---------------------------------------------------------------- screen, fonts, metrics

    /** The UI font (small system font); Theme.getFont() returns the same. */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Height of the digits (ascent of the font). */
    public static int fontHeight = font.getBaselinePosition();
    /** Width of one digit. */
    public static int fontWidth = font.charWidth('0');
    /** Height of a line of text. */
    public static int textHeight = font.getHeight();
    /** Height of one text row: the text plus a pixel above and below. */
    public static int lineHeight = textHeight + 2;

    public static int screenWidth;
    public static int screenHeight;

    /** Columns kept free beside the intraday curve (one pixel each side). */
    public static int curveMargin = 2;
    /** Vertical gap between stacked items (panels, dialog rows). */
    public static int itemGap = 2;
    /** Inner padding of a dialog. */
    public static int dialogPadX = 4;
    public static int dialogPadY = 4;

    /** The one theme of the application (InputCodeDialog swaps it for its own while painting). */
    public static Theme theme;

    /** Whether the display blends translucent fills (set in loadProperties). */
    public static boolean alphaSupported;

    static {
        // A Canvas used only to measure the screen; getKeyCode also needs an instance.
        Canvas probe = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        // Full-screen mode first, so the size measured is that of a full-screen canvas.
        probe.setFullScreenMode(true);
        screenWidth = probe.getWidth();
        screenHeight = probe.getHeight();
        initKeys(probe);
        theme = new Theme();
    }

    public static Font getFont() {
        return font;
    }

    public static int getLineHeight() {
        return lineHeight;
    }

    public static int getTextHeight() {
        return textHeight;
    }

    /** Height of the title bar at the top of the canvas. */
    public static int getTitleHeight() {
        return textHeight + 4;
    }

    /** Height of the bottom strip: the soft-key bar and, above it, the line where tips and the ticker scroll. */
    public static int getFooterHeight() {
        // With text height 12 this is a 16-pixel soft-key bar plus a 14-pixel tip line, 30 in all.
        return textHeight + 4 + lineHeight;
    }

    /** Height of a button bar (the same strip dialogs use for their buttons). */
    public static int getBarHeight() {
        return Theme.buttonStripHeight;
    }

    /** Separator line between a panel and the soft-key bar. */
    public static int getBottomMargin() {
        return 1;
    }

    /** Gap between the title bar and the first row of a panel or chart. */
    public static int getTopOffset() {
        return 2;
    }

    /** Room a chart laid out from the canvas top keeps above its first row: the title bar and the gap below it. */
    public static int getTopPadding() {
        return getTitleHeight() + getTopOffset();
    }

    /** Gap between two table columns. */
    public static int getColumnGap() {
        // Half a digit width, at least 2: width 7 gives 3, width 3 gives 2.
        return Math.max(2, fontWidth / 2);
    }

    /** Height left for content on a screen of the given height, between title and soft keys. */
    public static int getContentHeight(int height) {
        // With text height 12 on a 320-pixel screen this leaves 320 - 16 - 30 = 274.
        return height - getTitleHeight() - getFooterHeight();
    }

    /** Height of the content panel; a full-screen page also covers the soft-key bar. */
    public static int getPanelHeight(boolean fullScreen) {
        // A full-screen page gets the footer back: 274 + 30 = 304 in the same example.
        return getContentHeight(screenHeight) + (fullScreen ? getFooterHeight() : 0);
    }

    // ---------------------------------------------------------------- keys

    public static int keyUp;
    public static int keyDown;
    public static int keyLeft;
    public static int keyRight;
    /** The centre (fire/OK) key. */
    public static int keySelect;
    /** Digit keys that move up and down in lists and zoom charts. */
    public static int keyUpAlt = Canvas.KEY_NUM2;
    public static int keyDownAlt = Canvas.KEY_NUM8;
    /** Enter of a full keyboard. */
    public static int keyEnter = 10;
    public static int keySoftLeft = -6;
    public static int keySoftRight = -7;
    /** The clear ("C") key, also used as back. */
    public static int clearKey = -8;
    /** Escape of a full keyboard, clears like clearKey. */
    public static int altClearKey = 27;
    /** Backspace and delete of a full keyboard, and the back key of touch phones. */
    public static int deleteKey = 8;
    public static int eraseKey = 127;
    public static int backKey = -11;
    /** '.' of a full keyboard. */
    public static int dotKey = 46;
    /** The '#' key: switches input mode and chart indicators. */
    public static int keySwitch = Canvas.KEY_POUND;
    /** The '*' key: decimal point in number input, marks in charts. */
    public static int keyMark = Canvas.KEY_STAR;
    /** Codes no device sends, handed to table panels when they gain or lose focus. */
    public static final int keyActivate = -1001;
    public static final int keyDeactivate = -1002;

    /** Set once a letter key arrives: the device has a full keyboard. */
    public static boolean qwertyInput;
    /** Flag word of the search input box (visible, report every edit). */
    public static int inputStyle = 0x0C000000;

    /** Pairs of key codes (from, to) from the JAD property Key-Map, for handsets with other codes. */
    private static int[] keyMap = new int[0];

    private static void initKeys(Canvas canvas) {
        keyUp = canvas.getKeyCode(Canvas.UP);
        keyDown = canvas.getKeyCode(Canvas.DOWN);
        keyLeft = canvas.getKeyCode(Canvas.LEFT);
        keyRight = canvas.getKeyCode(Canvas.RIGHT);
        keySelect = canvas.getKeyCode(Canvas.FIRE);
    }

    /** The key code a handset key stands for (Key-Map), or the code itself. */
    public static int keyAction(int key) {
        // Pairs are (from, to); the first match wins and an odd trailing code is never read.
        for (int i = 0; i + 1 < keyMap.length; i += 2) {
            if (keyMap[i] == key) {
                return keyMap[i + 1];
            }
        }
        return key;
    }

    /** Text typed as one of the Special-Input sequences is a command, not input. */
    public static boolean isSpecialInput(String text) {
        if (text == null || specialInputs == null) {
            return false;
        }
        for (int i = 0; i < specialInputs.length; i++) {
            // Exact, case-sensitive match against the whole text.
            if (text.equals(specialInputs[i])) {
                return true;
            }
        }
        return false;
    }

    private static String[] specialInputs;

    // ---------------------------------------------------------------- settings (RMS)

    private static final String SETTINGS_RECORD = "settings";
    private static final int SETTINGS_VERSION = 1;

    private static byte[] passport;
    private static String account;
    private static int serverIndex = -1;
    private static int netType;
    private static int carrier = 1;
    private static boolean settingsLoaded;

    public static boolean useCodeFilter;
    public static boolean useNameFilter;
    public static boolean realtimeEnabled = true;
    /** The disclaimer has not been accepted yet. */
    public static boolean disclaimerPending = true;
    public static boolean networkReady;
    public static boolean serverReady;

    /** Set by the in-app setup forms; the change takes effect at the next start. */
    public static boolean settingsModified;
    public static boolean serverModified;

    public static void loadSettings() {
        // With no record, the defaults and the JAD values read by loadProperties apply.
        byte[] data = DataPacket.loadRecord(SETTINGS_RECORD);
        if (data == null) {
            return;
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            // A record of another version is ignored as a whole rather than read with the wrong
            // layout.
            if (DataPacket.readInt(in, 1) != SETTINGS_VERSION) {
                return;
            }
            // Layout as saveSettings writes it: u8 version, u16 passport length and bytes, string
            // account, i32 server, u8 net type, u8 carrier, u8 flags.
            int len = DataPacket.readInt(in, 2);
            byte[] pass = null;
            if (len > 0) {
                pass = new byte[len];
                if (in.read(pass, 0, len) != len) {
                    return;
                }
            }
            String name = DataPacket.readString(in);
            // Width 4 reads signed, so a saved -1 (no server) comes back as -1.
            int server = DataPacket.readInt(in, 4);
            int type = DataPacket.readInt(in, 1);
            int car = DataPacket.readInt(in, 1);
            int flags = DataPacket.readInt(in, 1);
            // Fields go into locals and are stored only after the whole record has parsed, so a
            // truncated record changes nothing.
            passport = pass;
            account = name;
            serverIndex = server;
            netType = type;
            carrier = car;
            // Flag bits must match saveSettings: 1 code filter, 2 name filter, 4 realtime, 8
            // disclaimer, 16 network, 32 server.
            useCodeFilter = (flags & 1) != 0;
            useNameFilter = (flags & 2) != 0;
            realtimeEnabled = (flags & 4) != 0;
            disclaimerPending = (flags & 8) != 0;
            networkReady = (flags & 16) != 0;
            serverReady = (flags & 32) != 0;
            // From here on loadProperties keeps the saved net type, carrier and realtime flag
            // instead of the JAD defaults.
            settingsLoaded = true;
            if (serverIndex >= 0) {
                ServerList.getInstance().select(serverIndex);
            }
        } catch (IOException e) {
        }
    }

    public static void saveSettings() {
        DataPacket out = new DataPacket(64);
        DataPacket.writeInt(out, SETTINGS_VERSION, 1);
        // A null or empty passport is written as length 0 and loads back as null.
        DataPacket.writeBytes(out, passport);
        DataPacket.writeString(out, account);
        DataPacket.writeInt(out, serverIndex, 4);
        // One byte each, so values above 255 do not survive a reload.
        DataPacket.writeInt(out, netType, 1);
        DataPacket.writeInt(out, carrier, 1);
        int flags = 0;
        if (useCodeFilter) {
            flags |= 1;
        }
        if (useNameFilter) {
            flags |= 2;
        }
        if (realtimeEnabled) {
            flags |= 4;
        }
        if (disclaimerPending) {
            flags |= 8;
        }
        if (networkReady) {
            flags |= 16;
        }
        if (serverReady) {
            flags |= 32;
        }
        DataPacket.writeInt(out, flags, 1);
        out.save(SETTINGS_RECORD);
    }

    public static byte[] getPassport() {
        return passport;
    }

    /** Keeps the passport of a login reply, with the account that logged in, and saves both. */
    public static void setPassport(byte[] data, int offset, int length) {
        // The bytes are copied, so later changes to data do not reach the stored passport.
        passport = new byte[length];
        System.arraycopy(data, offset, passport, 0, length);
        HexinMidlet midlet = HexinMidlet.GetMidlet();
        // The account stays unchanged when the MIDlet has no user name.
        if (midlet != null && midlet.m_strUserName != null && midlet.m_strUserName.length() > 0) {
            account = midlet.m_strUserName;
        }
        saveSettings();
    }

    public static void clearPassport() {
        passport = null;
        saveSettings();
    }

    public static boolean hasPassport() {
        return passport != null && passport.length > 0;
    }

    public static boolean hasAccount() {
        return account != null && account.length() > 0;
    }

    /** The chosen server, -1 when none has been chosen yet. */
    public static int getServerIndex() {
        return serverIndex;
    }

    /** Chooses a server: the server list connects to it, and the choice is kept. */
    public static void setServerIndex(int index) {
        serverIndex = index;
        // Saved at once, so the choice outlasts a restart.
        ServerList.getInstance().select(index);
        saveSettings();
    }

    /** 0 socket, 2 HTTP direct, 3 HTTP through the WAP proxy (1 and 4: none). */
    public static int getNetType() {
        return netType;
    }

    public static void setNetType(int type) {
        netType = type;
        saveSettings();
    }

    /** The carrier, which picks the WAP proxy: 1 and 3 one gateway, 2 the other. */
    public static int getCarrier() {
        return carrier;
    }

    /** The handset's IMEI where the platform tells it, else null. */
    public static String getImei() {
        String[] keys = {"com.nokia.mid.imei", "com.sonyericsson.imei", "com.samsung.imei",
                "com.motorola.IMEI", "com.siemens.imei", "phone.imei", "IMEI"};
        // The first non-empty property in this order wins.
        for (int i = 0; i < keys.length; i++) {
            String value = System.getProperty(keys[i]);
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    /** Platform description appended to the login init info. */
    public static String getDeviceInfo() {
        StringBuffer buffer = new StringBuffer();
        // Absent properties give empty values, so the four fields always appear.
        buffer.append("Platform=").append(property("microedition.platform"));
        buffer.append("||Configuration=").append(property("microedition.configuration"));
        buffer.append("||Profiles=").append(property("microedition.profiles"));
        buffer.append("||Locale=").append(property("microedition.locale")).append("||");
        return buffer.toString();
    }

    private static String property(String key) {
        String value = System.getProperty(key);
        return value != null ? value : "";
    }

    // ---------------------------------------------------------------- properties (JAD)

    public static int versionMajor;
    public static int versionMinor;
    public static int versionRelease;

    /** Socket server "host:port" and HTTP server URL. */
    public static String socketAddress;
    public static String httpAddress;
    /** WAP proxy "host:port"; replaces the carrier gateway when set. */
    public static String proxyAddress;
    public static int socketOption;
    public static int httpOption;
    /** 1 one connection by net type, 2 race HTTP kinds then socket, 3 race all kinds. */
    public static int connectMode = 1;
    public static boolean multiServer;
    public static int networkStyle;
    public static int serverStyle;
    public static int defaultServerIndex;
    public static boolean autoReconnect;

    public static boolean disclaimerEnabled;
    public static String disclaimerText;
    public static boolean keepAliveOnUrl;
    /** Ask the server for text and K-line counts in the init info. */
    public static boolean extendedRequest;
    public static boolean compactMode;
    /** Focus index of the item on page 774 that goes to the main page instead of submitting. */
    public static int submitFocusIndex = -1;
    public static String placeholderLabel = "\u8bf7\u8f93\u5165";

    public static String noDataMessage = "\u6682\u65e0\u6570\u636e";
    public static String errorMessage = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\u540e\u91cd\u8bd5\u3002";
    public static String reconnectMessage = "\u6b63\u5728\u91cd\u65b0\u8fde\u63a5\u670d\u52a1\u5668...";

    public static boolean trafficEnabled;
    /** Traffic feedback period in seconds, 0 for the default. */
    public static int trafficTimeout;
    public static boolean timingEnabled;

    public static void loadProperties() {
        String version = getProperty("MIDlet-Version");
        if (version != null) {
            int[] parts = new int[3];
            int part = 0;
            // Digits of each dot-separated part, other characters skipped: "1.10.2" gives 1, 10,
            // 2; "2.1" leaves release 0; parts after the third are ignored.
            for (int i = 0; i < version.length() && part < 3; i++) {
                char c = version.charAt(i);
                if (c == '.') {
                    part++;
                } else if (c >= '0' && c <= '9') {
                    parts[part] = parts[part] * 10 + (c - '0');
                }
            }
            versionMajor = parts[0];
            versionMinor = parts[1];
            versionRelease = parts[2];
        }
        socketAddress = getProperty("Socket-Address", socketAddress);
        httpAddress = getProperty("Http-Address", httpAddress);
        proxyAddress = getProperty("Proxy-Address", proxyAddress);
        socketOption = getInt("Socket-Option", socketOption);
        httpOption = getInt("Http-Option", httpOption);
        connectMode = getInt("Connect-Mode", connectMode);
        multiServer = getBoolean("Multi-Server", multiServer);
        networkStyle = getInt("Network-Style", networkStyle);
        serverStyle = getInt("Server-Style", serverStyle);
        defaultServerIndex = getInt("Default-Server", defaultServerIndex);
        autoReconnect = getBoolean("Auto-Reconnect", autoReconnect);
        // Applies only when loadSettings found no saved settings, so loadSettings must run before
        // this for saved values to win.
        if (!settingsLoaded) {
            // defaults until the user or a working connection chooses
            netType = getInt("Net-Type", netType);
            carrier = getInt("Carrier", carrier);
            realtimeEnabled = getBoolean("Realtime-Enabled", realtimeEnabled);
        }
        disclaimerEnabled = getBoolean("Disclaimer-Enabled", disclaimerEnabled);
        disclaimerText = getProperty("Disclaimer-Text", disclaimerText);
        keepAliveOnUrl = getBoolean("Keep-Alive-On-Url", keepAliveOnUrl);
        extendedRequest = getBoolean("Extended-Request", extendedRequest);
        compactMode = getBoolean("Compact-Mode", compactMode);
        submitFocusIndex = getInt("Submit-Focus-Index", submitFocusIndex);
        noDataMessage = getProperty("No-Data-Message", noDataMessage);
        errorMessage = getProperty("Error-Message", errorMessage);
        reconnectMessage = getProperty("Reconnect-Message", reconnectMessage);
        trafficEnabled = getBoolean("Traffic-Enabled", trafficEnabled);
        trafficTimeout = getInt("Traffic-Timeout", trafficTimeout);
        timingEnabled = getBoolean("Timing-Enabled", timingEnabled);
        // Timing starts active whenever it is enabled, reset on every load.
        timingActive = timingEnabled;
        dynamicPageStart = getInt("Dynamic-Page-Start", dynamicPageStart);
        // Null when the property is absent or has only separators; isSpecialInput then always
        // answers false.
        specialInputs = split(getProperty("Special-Input"), ',');
        String[] pairs = split(getProperty("Key-Map"), ',');
        if (pairs != null) {
            int[] map = new int[pairs.length * 2];
            int n = 0;
            for (int i = 0; i < pairs.length; i++) {
                // An entry without a colon or with a non-number throws and is skipped; "-6:21,
                // 35:42" gives {-6, 21, 35, 42}.
                int colon = pairs[i].indexOf(':');
                try {
                    int from = Integer.parseInt(pairs[i].substring(0, colon).trim());
                    int to = Integer.parseInt(pairs[i].substring(colon + 1).trim());
                    map[n++] = from;
                    map[n++] = to;
                } catch (RuntimeException e) {
                }
            }
            // Trimmed to the pairs that parsed.
            keyMap = new int[n];
            System.arraycopy(map, 0, keyMap, 0, n);
        }
        HexinMidlet midlet = HexinMidlet.GetMidlet();
        if (midlet != null) {
            // More than two levels means real translucency, not just opaque and fully transparent.
            // Without a MIDlet the flag keeps its value.
            alphaSupported = Display.getDisplay(midlet).numAlphaLevels() > 2;
        }
    }

    private static String getProperty(String name) {
        HexinMidlet midlet = HexinMidlet.GetMidlet();
        if (midlet == null) {
            return null;
        }
        String value = midlet.getAppProperty(name);
        // Values are trimmed; a missing property or MIDlet gives null.
        return value != null ? value.trim() : null;
    }

    private static String getProperty(String name, String fallback) {
        String value = getProperty(name);
        // An empty value counts as absent.
        return value != null && value.length() > 0 ? value : fallback;
    }

    private static int getInt(String name, int fallback) {
        String value = getProperty(name);
        if (value != null) {
            try {
                // A value that is not a number falls back too.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }
        return fallback;
    }

    private static boolean getBoolean(String name, boolean fallback) {
        String value = getProperty(name);
        if (value == null || value.length() == 0) {
            return fallback;
        }
        // Any other non-empty value, "TRUE" included, is false rather than the fallback.
        return value.equals("true") || value.equals("1") || value.equals("yes");
    }

    /** The non-empty parts of text between separators, or null when there are none. */
    private static String[] split(String text, char separator) {
        if (text == null) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0;
        // Runs while start <= length so the part after the last separator is also taken; "a,,b,"
        // gives {"a", "b"}.
        while (start <= text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            String part = text.substring(start, end).trim();
            if (part.length() > 0) {
                parts.addElement(part);
            }
            start = end + 1;
        }
        if (parts.size() == 0) {
            return null;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // ---------------------------------------------------------------- the page tree

    /** The page nodes; the index is the page id used in requests, replies and the page stack. */
    public static Record[] pages = new Record[0];
    public static String resourceVersion = "";
    /** First index of the pages the server adds at run time (0: no dynamic pages). */
    public static int dynamicPageStart;

    /** Entries of the main (home page) menu and the page ids they open. */
    public static String[] mainMenuLabels = {"\u5168\u5c4f\u663e\u793a", "\u7f51\u7edc\u8bbe\u7f6e",
            "\u5207\u6362\u670d\u52a1\u5668", "\u5b9e\u65f6\u5237\u65b0", "\u5e2e\u52a9", "\u5173\u4e8e"};
    public static int[] mainMenuIds = {HexinMidlet.PGID_FULLSCREEN, HexinMidlet.PGID_CONN,
            HexinMidlet.PGID_CHOOSESERVER, HexinMidlet.PGID_REALTIEMSWITCH, HexinMidlet.PGID_HELP,
            HexinMidlet.PGID_ABOUT};

    /**
     * Rebuilds the page tree from the "resource" record (the layout HexinMidlet.SaveNodes writes):
     * version string, u16 id count and the 4-byte ids, u16 page count and the pages.
     */
    public static void reloadResource() {
        byte[] data = DataPacket.loadRecord("resource");
        if (data == null) {
            return;
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            // Everything is read before anything is assigned, so a truncated record keeps the
            // current tree.
            String version = DataPacket.readString(in);
            int idCount = DataPacket.readInt(in, 2);
            int[] ids = new int[idCount];
            for (int i = 0; i < idCount; i++) {
                ids[i] = DataPacket.readInt(in, 4);
            }
            int count = DataPacket.readInt(in, 2);
            Record[] table = new Record[count];
            for (int i = 0; i < count; i++) {
                table[i] = Record.readFrom(in);
            }
            // An empty version string reads as null and is kept as "".
            resourceVersion = version != null ? version : "";
            PageCanvas.nodeIds = ids;
            pages = table;
        } catch (IOException e) {
        }
    }

    /**
     * Applies a menu/config update: u16 page to show (0 none, 0xFFFF the requested page), u16
     * count, then count times a u16 page index and the page (Record.write layout). A page past the
     * end grows the table. With dynamic pages, each update first drops the earlier dynamic pages.
     * Returns the page to show.
     */
    public static int loadMenu(char requestPageId, InputStream in) {
        try {
            int show = DataPacket.readInt(in, 2);
            int count = DataPacket.readInt(in, 2);
            Record[] table = pages;
            // With start 200 and 250 pages the first 200 are kept; pages from 200 on come only
            // from this update.
            if (isDynamicPageMode() && table.length > dynamicPageStart) {
                table = resize(table, dynamicPageStart);
            }
            for (int i = 0; i < count; i++) {
                int index = DataPacket.readInt(in, 2);
                Record record = Record.readFrom(in);
                // With 10 pages and index 12 the table grows to 13 slots; slots 10 and 11 stay
                // empty Records.
                if (index >= table.length) {
                    table = resize(table, index + 1);
                }
                table[index] = record;
            }
            pages = table;
            // Width 2 reads zero-extended, so 0xFFFF is matched as 65535.
            return show == 0xFFFF ? requestPageId : show;
        } catch (IOException e) {
            // 0 means no page to show.
            return 0;
        }
    }

    private static Record[] resize(Record[] table, int length) {
        Record[] result = new Record[length];
        System.arraycopy(table, 0, result, 0, Math.min(length, table.length));
        // Grown slots get empty Records so they are never null; when shrinking this loop does
        // nothing.
        for (int i = table.length; i < length; i++) {
            result[i] = new Record();
        }
        return result;
    }

    public static boolean isDynamicPageMode() {
        return dynamicPageStart > 0;
    }

    /** The page at an index, or null outside the table. */
    public static Record findRecord(int index) {
        // Pages is read once, so a replacement during the lookup cannot mix two tables.
        Record[] table = pages;
        if (index < 0 || index >= table.length) {
            return null;
        }
        return table[index];
    }

    /** Index of the page whose node id is id, or -1. */
    public static int pageIdFor(int id) {
        Record[] table = pages;
        for (int i = 0; i < table.length; i++) {
            // Null entries are skipped; with duplicate ids the lowest index wins.
            if (table[i] != null && table[i].index == id) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- runtime state

    /** 1 once the first packet has arrived; connectChanged until the title bar shows it. */
    public static int connectState;
    public static boolean connectChanged;
    /** Toggled by the title blink timer. */
    public static boolean blinkState;
    /** The next intraday-to-K-line switch loads the K-line in full. */
    public static boolean firstKline = true;

    public static boolean timingActive;
    public static long lastReceiveTime;
    public static long responseTime;
    public static int lastReceivePage;

    /** Traffic key of the login request. */
    public static int loginTrafficType = HexinMidlet.PGID_LOGIN;

    private static TrafficMonitor trafficMonitor;

    public static synchronized TrafficMonitor getTrafficMonitor() {
        // Synchronized so two threads cannot create two monitors.
        if (trafficMonitor == null) {
            trafficMonitor = new TrafficMonitor();
        }
        return trafficMonitor;
    }

    /** Repaints the title bar, where the connection and send state are shown. */
    public static void refreshStatus() {
        PageCanvas ui = HexinMidlet.GetUI();
        if (ui != null) {
            // Only the title strip is redrawn.
            ui.repaint(0, 0, screenWidth, getTitleHeight());
        }
    }

    private AppConfig() {
    }
}
