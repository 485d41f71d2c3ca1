package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.Test;

import stubs.QuoteServer;
import unnamed.VisualComponent;

/** The panels the page factory picks by the page's kind, each filled with the server's table (pages under 更多功能). */
public class PanelsTest {
    @Rule
    public final Harness h = new Harness();

    /**
     * Starts with realtime off unless asked (its refresh re-sets a live panel's data), opens the page with this
     * name from the 更多功能 menu and waits for its table.
     */
    private PageCanvas openPanel(String name) throws Exception {
        return openPanel(name, "false");
    }

    private PageCanvas openPanel(String name, String realtime) throws Exception {
        return openPanel(name, realtime, null);
    }

    /** lines (if not null): added to the data file of a server of the test's own, which the client is pointed at. */
    private PageCanvas openPanel(String name, String realtime, String lines) throws Exception {
        if (lines == null) {
            h.start("Disclaimer-Enabled", "false", "Realtime-Enabled", realtime);
        } else {
            // Started on ports 0; the socket port it ends up on is read back for the client's
            // Socket-Address.
            QuoteServer own = QuoteServer.start(0, 0, Harness.dataWith(lines));
            h.start("Disclaimer-Enabled", "false", "Realtime-Enabled", realtime,
                    "Socket-Address", "127.0.0.1:" + own.getSocketPort());
        }
        h.awaitMainPage();
        h.open("更多功能");
        h.open(name);
        PageCanvas ui = h.awaitPage(Harness.pageNamed(name), 10000);
        // The page shows before its reply is in; an empty table means the reply is still out.
        h.waitFor("the table of " + name, 10000, () -> ui.contentView.getTableData().length > 0);
        return ui;
    }

    @Test
    public void gridPanelShowsEveryRowWhole() throws Exception {
        String[][] rows = openPanel("板块概览").contentView.getTableData();
        // Waiting for the last row makes sure every row is drawn. The screen text joins the drawn
        // strings with '|', so a row's cells appear as one run.
        h.awaitScreen(String.join("|", rows[rows.length - 1]) + "|", 5000);
        String screen = h.screen();
        java.util.Set<String> cells = new java.util.HashSet<String>();
        for (String[] row : rows) {
            assertTrue(screen, screen.contains(String.join("|", row) + "|"));
            cells.addAll(java.util.Arrays.asList(row));
        }
        // in the half-width cells no value is cut by its cell's edge
        for (Harness.Text t : h.texts()) {
            assertFalse(t.text, t.cut && cells.contains(t.text));
        }
    }

    @Test
    public void splitPanelShowsEvenRowsLeftAndOddRowsRight() throws Exception {
        String[][] rows = openPanel("盘口对比").contentView.getTableData();
        // the table data is stored before the two halves get their rows: wait until the right half is drawn too
        h.awaitScreen(rows[1][0] + "|" + rows[1][1] + "|" + rows[3][0], 5000);
        String screen = h.screen();
        // The left half lists rows 0, 2, ... one under another, so row 0's cells are followed by
        // row 2's.
        assertTrue(screen, screen.contains(rows[0][0] + "|" + rows[0][1] + "|" + rows[2][0] + "|" + rows[2][1]));
        assertTrue(screen, screen.contains(rows[1][0] + "|" + rows[1][1] + "|" + rows[3][0]));
        // The left half is read before the right one; with an even row count, rows[length - 2] is
        // its last row.
        assertTrue(screen, screen.indexOf(rows[rows.length - 2][0]) < screen.indexOf(rows[1][0]));
    }

    @Test
    public void contentScreenScrollsWithTheKeys() throws Exception {
        String[][] rows = openPanel("分时明细").contentView.getTableData();
        String last = rows[rows.length - 1][0];
        h.awaitScreen(rows[0][0] + "|", 5000);
        // Before any key, the first row heads the screen and the last one is out of view.
        assertTrue(h.screen().startsWith(rows[0][0] + "|"));
        assertFalse(h.screen().contains(last + "|"));
        // One key down per row is more than enough to bring the last row in.
        for (int i = 0; i < rows.length; i++) {
            h.key(AppConfig.keyDown);
        }
        assertTrue(h.screen().contains(last + "|"));
        assertFalse(h.screen().startsWith(rows[0][0] + "|"));
    }

    @Test
    public void recommendPanelSendsTheCheckedRowsAfterTheRealtimeTimer() throws Exception {
        // realtime on, as shipped: its timer re-requests live pages, not a check list
        PageCanvas ui = openPanel("推荐股票", "true");
        String[][] rows = ui.contentView.getTableData();
        h.awaitScreen("确定|取消", 5000);
        // The check list holds input until it is sent.
        assertTrue(PageCanvas.inputPending);
        // Down moves to the second row and select checks it; the tip awaited below names
        // rows[1][1].
        h.key(AppConfig.keyDown, AppConfig.keySelect);
        HexinMidlet m = HexinMidlet.GetMidlet();
        // The package id when the row was checked; the timer's request must come at or after it.
        int page = m.m_nId;
        // the page's timer goes 15 s after it was entered; any request it sent has had its reply
        h.waitFor("the realtime timer", 20000,
                () -> m.getRealTimePackageID() >= page && m.getLastPackageID() == m.m_nId);
        // The left soft key, 确定, sends the checked rows.
        h.key(AppConfig.keySoftLeft);
        // the server's tip line repeats the selection it got
        h.awaitScreen("|" + rows[1][1] + ";|", 10000);
        // Sending ends the pending input.
        assertFalse(PageCanvas.inputPending);
    }

    @Test
    public void recommendPanelScrollsWithADragOnItsScrollbar() throws Exception {
        // ten instruments more than the bundled six: the list is longer than its panel
        String lines = "";
        for (int i = 0; i < 10; i++) {
            lines += "stock|60090" + i + "|测试" + i + "|CS|2|1000000\n";
        }
        String first = openPanel("推荐股票", "false", lines).contentView.getTableData()[0][0];
        h.awaitScreen(first + "|", 5000);
        int top = textY(first);
        // on the scrollbar at the right edge the list follows the drag's direction: down, then back up
        drag(h.ui().getWidth() - 1, h.ui().getHeight() / 2, 10);
        assertTrue(textY(first) < top);
        drag(h.ui().getWidth() - 1, h.ui().getHeight() / 2, -10);
        // A drag of the same length back up returns the list exactly to where it started.
        assertEquals(top, textY(first));
    }

    private int textY(String text) {
        for (Harness.Text t : h.texts()) {
            if (t.text.equals(text)) {
                return t.y;
            }
        }
        // A text that is not drawn gives Integer.MIN_VALUE.
        return Integer.MIN_VALUE;
    }

    private void drag(final int x, final int y, final int dy) {
        final PageCanvas ui = h.ui();
        // Press, drag and release at one x make one gesture, all run on the event thread.
        h.onEventThread(() -> {
            ui.pointerPressed(x, y);
            ui.pointerDragged(x, y + dy);
            ui.pointerReleased(x, y + dy);
        });
    }

    @Test
    public void indexSearchFiltersByInitialsAndOpensTheChosenEntry() throws Exception {
        PageCanvas ui = openPanel("代码索引");
        h.awaitScreen("东岳电力|", 5000);
        assertTrue(h.screen().contains("华新科技|"));
        // the full list needs more than one page: the pager strip shows "1/N"; moving right column by
        // column turns to page 2, which no longer starts with the first entry
        String[][] rows = ui.contentView.getTableData();
        // the rows may be drawn while the panel still lays out its pages
        h.waitFor("the pager", 5000, () -> ((TablePanel) ui.contentView).pageBarVisible
                && ((TablePanel) ui.contentView).pager != null);
        // above the soft-key bar, which the canvas paints over the screen's bottom
        assertFalse(((TablePanel) ui.contentView).pager.contains(ui.getWidth() / 2, ui.getHeight() - 1));
        // The page count N is read from the strip's "|1/N|".
        java.util.regex.Matcher pager = java.util.regex.Pattern.compile("\\|1/(\\d+)\\|").matcher(h.screen());
        assertTrue(h.screen(), pager.find() && Integer.parseInt(pager.group(1)) > 1);
        // At most one step per row, stopping as soon as page 2 shows.
        for (int i = 0; i < rows.length && !h.screen().contains("|2/" + pager.group(1) + "|"); i++) {
            h.key(AppConfig.keyRight);
        }
        assertTrue(h.screen(), h.screen().contains("|2/" + pager.group(1) + "|"));
        assertFalse(h.screen(), h.screen().contains("华新科技|"));
        // 1 in letter mode, then, once it is committed, 3 twice cycles D to E after it; emptied again
        h.key(Canvas.KEY_NUM1);
        // Long enough for the 1 to be committed, so the first 3 starts a new letter instead of
        // cycling it.
        Harness.pause(1500);
        h.key(Canvas.KEY_NUM3, Canvas.KEY_NUM3);
        assertTrue(h.screen(), h.screen().startsWith("1E|"));
        Harness.pause(1500);
        // Two deletes empty the field. A lone 3 then filters by the initial D: 东岳电力 stays and 华新科技
        // goes.
        h.key(AppConfig.deleteKey, AppConfig.deleteKey);
        h.key(Canvas.KEY_NUM3);
        assertTrue(h.screen().contains("东岳电力|"));
        assertFalse(h.screen().contains("华新科技|"));
        // Select opens the chosen entry's 个股分时 page, titled with its name and code.
        h.key(AppConfig.keySelect);
        h.awaitPage(Harness.pageNamed("个股分时"), 10000);
        h.awaitScreen("东岳电力000315", 10000);
    }

    @Test
    public void tappingAFormInputOpensTheKeypadThatTypesIntoIt() throws Exception {
        h.start("Disclaimer-Enabled", "false");
        h.awaitMainPage();
        h.open("预警设置");
        PageCanvas ui = h.awaitPage(Harness.pageNamed("预警设置"), 10000);
        h.awaitScreen("代码|", 10000);
        // Item 2 of the form is the code input.
        VisualComponent code = ui.formPanel.getItem(2);
        // Item coordinates are within the form, which starts below the title bar and the top
        // offset. The tap lands 4 px inside the item's right edge.
        tap(ui, code.getX() + code.getWidth() - 4,
                AppConfig.getTitleHeight() + AppConfig.getTopOffset() + code.getY() + code.getHeight() / 2);
        h.awaitScreen("600|1|2|3|601|", 1000);
        // the numeric keypad: 4 x 4 keys over the lower half of the form; tap 600, 2, 1, 8
        int height = (ui.getHeight() - AppConfig.getTitleHeight() - AppConfig.getFooterHeight()) / 2;
        int top = ui.getHeight() - AppConfig.getFooterHeight() - height;
        for (int key : new int[] {0, 2, 1, 10}) {
            // Key k sits in column k % 4 and row k / 4, and the tap lands 8 and 4 px inside it.
            // Key 10 is column 2, row 2, the 8, so keys 0, 2, 1, 10 type 600, 2, 1, 8.
            tap(ui, key % 4 * ui.getWidth() / 4 + 8, top + key / 4 * height / 4 + 4);
        }
        assertTrue(h.screen(), h.screen().contains("代码|600218|") && "600218".equals(code.getLabel()));
        // The right soft key closes the keypad.
        h.key(AppConfig.keySoftRight);
        assertFalse(h.screen(), h.screen().contains("600|1|2|3|601|") || ui.inputVisible);
    }

    private void tap(final PageCanvas ui, final int x, final int y) {
        h.onEventThread(() -> {
            ui.pointerPressed(x, y);
            ui.pointerReleased(x, y);
        });
    }

    @Test
    public void forecastChartDrawsTheEarningsChart() throws Exception {
        String[][] rows = openPanel("盈利预测").contentView.getTableData();
        String screen = h.awaitScreen("[元]|●|趋势|每股收益|", 5000);
        // the y axis in steps of 0.05 from 0, then one bar per year labelled by its last two digits
        assertTrue(screen, screen.contains("每股收益|0.00|"));
        String years = "";
        for (String[] row : rows) {
            // A year's label is its cell without the first two characters.
            years += row[0].substring(2) + "|";
        }
        assertTrue(screen, screen.contains(years));
        assertFalse(screen, screen.contains("请等待"));
        // the note box starts below the year labels
        h.awaitScreen("据盈利预测", 5000);
        int labelY = -1;
        int noteY = -1;
        for (Harness.Text t : h.texts()) {
            // Keeps the last label of the first year and the first note line.
            labelY = t.text.equals(rows[0][0].substring(2)) ? t.y : labelY;
            noteY = noteY < 0 && t.text.contains("据盈利预测") ? t.y : noteY;
        }
        assertTrue(labelY + " " + noteY, labelY > 0 && noteY >= labelY + AppConfig.getTextHeight());
        // an instrument with no forecast: its own note, below the title bar, in place of the last one's
        h.key(Canvas.KEY_NUM6, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM2, Canvas.KEY_NUM1, Canvas.KEY_NUM8);
        screen = h.awaitScreen("江南银行 暂无盈利预测|", 10000);
        assertFalse(screen, screen.contains("据盈利预测"));
        for (Harness.Text t : h.texts()) {
            assertTrue(t.text + " at " + t.y, !t.text.contains("暂无盈利预测") || t.y >= AppConfig.getTitleHeight());
        }
    }

    @Test
    public void forecastChartOfASingleYear() throws Exception {
        // Gives 600218, which the bundled data leaves without a forecast, one forecast for 2026.
        openPanel("盈利预测", "false", "forecast|600218|2026|85\n");
        h.key(Canvas.KEY_NUM6, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM2, Canvas.KEY_NUM1, Canvas.KEY_NUM8);
        // the one bar and its year label
        h.awaitScreen("|●|26E|", 10000);
    }

    @Test
    public void listViewHeaderNamesTheColumnItsRowsShow() throws Exception {
        String[][] rows = openPanel("涨幅排行").contentView.getTableData();
        h.awaitScreen("|名称|" + rows[0][0] + "|", 5000);
    }

    @Test
    public void orderQueueShowsBothSidesWithTheirTotals() throws Exception {
        String[][] rows = openPanel("买卖盘").contentView.getTableData();
        // The sell side's first level is the table's last row.
        String[] sell = rows[rows.length - 1];
        String screen = h.awaitScreen("委买|", 5000);
        assertTrue(screen, screen.contains("委买|" + rows[0][1] + "|"));
        assertTrue(screen, screen.contains("买1|" + rows[0][2] + "手|" + rows[0][3] + "笔|"));
        assertTrue(screen, screen.contains("委卖|" + sell[1] + "|"));
        assertTrue(screen, screen.contains("卖1|" + sell[2] + "手|" + sell[3] + "笔|"));
        assertTrue(screen, screen.contains("|" + rows[0][4] + "|" + rows[1][4] + "|"));
    }

    @Test
    public void orderQueueOfAnInstrumentNotTradedYet() throws Exception {
        openPanel("买卖盘", "false", "stock|600901|测试一号|CSYH|2|1000000\n");
        // Types the code of the instrument the added line made.
        h.key(Canvas.KEY_NUM6, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM9, Canvas.KEY_NUM0, Canvas.KEY_NUM1);
        // no orders on either side: no lots per order either
        String screen = h.awaitScreen("|买1|0手|0笔|--|", 10000);
        assertTrue(screen, screen.contains("|卖1|0手|0笔|--|"));
    }
}
