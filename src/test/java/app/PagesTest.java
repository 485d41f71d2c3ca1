/*
 * Drives the client through the Harness rule, which starts the MIDlet against a test server,
 * presses keys, opens menu items by label and waits for pages, screens or forms to appear. Each
 * test starts on the main page, opens one kind of page by its menu name and checks the screen text
 * or the page canvas's fields, often going back to the main page with the back keys afterwards.
 * Page ids are looked up by name in AppConfig.pages through Harness.pageNamed, so the tests follow
 * the page tree the server sent rather than fixed ids. The screen text is read as runs separated
 * by "|", so many checks look for "|"-joined strings.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.Rule;
import org.junit.Test;
import org.microemu.app.ui.Message;

import unnamed.TextInput;

/** The page kinds of the server's page tree, reached from the main page with the keys a user presses. */
public class PagesTest {
    /**
     * A new Harness per test instance, so each test gets its own start of the client.
     */
    @Rule
    public final Harness h = new Harness();

    /**
     * Disclaimer-Enabled set to false skips the disclaimer form; each test here begins with this.
     */
    private void startOnMainPage() throws Exception {
        h.start("Disclaimer-Enabled", "false");
        h.awaitMainPage();
    }

    @Test
    public void aMenuOpensItsPagesAndBackReturnsToTheMainPage() throws Exception {
        startOnMainPage();
        h.open("帮助");
        // help.data holds indexes into AppConfig.pages for the menu's entries; data[1] picks its
        // second entry, whose name is awaited on screen before it is opened.
        Record help = AppConfig.pages[Harness.pageNamed("帮助")];
        String second = AppConfig.pages[help.data[1]].name;
        h.awaitScreen(second, 5000);
        h.open(second);
        assertEquals(second, h.awaitPage(help.data[1], 10000).title);
        // From the opened page the right soft key goes back, and the main page shows 退出 on that
        // key again.
        h.key(AppConfig.keySoftRight);
        h.awaitPage(HexinMidlet.PGID_MAIN, 10000);
        h.awaitScreen("退出", 5000);
    }

    @Test
    public void aTextPageShowsTheServersText() throws Exception {
        startOnMainPage();
        h.open("财经资讯");
        // The menu's data[0] is the index of its first entry; that entry's name is used both to
        // open it and to find its page id.
        String first = AppConfig.pages[AppConfig.pages[Harness.pageNamed("财经资讯")].data[0]].name;
        h.open(first);
        h.awaitPage(Harness.pageNamed(first), 10000);
        String screen = h.awaitScreen("(本文为演示数据，内容虚构)", 5000);
        // The page name followed by "|" shows it was drawn as its own text run.
        assertTrue(screen, screen.contains(first + "|"));
    }

    @Test
    public void aTableOpensTheChosenRowAndBackReturnsThroughTheStackWithTheRowKept() throws Exception {
        startOnMainPage();
        h.open("行情报价");
        final int quotes = Harness.pageNamed("行情报价");
        PageCanvas ui = h.awaitPage(quotes, 10000);
        // Waiting for the last row's column 1 on screen means the whole table has been drawn
        // before row 0 is checked.
        String[][] rows = ui.contentView.getTableData();
        String screen = h.awaitScreen(rows[rows.length - 1][1], 5000);
        assertTrue(screen, screen.contains(rows[0][0] + "|" + rows[0][1]));
        // Selection counts from 0, so two downs from the first row select row 2.
        h.key(AppConfig.keyDown, AppConfig.keyDown);
        assertEquals(2, ui.contentView.selection);
        // The panel instance is kept so the return can be checked by identity, not by equal
        // contents.
        Pane table = ui.contentView;
        h.key(AppConfig.keySelect);
        h.awaitPage(Harness.pageNamed("个股分时"), 10000);
        // The stock page shows column 1 then column 0 of the chosen row with nothing between, as
        // in 华新科技600101 below.
        h.awaitScreen(rows[2][1] + rows[2][0], 10000);
        // The clear key pops one page off the stack; a second press below pops back to the main
        // page.
        h.key(AppConfig.clearKey);
        h.awaitPage(quotes, 10000);
        // the table panel comes back as it was left, on the row chosen
        assertSame(table, h.ui().contentView);
        assertEquals(2, h.ui().contentView.selection);
        h.key(AppConfig.clearKey);
        h.awaitPage(HexinMidlet.PGID_MAIN, 10000);
    }

    @Test
    public void typingACodeOpensThatStocksPageAndTheCodePopupConfirmsOrCancels() throws Exception {
        startOnMainPage();
        h.open("个股分时");
        h.awaitPage(Harness.pageNamed("个股分时"), 10000);
        // The stock page opens on 华新科技600101 before any code is typed.
        h.awaitScreen("华新科技600101", 10000);
        // 取消 closes the popup; 确定 sends a code shorter than six characters
        h.key(Canvas.KEY_NUM6, AppConfig.keySoftRight);
        // After 6 and the right soft key, the screen that shows 选项 no longer carries the popup's
        // 输入代码或简拼 prompt.
        assertFalse(h.awaitScreen("选项", 1000).contains("输入代码或简拼"));
        // Five digits, 60021, sent with the left soft key, bring up 江南银行600218.
        h.key(Canvas.KEY_NUM6, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM2, Canvas.KEY_NUM1, AppConfig.keySoftLeft);
        h.awaitScreen("江南银行600218", 10000);
        // the sixth digit sends the code as typed
        h.key(Canvas.KEY_NUM6, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM0);
        // After five digits the popup is still open, showing 60010 as its own run.
        assertTrue(h.awaitScreen("输入代码或简拼", 1000).contains("60010|"));
        // The sixth digit, 1, sends 600101 with no soft key pressed.
        h.key(Canvas.KEY_NUM1);
        h.awaitScreen("华新科技600101", 10000);
        // 取消 right after the sixth digit: the popup's own send, due 300 ms after that digit, goes with it
        h.key(Canvas.KEY_NUM6, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM2, Canvas.KEY_NUM1, Canvas.KEY_NUM8,
                AppConfig.keySoftRight);
        // 700 ms covers the 300 ms delay of the popup's send with room to spare.
        Harness.pause(700);
        // Bit 8 of status must be clear and the page must still show 华新科技600101, so the cancelled
        // send went out with the popup.
        assertTrue(h.screen(), (h.ui().status & 8) == 0 && h.screen().contains("华新科技600101"));
    }

    @Test
    public void aFormSendsItsValuesAndShowsTheReply() throws Exception {
        startOnMainPage();
        h.open("预警设置");
        h.awaitPage(Harness.pageNamed("预警设置"), 10000);
        h.awaitScreen("预警设置 600101", 10000);
        // Types 600218 into the form's first input, then moves down and types 9 into the next one.
        h.key(Canvas.KEY_NUM6, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM2, Canvas.KEY_NUM1, Canvas.KEY_NUM8);
        h.key(AppConfig.keyDown);
        h.key(Canvas.KEY_NUM9);
        // Two downs reach the send control and select submits the values; the reply repeats the
        // name and the price typed.
        h.key(AppConfig.keyDown, AppConfig.keyDown, AppConfig.keySelect);
        h.awaitScreen("江南银行 预警价 9 ", 10000);
    }

    @Test
    public void theAddressBookFillsTheFormsInput() throws Exception {
        // The PIM version property and a contacts file that does not exist make the first attempt
        // to read the phone book fail.
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("pim.contacts", "stubs/pim/no-such-file.txt");
        startOnMainPage();
        h.open("短信预警");
        PageCanvas ui = h.awaitPage(Harness.pageNamed("短信预警"), 10000);
        String form = h.awaitScreen("按清除键从通讯录选取号码", 10000);
        // a phone book that cannot be read: the box, then the form with its own soft keys
        h.key(AppConfig.clearKey);
        h.awaitScreen("暂无数据", 5000);
        h.key(AppConfig.keySelect);
        // The box is gone only when the page's confirmBox field is null again.
        h.waitFor("the box closed", 5000, () -> ui.confirmBox == null);
        // The screen must match the form captured before the box was opened.
        assertEquals(form, h.screen());
        // Pointing the property at a readable contacts file makes the next clear key list its
        // numbers.
        System.setProperty("pim.contacts", "stubs/pim/contacts.txt");
        h.key(AppConfig.clearKey);
        h.awaitScreen("01062345678", 10000);
        // Two downs and select pick an entry; its number then stands in the input just before 确定.
        h.key(AppConfig.keyDown, AppConfig.keyDown, AppConfig.keySelect);
        assertTrue(h.awaitScreen("按清除键从通讯录选取号码", 5000).contains("01062345678|确定"));
    }

    @Test
    public void aRealtimeFormOpenedFirstIsRefreshed() throws Exception {
        startOnMainPage();
        h.open("闪电报价");
        h.awaitPage(Harness.pageNamed("闪电报价"), 10000);
        // the realtime request goes every 15 s; the server's realtime reply carries data id -1
        h.waitFor("a realtime update of the form", 40000, () -> HexinMidlet.GetMidlet().getLastPackageID() == -1);
    }

    @Test
    public void aPageWithoutPermissionOffersSampleData() throws Exception {
        startOnMainPage();
        h.open("研究报告");
        // Without permission the page first shows this notice; the left soft key takes the sample
        // data.
        h.awaitScreen("以下为示例数据", 10000);
        h.key(AppConfig.keySoftLeft);
        h.awaitScreen("示例数据 ", 10000);
        assertFalse(h.screen().contains("以下为示例数据"));
    }

    @Test
    public void fullScreenIsAskedForAndUsesTheWholeDisplay() throws Exception {
        startOnMainPage();
        // The canvas height before full screen, to compare against after the switch.
        int height = h.ui().getHeight();
        h.open("系统");
        h.open("全屏显示");
        h.awaitForm("系统提示", 5000);
        h.command("确定");
        // Both the current displayable being the canvas again and a greater height are needed,
        // since the height is read only once the form has closed.
        h.waitFor("the canvas back, taller", 5000, () -> h.current() == h.ui() && h.ui().getHeight() > height);
        // Full screen makes the canvas as tall as AppConfig.screenHeight.
        assertEquals(h.ui().getHeight(), AppConfig.screenHeight);
        // the 系统 item done, the main page's soft keys again
        h.awaitScreen("|菜单|退出|", 5000);
    }

    /** 取消 on the query's dialog, back to the main page, and 条件选股 opened again. */
    private void closeAndOpenTheQueryFormAgain(int page) throws Exception {
        h.command("取消");
        h.awaitPage(page, 10000);
        // From the query page the right soft key returns to the main page.
        h.key(AppConfig.keySoftRight);
        h.awaitPage(HexinMidlet.PGID_MAIN, 10000);
        h.open("条件选股");
        h.awaitPage(page, 10000);
        h.awaitScreen("按代码", 10000);
    }

    @Test
    public void theQueryFormAnswersInADialogAndOffersTheLastQueryOnALaterVisit() throws Exception {
        startOnMainPage();
        h.open("条件选股");
        int page = Harness.pageNamed("条件选股");
        PageCanvas ui = h.awaitPage(page, 10000);
        h.awaitScreen("按代码", 10000);
        // 查询 with no filter: every instrument, each on its line
        h.key(AppConfig.keyDown, AppConfig.keyDown, AppConfig.keyDown, AppConfig.keyDown, AppConfig.keyDown,
                AppConfig.keySelect);
        // The dialog's first item is a StringItem whose text starts with the count line.
        String all = ((StringItem) h.awaitForm("条件选股", 10000).get(0)).getText();
        assertTrue(all, all.startsWith("查询结果 5 只\n"));
        for (String stock : new String[] {"600101", "600218", "000315", "000527", "300062"}) {
            // Each code must begin a line and be followed by a space.
            assertTrue(all, all.contains("\n" + stock + " "));
        }
        closeAndOpenTheQueryFormAgain(page);
        // market 沪市 (the control request goes on a timer and the form comes back), code 60 with its filter box
        // on, 查询
        String[] form = ui.itemTexts;
        // keyRight changes the market; the form comes back as a new itemTexts array.
        h.key(AppConfig.keyRight);
        // A reference comparison, so any new array counts even if its texts are equal.
        h.waitFor("the form back", 10000, () -> ui.itemTexts != form);
        h.key(AppConfig.keyDown, AppConfig.keyDown, Canvas.KEY_NUM6, Canvas.KEY_NUM0, AppConfig.keyDown,
                AppConfig.keySelect, AppConfig.keyDown, AppConfig.keyDown, AppConfig.keySelect);
        // the answer in a dialog, every line of it
        String answer = ((StringItem) h.awaitForm("条件选股", 10000).get(0)).getText();
        assertTrue(answer, answer.startsWith("查询结果 2 只\n") && answer.contains("\n600101 华新科技 ")
                && answer.contains("\n600218 江南银行 "));
        closeAndOpenTheQueryFormAgain(page);
        // On this fresh visit the code input's label is empty.
        assertEquals("", ((TextInput) ui.formPanel.getItem(2)).getLabel());
        h.key(AppConfig.keyRight);
        // After keyRight the code 60 from the last query is filled in again.
        h.waitFor("the last query", 10000, () -> "60".equals(((TextInput) ui.formPanel.getItem(2)).getLabel()));
    }

    @Test
    public void serviceLinkAndSharePagesReachThePlatformRequest() throws Exception {
        // A Vector, as the listener may add from a thread other than the test's.
        final Vector<String> asked = new Vector<String>();
        // The listener records each message's text; each platform request shows up here as one.
        Message.addListener((level, title, text, e) -> asked.add(text));
        startOnMainPage();
        String[] pages = {"客服热线", "网页行情", "短信分享"};
        for (String page : pages) {
            h.open("客户服务");
            h.awaitScreen(page, 5000);
            // The count before opening, so only a message added by this page ends the wait.
            final int before = asked.size();
            h.open(page);
            h.waitFor(page + " handed to the phone", 10000, () -> asked.size() > before);
            h.key(AppConfig.keySoftRight);
            h.awaitPage(HexinMidlet.PGID_MAIN, 10000);
        }
        String url = "MIDlet requests that the device handle the following URL: ";
        // The messages arrive in the order the pages were opened: telephone, web page, then SMS.
        assertEquals(url + "tel:4008001234", asked.get(0));
        // The web page's address uses the test server's HTTP port.
        assertEquals(url + "http://127.0.0.1:" + h.server.getHttpPort() + "/quotes", asked.get(1));
        assertTrue(asked.get(2), asked.get(2).startsWith(url + "sms:10658888?body=华新科技(600101) 最新 "));
    }
}
