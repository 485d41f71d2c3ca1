package stubs;

import java.util.ArrayList;
import java.util.List;

/**
 * The page tree the server hands out at login (the "resource" blob, in the layout HexinMidlet.SaveNodes
 * writes and Record.readFrom reads), built from the data file so that every page kind the client knows is
 * reachable from the main page (index 0).
 */
final class Pages {
    // Record attribute bits (app/Record.java, canvas.md section 3.2)
    static final int TYPE_DATA = 0x00000000;
    static final int TYPE_TEXT = 0x00800000;
    static final int TYPE_FORM = 0x01000000;
    static final int TYPE_MENU = 0x01800000;
    static final int TYPE_BLOB = 0x02800000;
    static final int COMMAND = 0x08000000;
    static final int KEY_COMMAND = 0x00050000;
    static final int SPECIAL_COMMAND = 0x00030000;
    static final int REALTIME = 0x00200000;
    static final int INDEX = 0x04000000;
    static final int DES = 0x10000000;
    /** PageCanvas.NODE_CHART: a data page drawn as a chart. */
    static final int CHART = 0x00080000;
    static final int MODE_KLINE = 0x00000000;
    static final int MODE_INTRADAY = 0x00020000;
    static final int MODE_VALUE = 0x00040000;
    static final int MODE_PERCENT = 0x00060000;
    static final int SELECTABLE = 0x100;

    /** What the server sends for a page. */
    enum Kind { MENU, PANEL, QUOTES, SEARCH, INTRADAY, KLINE, VALUE_LINE, PERCENT_LINE, NEWS, TEXT, HELP, FORM, LANDMINE,
        GRAIL, SAMPLE, SECRET, BLOB, PERIOD, INDICATOR, ADJUST, SPECIAL, QUERY, CONTACT }

    static final class Node {
        final int index;
        final int attributes;
        final int id;
        final int options;
        final String name;
        final String label;
        final List<Integer> children = new ArrayList<Integer>();
        final Kind kind;
        /** Instrument code of chart pages, news item number, period, indicator key ... */
        String code;
        int arg;
        int owner = -1;
        byte[] payload;

        Node(int index, int attributes, int id, int options, String name, String label, Kind kind) {
            this.index = index;
            this.attributes = attributes;
            this.id = id;
            this.options = options;
            this.name = name;
            this.label = label;
            this.kind = kind;
        }

        /** Record.createFor: these attribute combinations are read back as a ByteBlock. */
        boolean hasBlock() {
            if ((attributes & 0x20000000) != 0) {
                return true;
            }
            switch (attributes & 0x03800000) {
                case 0:
                    return (attributes & 0x00200000) != 0;
                case 0x00800000:
                    return (attributes & 0x00400000) != 0;
                case 0x01800000:
                    return (attributes & 0x00010000) != 0;
                case 0x02800000:
                    return true;
                default:
                    return false;
            }
        }
    }

    static final String[] PERIODS = {"1分钟", "5分钟", "15分钟", "30分钟", "60分钟", "日线", "周线", "月线"};
    /** Indicator keys (MainCanvas.setTechMode) with their names: local ones and the server's. */
    static final int[] INDICATOR_KEYS = {1, 2, 3, 5, 7, 10, 40, 41, 42, 43, 44, 45, 67, 68};
    static final String[] INDICATOR_NAMES = {"成交量", "MACD", "KDJ", "RSI", "WR", "VR", "主力买卖", "大单比率",
        "机构成交", "大单金额", "资金流向", "散户数量", "趋势叠加", "取消叠加"};
    /** Special pages of the client (HexinMidlet.PGID_*), reachable from the "系统" menu. */
    static final int[] SPECIAL_PAGES = {0xFFE7, 0xFFEE, 0xFFE8, 0xFFE6, 0xFFE2, 0xFFE5, 0xFFE0, 0xFFDE, 0xFFDD,
        0xFFF1, 0xFFEF};
    static final String[] SPECIAL_NAMES = {"指标参数", "全屏显示", "网络设置", "选择网络", "选择服务器", "实时刷新",
        "产品介绍", "帮助", "关于", "重新登录", "重新连接"};

    /** Table pages by PageCanvas panel kind (attributes & 0xF): 0 is the quote list itself. */
    static final String[] PANEL_NAMES = {null, "板块概览", "盘口对比", "分时明细", "自选股", "推荐股票", "代码索引",
        "盈利预测", "买卖盘", "成交明细", "涨幅排行", "个股资料", "市场综述"};

    /** Node ids of the commentary and info-mine pages: the id table's [0] and [1] (PageCanvas). */
    static final int GRAIL_ID = 775;
    static final int LANDMINE_ID = 776;
    /** Node id of 趋势线 in a K-line chart's 更多 menu (MainCanvas: client page type 70). */
    static final int TREND_LINE_ID = 3719;

    final List<Node> nodes = new ArrayList<Node>();
    final String version;
    int grail = -1;
    int stockIntraday;
    int indexIntraday = -1;
    int indexKline = -1;
    int stockKline;

    Pages(Market m) {
        version = m.resourceVersion;
        Node main = add(TYPE_MENU, 0, SELECTABLE, "首页", "行情首页", Kind.MENU);
        link(main, add(TYPE_DATA, 2, SELECTABLE, "行情报价", "沪深行情", Kind.QUOTES));
        link(main, add(TYPE_DATA, 3, SELECTABLE, "股票查询", "代码/拼音", Kind.SEARCH));
        Market.Instrument idx = m.index();
        if (idx != null) {
            indexIntraday = link(main, chart(TYPE_DATA | MODE_INTRADAY | REALTIME | INDEX, 45, idx.name + "走势",
                    idx.code, Kind.INTRADAY, true));
            indexKline = link(main, chart(TYPE_DATA | MODE_KLINE | INDEX, 46, idx.name + "K线", idx.code, Kind.KLINE,
                    false));
        }
        Market.Instrument first = m.stocks().get(0);
        stockIntraday = link(main, chart(TYPE_DATA | MODE_INTRADAY | REALTIME, 47, "个股分时", first.code,
                Kind.INTRADAY, true));
        stockKline = link(main, chart(TYPE_DATA | MODE_KLINE, 48, "个股K线", first.code, Kind.KLINE, false));
        link(main, chart(TYPE_DATA | MODE_VALUE | REALTIME, 49, "资金流向", first.code, Kind.VALUE_LINE, false));
        if (idx != null) {
            link(main, chart(TYPE_DATA | MODE_PERCENT | REALTIME, 51, "涨幅对比", first.code, Kind.PERCENT_LINE,
                    false));
        }
        Node newsMenu = add(TYPE_MENU, 60, SELECTABLE, "财经资讯", "要闻", Kind.MENU);
        link(main, newsMenu.index);
        for (int i = 0; i < m.news.size(); i++) {
            Node n = add(TYPE_TEXT, 600 + i, SELECTABLE, m.news.get(i).title, "资讯", Kind.NEWS);
            n.arg = i;
            link(newsMenu, n.index);
        }
        // reached through the id table: info mines from the K-line (Mark key), commentary pushed
        add(TYPE_TEXT, LANDMINE_ID, SELECTABLE, "信息地雷", "个股信息", Kind.LANDMINE);
        grail = add(TYPE_TEXT, GRAIL_ID, SELECTABLE, "实时解盘", "盘中点评", Kind.GRAIL).index;
        Node report = add(TYPE_TEXT, 3725, SELECTABLE, "研究报告", "需要权限", Kind.SAMPLE);
        link(main, report.index);
        Node sample = add(TYPE_DATA, 3726, SELECTABLE, "示例数据", "研究报告", Kind.SAMPLE);
        link(report, sample);
        link(main, add(TYPE_TEXT | DES, 102, SELECTABLE, "加密资讯", "需要密钥", Kind.SECRET));
        link(main, add(TYPE_FORM, 70, SELECTABLE, "预警设置", "股价预警", Kind.FORM));
        link(main, add(TYPE_FORM | REALTIME, 71, SELECTABLE, "闪电报价", "实时表单", Kind.FORM));
        Node more = add(TYPE_MENU, 30, SELECTABLE, "更多功能", "各类页面", Kind.MENU);
        link(main, more.index);
        for (int k = 0; k < PANEL_NAMES.length; k++) {
            if (PANEL_NAMES[k] != null) {
                Node n = add(TYPE_DATA | k, 300 + k, SELECTABLE, PANEL_NAMES[k], null, Kind.PANEL);
                n.arg = k;
                link(more, n.index);
            }
        }
        // the query form in the client's mode 100, whose last query the client remembers per selector pair
        link(main, add(TYPE_FORM, 72, SELECTABLE, "条件选股", "查询表单", Kind.QUERY));
        // hand-off pages: a text of kind TEXT_TEL, TEXT_HTTP or TEXT_SMS the client passes to the phone
        Node service = add(TYPE_MENU, 110, SELECTABLE, "客户服务", "电话/网址/短信", Kind.MENU);
        link(main, service.index);
        for (int i = 0; i < m.contacts.size(); i++) {
            Node n = add(TYPE_TEXT, 1100 + i, SELECTABLE, m.contacts.get(i)[1], null, Kind.CONTACT);
            n.arg = i;
            link(service, n.index);
        }
        Node blob = add(TYPE_BLOB, 80, SELECTABLE, "服务器信息", "数据文件", Kind.BLOB);
        link(main, blob.index);
        // a form whose input takes a number from the client's phone book (record 152)
        link(main, add(TYPE_FORM, QuoteServer.PHONE_FORM_ID, SELECTABLE, "短信预警", "手机号码", Kind.FORM));
        Node helpMenu = add(TYPE_MENU, 90, SELECTABLE, "帮助", "使用说明", Kind.MENU);
        link(main, helpMenu.index);
        for (int i = 0; i < m.helps.size(); i++) {
            Node n = add(TYPE_TEXT, 900 + i, SELECTABLE, m.helps.get(i).title, "帮助", Kind.HELP);
            n.arg = i;
            link(helpMenu, n.index);
        }
        Node system = add(TYPE_MENU, 99, SELECTABLE, "系统", "系统设置", Kind.MENU);
        link(main, system.index);
        for (int i = 0; i < SPECIAL_PAGES.length; i++) {
            Node n = add(COMMAND | SPECIAL_COMMAND | SPECIAL_PAGES[i], SPECIAL_PAGES[i], 0, SPECIAL_NAMES[i], null,
                    Kind.SPECIAL);
            n.arg = SPECIAL_PAGES[i];
            link(system, n.index);
        }
        // OK on the client's sample panel asks for the page under the sample page (MainCanvas reads
        // pages[reqPageID].data[0], then that node's data[0])
        link(sample, add(TYPE_DATA, 3727, SELECTABLE, "示例数据", "研究报告", Kind.SAMPLE));
        // the last node: a folder whose two commands are the soft keys of the client's indicator parameter
        // page (MainCanvas.showParamPage): save (PGID_SAVECONFIG) and cancel (0xFFE1)
        int[] paramPages = {0xFFE4, 0xFFE1};
        String[] paramNames = {"保存", "取消"};
        List<Node> paramCommands = new ArrayList<Node>();
        for (int i = 0; i < paramPages.length; i++) {
            Node n = add(COMMAND | SPECIAL_COMMAND | paramPages[i], paramPages[i], 0, paramNames[i], null,
                    Kind.SPECIAL);
            n.arg = paramPages[i];
            paramCommands.add(n);
        }
        Node paramKeys = add(TYPE_MENU, 98, 0, "参数设置", null, Kind.MENU);
        for (Node n : paramCommands) {
            link(paramKeys, n);
        }
        StringBuilder info = new StringBuilder();
        info.append("resource=").append(version).append("\r\npages=").append(nodes.size())
                .append("\r\ninstruments=").append(m.instruments.size()).append("\r\n");
        blob.payload = utf16(info.toString());
    }

    private Node add(int attributes, int id, int options, String name, String label, Kind kind) {
        Node n = new Node(nodes.size(), attributes, id, options, name, label, kind);
        nodes.add(n);
        return n;
    }

    private static int link(Node parent, int child) {
        parent.children.add(Integer.valueOf(child));
        return child;
    }

    private int link(Node parent, Node child) {
        return link(parent, child.index);
    }

    /** A chart page with its option groups: periods, indicators, price adjustment, more. */
    private Node chart(int attributes, int id, String name, String code, Kind kind, boolean intraday) {
        // options: no 0x100, a chart keeps the soft-key bar (0x100 would stretch it under the bar, hiding the
        // time axis); the money-flow line, where the switch key has no indicator to switch, gets the title-bar
        // refresh button (options & 0x3f == 7)
        Node chart = add(attributes | CHART, id, kind == Kind.VALUE_LINE ? 7 : 0, name, code, kind);
        chart.code = code;
        Node indicators = add(TYPE_MENU, 2000 + chart.index, 0, "技术指标", null, Kind.MENU);
        link(chart, indicators.index);
        for (int i = 0; i < INDICATOR_KEYS.length; i++) {
            int key = INDICATOR_KEYS[i];
            if (intraday && key != 1 && key != 41) {
                continue;
            }
            // intraday: 14 volume, 50 BBD (MainCanvas.switchTechMode steps through these)
            Node c = add(COMMAND | KEY_COMMAND | (intraday ? (key == 41 ? 50 : 14) : key), 3000 + key, 0,
                    INDICATOR_NAMES[i], null, Kind.INDICATOR);
            c.arg = key;
            c.owner = chart.index;
            link(indicators, c.index);
        }
        if (kind == Kind.KLINE) {
            Node periods = add(TYPE_MENU, 2100 + chart.index, 0, "分析周期", null, Kind.MENU);
            link(chart, periods.index);
            for (int p = 0; p < PERIODS.length; p++) {
                Node c = add(COMMAND | KEY_COMMAND | (256 + p), 3100 + p, 0, PERIODS[p], null, Kind.PERIOD);
                c.arg = p;
                c.owner = chart.index;
                c.code = code;
                link(periods, c.index);
            }
            Node adjust = add(TYPE_MENU, 2200 + chart.index, 0, "复权", null, Kind.MENU);
            link(chart, adjust.index);
            int[] keys = {272, 273, 276, 277};
            String[] names = {"不复权", "前复权", "B股不复权", "B股复权"};
            for (int i = 0; i < keys.length; i++) {
                Node c = add(COMMAND | KEY_COMMAND | keys[i], 3200 + keys[i], 0, names[i], null, Kind.ADJUST);
                c.owner = chart.index;
                link(adjust, c.index);
            }
        }
        Node more = add(TYPE_MENU, 2300 + chart.index, 0, "更多", null, Kind.MENU);
        link(chart, more.index);
        int[] ids = kind == Kind.KLINE ? new int[] {9995, TREND_LINE_ID, 9996, 9999} : new int[] {9996, 9999};
        String[] names = kind == Kind.KLINE ? new String[] {"趋势提示", "趋势线", "指标说明", "产品介绍"}
                : new String[] {"指标说明", "产品介绍"};
        for (int i = 0; i < ids.length; i++) {
            Node c = add(COMMAND, ids[i], 0, names[i], null, Kind.SPECIAL);
            c.owner = chart.index;
            link(more, c.index);
        }
        return chart;
    }

    static byte[] utf16(String s) {
        Wire.Out out = new Wire.Out();
        for (int i = 0; i < s.length(); i++) {
            out.u16(s.charAt(i));
        }
        return out.toByteArray();
    }

    Node get(int index) {
        return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
    }

    /** The "resource" blob: version, id table, then each page as Record.write (+ ByteBlock tail). */
    byte[] resource() {
        Wire.Out out = new Wire.Out();
        out.str(version);
        // id table (PageCanvas.nodeIds): [0] the commentary page's node id, [1] the info-mine page's
        out.u16(2).i32(GRAIL_ID).i32(LANDMINE_ID);
        out.u16(nodes.size());
        for (Node n : nodes) {
            out.i32(n.attributes).u16(n.id).u16(n.options).str(n.name).str(n.label);
            out.u16(n.children.size());
            for (Integer c : n.children) {
                out.u16(c.intValue());
            }
            if (n.hasBlock()) {
                out.bytes(n.payload);
            }
        }
        return out.toByteArray();
    }
}
