package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Rule;
import org.junit.Test;

import stubs.QuoteServer;

/** Intraday and K-line charts: data, cursor, zoom, periods, price adjustment, indicators, dialogs, refresh. */
public class ChartTest {
    @Rule
    public final Harness h = new Harness();

    @Test
    public void intradayChartDrawsTheServersData() throws Exception {
        MainCanvas ui = open("个股分时");
        // Row layout used below: [1] is the time as hhmm (930 is 09:30), [2] the price with four
        // decimals (87400 is 8.74).
        long[][] d = ui.currentStock.data;
        // the title is set after the data is stored
        h.waitFor("the title", 5000, () -> "华新科技600101".equals(ui.titleText));
        // the session's first minute: 09:30 at 8.74 (stubs/market.txt)
        assertEquals(930L, d[0][1]);
        assertEquals(87400L, d[0][2]);
        // the cursor on 10:57: 70 lots at 8.60
        do {
            h.key(AppConfig.keyLeft);
        } while (d[Pane.cursor][1] != 1057L);
        String s = h.screen();
        assertTrue(s, s.contains("|价格:8.60|") && s.contains("|VOL:70手|"));
        assertTrue(s, s.contains("|9:30|15:00|新|8.60|昨|8.75|高|"));
        // -0.15 is 8.60 - 8.75, and -0.15 / 8.75 = -1.714%, shown as -1.71%.
        assertTrue(s, s.contains("|涨|-0.15|幅|-1.71%|"));
    }

    @Test
    public void klineCursorTipAndZoom() throws Exception {
        MainCanvas ui = open("个股K线");
        h.waitFor("the title", 5000, () -> "华新科技-日线".equals(ui.titleText));
        int last = ui.currentStock.getCount() - 1;
        // The cursor starts on the newest bar.
        assertEquals(last, Pane.cursor);
        h.key(AppConfig.keyLeft);
        assertEquals(last - 1, Pane.cursor);
        // the bar of 2026-12-10 (stubs/market.txt): 8.65 8.76 8.63 8.75, 6898 lots of 58 million shares
        assertEquals(20261210L, ui.currentStock.data[Pane.cursor][1]);
        String s = h.screen();
        assertTrue(s, s.contains("|开|8.65|高|8.76|低|8.63|收|8.75|幅|+0.22%|换|1.18%|20261210|"));
        int visible = Pane.visibleCount;
        h.key(AppConfig.keyUp);
        // Up shows fewer bars and keeps the newest at the right edge: start = count -
        // visibleCount.
        assertTrue(Pane.visibleCount < visible);
        assertEquals(Pane.count - Pane.visibleCount, Pane.start);
        // Two Downs widen the view past the width it had at first.
        h.key(AppConfig.keyDown, AppConfig.keyDown);
        assertTrue(Pane.visibleCount > visible);
    }

    @Test
    public void klineCursorStaysOverTheRealtimeRefresh() throws Exception {
        MainCanvas ui = open("个股K线");
        RecordCurrent shown = ui.currentStock;
        long[] last = shown.data[shown.getCount() - 1];
        h.key(AppConfig.keyLeft, AppConfig.keyLeft);
        int cursor = Pane.cursor;
        // the page's own refresh (no realtime bit) every 15 s: the last bar is merged under the data id held
        h.waitFor("the last bar refreshed", 20000, () -> ui.currentStock.data[ui.currentStock.getCount() - 1] != last);
        assertSame(shown, ui.currentStock);
        // The same record and the same cursor show the refresh was merged, not opened as a new
        // chart.
        assertEquals(cursor, Pane.cursor);
    }

    @Test
    public void klinePeriodChangesFromTheMenu() throws Exception {
        MainCanvas ui = open("个股K线");
        RecordCurrent daily = ui.currentStock;
        h.key(AppConfig.keySoftLeft, '2', AppConfig.keySelect, '7', AppConfig.keySelect);
        h.waitFor("weekly bars", 10000, () -> ui.currentStock != daily && (ui.status & 8) == 0
                && "华新科技-周线".equals(ui.titleText));
        long[][] d = ui.currentStock.data;
        // Dates are yyyymmdd, so consecutive weekly bars differ by 7 within a month and by more
        // across months.
        assertTrue(d[1][1] - d[0][1] >= 7);
        assertTrue(ui.currentStock.getCount() < daily.getCount());
    }

    @Test
    public void klinePriceAdjustment() throws Exception {
        MainCanvas ui = open("个股K线");
        // ex-rights on 2026-08-17: 0.30 cash and 3 bonus shares per 10; forward adjusted at first
        int before = row(ui, 20260814L);
        // The bar before ex-rights: (8.93 - 0.30) / 1.3 = 863000000 / 13000 = 66384 (6.6384),
        // truncated.
        assertEquals((89300L - 3000L) * 10000L / 13000L, ui.currentStock.data[before][2]);
        // The ex-rights day and later bars are not adjusted.
        assertEquals(89900L, ui.currentStock.data[before + 1][2]);
        h.key(AppConfig.keySoftLeft, '3', AppConfig.keySelect, '1', AppConfig.keySelect);
        // After the menu choice the bar shows its raw close again.
        assertEquals("8.93", price(ui.currentStock.data[before][2]));
        assertEquals(89900L, ui.currentStock.data[before + 1][2]);
    }

    @Test
    public void klineBSharePriceAdjustmentTakesTheOpenPrice() throws Exception {
        // B-share factors on 2026-11-02: 0.20 cash and 1 bonus share per 10; forward adjusted at first
        QuoteServer own = QuoteServer.start(0, 0, Harness.dataWith("bexright|600101|20261102|20|1000\n"));
        h.start("Disclaimer-Enabled", "false", "Socket-Address", "127.0.0.1:" + own.getSocketPort());
        h.awaitMainPage();
        MainCanvas ui = openChart("个股K线");
        // the bar of 2026-10-30 (stubs/market.txt): open 10.68, close 10.34
        int before = row(ui, 20261030L);
        // Column 5 is the open: (10.68 - 0.20) / 1.1 = 95272. Column 2, the close: (10.34 - 0.20)
        // / 1.1 = 92181.
        assertEquals((106800L - 2000L) * 10000L / 11000L, ui.currentStock.data[before][5]);
        assertEquals((103400L - 2000L) * 10000L / 11000L, ui.currentStock.data[before][2]);
        // 复权 -> B股不复权
        h.key(AppConfig.keySoftLeft, '3', AppConfig.keySelect, '3', AppConfig.keySelect);
        assertEquals("10.68", price(ui.currentStock.data[before][5]));
        assertEquals("10.34", price(ui.currentStock.data[before][2]));
        own.stop();
    }

    @Test
    public void klinePeriodShownChosenAgainStaysAdjusted() throws Exception {
        MainCanvas ui = open("个股K线");
        RecordCurrent daily = ui.currentStock;
        int before = row(ui, 20260814L);
        // 分析周期 -> 日线, the period shown: a whole new answer, forward adjusted as the first one
        h.key(AppConfig.keySoftLeft, '2', AppConfig.keySelect, '6', AppConfig.keySelect);
        h.waitFor("the daily bars again", 10000, () -> ui.currentStock != daily && (ui.status & 8) == 0);
        // Choosing the shown period again must give the same forward-adjusted close as the first
        // answer.
        assertEquals(daily.data[before][2], ui.currentStock.data[row(ui, 20260814L)][2]);
    }

    @Test
    public void switchKeyComputesTheNextLocalIndicator() throws Exception {
        MainCanvas ui = open("个股K线");
        assertEquals(1, ui.bottomPane.type);
        h.key(AppConfig.keySwitch);
        assertEquals(2, ui.bottomPane.type);
        long[][] v = ui.bottomPane.values;
        int m = Pane.count - 1;
        // MACD = 2 * (DIF - DEA)
        assertTrue(v[0][m] != Pane.NONE && v[1][m] != Pane.NONE);
        // A difference of up to 2 allows for rounding in the stored DIF, DEA and MACD values.
        assertTrue(Math.abs(v[2][m] - 2 * (v[0][m] - v[1][m])) <= 2);
        String s = h.screen();
        assertTrue(s, s.contains("|DIF:") && s.contains("|DEA:") && s.contains("|MACD:"));
    }

    @Test
    public void serverIndicatorReplyIsApplied() throws Exception {
        MainCanvas ui = open("个股K线");
        h.key(AppConfig.keySoftLeft, '1', AppConfig.keySelect, '7', AppConfig.keySelect);
        // The pane type changes at once; the values follow with the server's reply.
        assertEquals(40, ui.bottomPane.type);
        // the reply clears waitingTech before the pane gets its values
        h.waitFor("the ZLMM reply", 10000,
                () -> !ui.waitingTech && (ui.status & 8) == 0 && ui.bottomPane.values != null);
        assertTrue(ui.bottomPane.values[0][Pane.count - 1] != Pane.NONE);
        String s = h.screen();
        assertTrue(s, s.contains("|ZLMM:"));
    }

    @Test
    public void trendOverlayStaysLocked() throws Exception {
        MainCanvas ui = open("个股K线");
        // 技术指标 -> 趋势叠加 (second from the end), which asks for tech=QKX without mask=1
        h.key(AppConfig.keySoftLeft, '1', AppConfig.keySelect, AppConfig.keyUp, AppConfig.keyUp, AppConfig.keySelect);
        h.waitFor("the trend overlay", 10000, () -> ui.currentStock.overlay != null);
        assertTrue(ui.currentStock.overlay.locked);
        h.awaitScreen("付费后", 5000);
    }

    @Test
    public void trendLinePaneStaysOverTheRefreshButNotIntoTheNextKline() throws Exception {
        MainCanvas ui = open("个股K线");
        // 更多 -> 趋势线: the K-line, then the locked QKX data in the lower pane
        h.key(AppConfig.keySoftLeft, '4', AppConfig.keySelect, '2', AppConfig.keySelect);
        h.waitFor("the trend line", 10000, () -> ui.currentStock.overlay != null);
        long[] last = ui.currentStock.data[ui.currentStock.getCount() - 1];
        h.waitFor("the last bar refreshed", 20000, () -> ui.currentStock.data[ui.currentStock.getCount() - 1] != last);
        assertTrue(ui.currentStock.overlay != null && ui.currentStock.overlay.locked);
        // The trend-line pane type survives the refresh.
        assertEquals(67, ui.bottomPane.type);
        h.awaitScreen("付费后", 5000);
        // the next K-line opens with the volume pane its page picks
        h.key(AppConfig.keySoftRight);
        h.awaitMainPage();
        openChart("模拟综指K线");
        h.waitFor("the index K-line", 10000, () -> "模拟综指-日线".equals(ui.titleText));
        // The pane does not carry over; the new page picks type 1 again.
        assertEquals(1, ui.bottomPane.type);
    }

    @Test
    public void indicatorParametersAreSavedAndUsed() throws Exception {
        h.start("Disclaimer-Enabled", "false");
        PageCanvas ui = h.awaitMainPage();
        // 系统 (the last item) -> 指标参数; first moving-average period 5 -> 7, saved
        h.key(AppConfig.keyUp, AppConfig.keySelect, AppConfig.keySelect);
        h.waitFor("the parameter page", 5000, () -> ui.viewMode == 4 && ui.formPanel != null);
        h.key(AppConfig.keyDown, AppConfig.clearKey, '7', AppConfig.keySoftLeft);
        h.awaitPage(HexinMidlet.PGID_MAIN, 10000);
        // The saved "tech" record holds the first moving-average period as a 4-byte value at
        // offset 8.
        assertEquals(7, DataPacket.readInt(DataPacket.loadRecord("tech"), 8, 4));
        openChart("个股K线");
        // the panes are worked out after the data is stored
        h.awaitScreen("|MA7:", 5000);
    }

    @Test
    public void indicatorHelpDialog() throws Exception {
        MainCanvas ui = open("个股K线");
        h.key(AppConfig.keySoftLeft, '4', AppConfig.keySelect, '3', AppConfig.keySelect);
        assertTrue(ui.recordPending);
        String s = h.screen();
        assertTrue(s, s.contains("|指标说明|") && s.contains("|VOL 成交量"));
        h.key(AppConfig.keySelect);
        assertFalse(ui.recordPending);
        s = h.screen();
        assertTrue(s, s.contains("|选项|"));
    }

    @Test
    public void infoMineOfTheMarkedBar() throws Exception {
        MainCanvas ui = open("个股K线");
        // the newer of the stock's two info mines (stubs/market.txt), on the bar of its date
        while (ui.currentStock.data[Pane.cursor][1] != 20261203L) {
            h.key(AppConfig.keyLeft);
        }
        h.key(AppConfig.keyMark);
        h.waitFor("the info mine", 10000, () -> HexinMidlet.GetMidlet().grailInfoBox != null);
        String s = h.screen();
        // 2/2: the newer mine is the second of the two.
        assertTrue(s, s.contains("|信息地雷(2/2)|20261203|控股股东通过二级市场增持"));
    }

    @Test
    public void commentaryPushedByTheServerIsShownAndPagedOnAChart() throws Exception {
        // the bundled data (three items due) with two more commentary items, due one and two market minutes (15 s
        // each) after the server's start
        QuoteServer own = QuoteServer.start(0, 0, Harness.dataWith("grail|1101|午前指数窄幅震荡。\ngrail|1102|午前成交略有萎缩。\n"));
        h.start("Disclaimer-Enabled", "false", "Socket-Address", "127.0.0.1:" + own.getSocketPort());
        h.awaitMainPage();
        openChart("个股分时");
        h.waitFor("the commentary", 40000, () -> h.screen().contains("11:01 午前指数窄幅震荡"));
        assertTrue(HexinMidlet.GetMidlet().isShowGral);
        // 4/4: the three bundled items plus the first push.
        assertTrue(h.screen().contains("|实时解盘(4/4)|"));
        // each push is the newest item; the box's buttons take the keys over the chart: Right, Select is 上一条
        h.waitFor("the next commentary", 40000, () -> h.screen().contains("11:02 午前成交略有萎缩"));
        assertTrue(h.screen(), h.screen().contains("|实时解盘(5/5)|"));
        h.key(AppConfig.keyRight, AppConfig.keySelect);
        h.awaitScreen("|实时解盘(4/5)|11:01 午前指数窄幅震荡", 10000);
        own.stop();
    }

    @Test
    public void realtimeTimerUpdatesTheIntradayChart() throws Exception {
        MainCanvas ui = open("个股分时");
        RecordCurrent shown = ui.currentStock;
        int count = shown.getCount();
        // the server's market minute advances every 15 s; the realtime request goes every 15 s
        h.waitFor("a realtime update", 45000, () -> ui.currentStock.getCount() > count);
        assertSame(shown, ui.currentStock);
        assertEquals(-1, HexinMidlet.GetMidlet().getLastPackageID());
        // The added row is a later minute than the one before it.
        assertTrue(shown.data[count][1] > shown.data[count - 1][1]);
    }

    @Test
    public void tickerArrivesAfterAMinute() throws Exception {
        h.start("Disclaimer-Enabled", "false");
        h.awaitMainPage();
        h.waitFor("the ticker", 75000, () -> AppState.tickerDataId > 0);
        // The expected text depends on which ticker data id arrived.
        String text = AppState.tickerDataId == 1 ? "全部数据均为虚构" : "两市涨多跌少";
        h.waitFor("the ticker text", 2000, () -> h.screen().contains(text));
    }

    // ---------------------------------------------------------------- helpers

    /** Starts, then opens the main-menu chart page with this name by its digit key and waits for its data. */
    private MainCanvas open(String name) throws Exception {
        h.start("Disclaimer-Enabled", "false");
        h.awaitMainPage();
        return openChart(name);
    }

    private MainCanvas openChart(String name) {
        int page = Harness.pageNamed(name);
        char[] items = AppConfig.pages[0].data;
        int i = 0;
        // Finds the page's index among the main menu items. The digit key '1' + i reaches only the
        // first nine.
        while (items[i] != page) {
            i++;
        }
        h.key('1' + i, AppConfig.keySelect);
        final MainCanvas ui = (MainCanvas) h.awaitPage(page, 10000);
        h.waitFor("chart data", 10000, () -> ui.currentStock != null && ui.currentStock.getCount() > 0);
        return ui;
    }

    private static int row(MainCanvas ui, long date) {
        int i = 0;
        // A date missing from the data runs past the end and throws.
        while (ui.currentStock.data[i][1] != date) {
            i++;
        }
        return i;
    }

    /** A chart value (four decimals) as the tips show a price. */
    private static String price(long v) {
        // For example, 66384 becomes "6.64".
        return String.format("%.2f", v / 10000.0);
    }
}
