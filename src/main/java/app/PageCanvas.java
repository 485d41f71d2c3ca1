/*
 * Base screen that shows one page at a time from the AppConfig.pages node table. The node type
 * picks the view: viewMode 0 is a menu, 1 a chart, 2 a table panel, 3 text and 4 a form. Page
 * requests go out through HexinMidlet's connection. A request can lock keys behind a waiting
 * animation until its reply returns through showTextData, applyPageData or applyControlData, which
 * switch to the page if needed and fill its panel or form. Leaving a page pushes it on
 * HexinMidlet's stack, and goBack pops it. Key and pointer events go first to any open overlay,
 * then to the page's menu, form or panel, and paint draws these same layers from the bottom up.
 */
package app;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.CancelBar;
import unnamed.ConfirmDialog;
import unnamed.ContentScreen;
import unnamed.ForecastChart;
import unnamed.GridPanel;
import unnamed.IndexSearchPanel;
import unnamed.InputCodeDialog;
import unnamed.ButtonBar;
import unnamed.ActionListener;
import unnamed.CheckItem;
import unnamed.ListScreen;
import unnamed.MessageDialog;
import unnamed.OptionSelector;
import unnamed.RegionListener;
import unnamed.PositionedSize;
import unnamed.RecommendPanel;
import unnamed.SplitPanel;
import unnamed.OrderQueuePanel;
import unnamed.TextInput;
import unnamed.VisualComponent;

/**
 * 页面画布: 页面导航与页面堆栈、请求发送、软键与菜单、对话框与提示、标题与提示行、
 * 按键和触屏分派,以及服务器下发的文本/表格/控件数据的显示。图表由子类 MainCanvas 负责。
 */
public abstract class PageCanvas extends Canvas implements RegionListener, ActionListener {

    // region 页面种类: 节点属性低 4 位选择表格页面所用的面板
    public static final int PANEL_TABLE = 0;
    public static final int PANEL_GRID = 1;
    public static final int PANEL_SPLIT = 2;
    public static final int PANEL_CONTENT = 3;
    public static final int PANEL_LIST = 4;
    public static final int PANEL_RECOMMEND = 5;
    public static final int PANEL_INDEX = 6;
    public static final int PANEL_FORECAST = 7;
    public static final int PANEL_QUEUE = 8;
    public static final int PANEL_TABLEVIEW = 9;
    public static final int PANEL_LISTVIEW = 10;
    public static final int PANEL_DETAIL = 11;
    public static final int PANEL_TEXT = 12;
    /**
     * 节点属性中的曲线(分时/K线)页面标志
     */
    public static final int NODE_CHART = 0x80000;
    // endregion

    protected Display display;

    // region 状态
    /**
     * 状态位: 1 页面就绪, 2 代码输入框打开, 4 按键按下(TIMER_BUTTON 清除), 8 等待应答, 0x10 资源重载, 0x20 登录中
     */
    public int status = 0x10 | 0x20;
    /**
     * While true, paint draws only the status bar and the confirm box. Closing the confirm box in
     * this state calls connectServer.
     */
    public boolean loading = true;
    public boolean active = true;
    public boolean inSetup = false;
    public boolean editTimeout = false;
    public boolean listMode = false;
    public boolean linkageMode = false;
    public boolean promptMode = false;
    public boolean dynamicPage = false;
    public boolean specialLayout = false;
    public boolean keepFocus = false;
    public boolean dialogShowing = false;
    public boolean pointerActive = false;
    public boolean needsRepaint = false;
    public boolean grailInfoPending = false;
    public boolean inputVisible = false;
    /**
     * On-screen keypad opened by showKeypad. While it is non-null, key presses and releases go to
     * it first and paintInput draws it. updateScreen and enterPage clear it.
     */
    private KeypadScreen keypad;
    /**
     * Static flag, set when a recommend panel is created and cleared when that panel's selection
     * is sent.
     */
    public static boolean inputPending = false;
    /**
     * Static guard so that showAddressBook opens only one item list at a time. While it is set,
     * keyPressed ignores keys and keyReleased passes them to itemList.
     */
    public static boolean itemListActive = false;
    public PopupMenu itemList;
    public int[] listArea;
    /**
     * A single static slot shared by every canvas; setLoader and getLoader read and write it
     * whatever owner is passed.
     */
    private static AddressBookLoader loader;
    private String reconnectInfo;
    // endregion

    // region 页面
    /**
     * 当前页面(节点表下标或特殊页面 ID)
     */
    public char pageId = (char) HexinMidlet.PGID_MAIN;
    public char prevPageId = 0;
    public int currentPageIndex;
    public int prevFlag;
    public int lastFlag;
    /**
     * 当前页面的内容面板
     */
    public Pane contentView;
    /**
     * PANEL_* kind of contentView, or -1 when there is no panel. applyPageData compares it with
     * the node's low 4 bits to decide whether the panel can be reused.
     */
    private int contentKind = -1;
    private RecordTable recordTable;
    /**
     * Page to request after login. enterPage sends it once, and only when pendingPageValid is also
     * set.
     */
    public int pendingPage = -1;
    public boolean pendingPageValid = false;
    public char returnPage = '\uffff';
    /**
     * Node whose first two children give the soft-key labels and targets. -1 means there is none,
     * and enterPage resets it on every page entry.
     */
    public int selectedPage = -1;
    public int rootId = HexinMidlet.PGID_MAIN;
    /**
     * Node ids read by loadSpecialPages: [0] is the grail page and [1] the landmine page. An empty
     * array leaves both page ids unchanged.
     */
    public static int[] nodeIds = new int[0];
    public static char grailPageId = '\uffff';
    public static char landminePageId = '\uffff';
    /**
     * Last command request recorded by sendRequest while HexinMidlet.sendSampleData is false: the
     * page id, the full flags and the parameter string ("" for null).
     */
    public int samplePage;
    public int sampleRequest;
    public String sampleParams = "";
    private MessageDialog samplePanel;
    private PopupMenu pageMenu;
    private boolean listPageOpen = false;
    /**
     * Zero-size placeholder that pushCurrent stores for pages without a panel. goBack recognises
     * it by identity and never restores it as the panel.
     */
    private static final Pane NO_VIEW = new Pane(0, 0, 0, 0);
    // endregion

    // region 软键与菜单
    private String leftLabel = "";
    private String rightLabel = "";
    /**
     * Labels saved before an overlay (keypad, code input, item list) replaces the soft keys.
     * restoreView and updateScreen put them back.
     */
    private String savedLeft = "";
    private String savedRight = "";
    public PopupMenu actionMenu;
    public boolean popupOpen = false;
    public boolean menuOpen = false;
    public boolean showMenuOnKey = false;
    public boolean menuEnabled = true;
    public boolean mainMenuEnabled = true;
    public boolean busy = false;
    public boolean keyLocked = false;
    public boolean keyLockPending = false;
    public boolean canExit = true;
    public boolean recordPending = false;
    public boolean suppressRepaint = false;
    public boolean queryMode = false;
    public boolean dropdownOpen = false;
    public boolean paramMode = false;
    public boolean selectedKeyFlag = false;
    public char pendingKey = 0;
    public int asValue = -1;
    public PopupMenu queryPage;
    public PopupMenu dropdown;
    public PopupMenu picker;
    public VisualComponent buttonBar;
    /**
     * Key last pressed on this canvas. paintSoftKeys highlights a soft key only when it equals
     * heldKey and status bit 4 is set. hideNotify clears it.
     */
    private int heldKey = 0;
    private boolean strayRelease = false;  //松开的键不是在本画布按下的
    /**
     * Makes sure SetTickerTimer is started only once, on the first page entered after login.
     */
    private boolean tickerStarted = false;
    // endregion

    // region 对话框与提示
    public MessageDialog infoDialog;
    /**
     * Message box from showConfirm. While it is non-null it takes every key release first, and a
     * pointer press waits for the matching release.
     */
    MessageDialog confirmBox;
    private InputCodeDialog inputDialog;
    private StatusBar statusBar;
    private Timer animationTimer;
    /**
     * Advanced every 300 ms by the animation timer. paintWaiting highlights square animationStep %
     * 4, and after more than 33 steps keyLockPending is set.
     */
    private int animationStep = 0;
    private String tipText;
    /**
     * Rectangle of the tip line {x, y, w, h}, rewritten on each paint. isTipFinished uses its
     * width to know when the text has scrolled out.
     */
    public int[] tipRect = new int[4];
    /**
     * 提示行滚动偏移
     */
    public static int tipOffset = 0;
    // endregion

    // region 绘制与表单
    public String title = "";
    /**
     * The item arrays below describe the form as applyControlData last read it: per-item flags,
     * rectangles, texts and keys, with itemCount entries each.
     */
    public byte itemCount = 0;
    public byte itemFocus = 0;
    public int[] itemFlags;
    public char[][] itemRects;
    public String[] itemTexts;
    public char[] itemKeys;
    public Image[] itemImages;
    public FormPanel formPanel;
    /**
     * 显示方式: 0 菜单页, 1 曲线, 2 表格面板, 3 文本, 4 表单
     */
    public int viewMode = 0;
    // endregion

    // region 曲线区域(由 MainCanvas 使用)
    protected int[] xBounds = new int[2];
    protected int[] yBounds = new int[4];
    protected Image topImage;
    protected Image bottomImage;
    protected Pane topPane;
    protected Pane bottomPane;
    /**
     * Chart layout code. 0x40000, 0x60000, or 0x20000 together with isSingle give a single chart
     * area (see singleArea).
     */
    protected int displayMode = 0;
    protected int pageType = 1;
    protected boolean isSingle = false;
    protected String titleText = "";
    protected boolean dataReceived = false;
    protected boolean intradayMode = false;
    protected boolean showOverlay = false;
    protected boolean techChanged = false;
    protected boolean waitingTech = false;
    protected boolean waitingExemplar = false;
    protected boolean useAdjustA = false;
    protected boolean useAdjustB = false;
    // endregion

    public PageCanvas(Display d) {
        // The status bar takes its first position from AppConfig's screen size here. show() places
        // it again each time, so a later size change is picked up.
        this.display = d;
        statusBar = new StatusBar();
    }

    // region 子类实现的钩子
    /**
     * 为一个数据包建立数据对象
     */
    public abstract RecordTable newPageState();

    /**
     * 登录信息末尾附加的参数
     */
    protected String getFooterText() {
        return "";
    }

    /**
     * 数据和刷新请求附加的参数
     */
    protected String getRequestParams() {
        return "";
    }

    /**
     * 当前页面节点改变
     */
    protected void onNodeChanged(Record node) {
        titleText = node.name == null ? "" : node.name;
    }

    /**
     * 选中菜单 ID,已处理时返回 true
     */
    protected boolean handleMenuItem(int menuId) {
        return false;
    }

    /**
     * 曲线画面上的按键
     */
    protected boolean handleChartKey(int key) {
        return false;
    }

    /**
     * 曲线区域 area 的网格(0 上方, 1 下方)
     */
    protected void paintChartGrid(Graphics g, int area) {
        g.setColor(AppConfig.theme.getBorderColor());
        // area << 1 picks the pair of bounds: area 0 uses yBounds[0] and [1], area 1 uses
        // yBounds[2] and [3]. Width and height are the differences of each pair.
        g.drawRect(xBounds[0], yBounds[area << 1], xBounds[1] - xBounds[0],
                yBounds[(area << 1) + 1] - yBounds[area << 1]);
    }

    /**
     * 当前数据带叠加数据时为 true
     */
    protected boolean hasOverlayData() {
        return false;
    }

    public boolean canEditInput() {
        return false;
    }

    protected int getVisibleEnd() {
        return Pane.count;
    }
    // endregion

    // region 状态辅助
    public static boolean hasFlag(int value, int mask) {
        // True only when every bit of mask is set. For example, value 0x6 with mask 0x3 gives 0x2,
        // which is not 0x3, so the result is false.
        return (value & mask) == mask;
    }

    public static boolean matchFlag(int value, int mask, int expected) {
        // Compares the masked bits with an exact pattern, so it can also require some bits to be
        // clear. For example, value 0x6, mask 0x3 and expected 0x2 gives true.
        return (value & mask) == expected;
    }

    public boolean isReady() {
        return (status & 1) != 0;
    }

    /**
     * 网络会话是否建立(已收到服务器数据且连接仍在)
     */
    public static boolean isOnline() {
        // Needs the midlet instance, its connected state, a shared net manager and a current
        // connection; if any of these is missing the result is false.
        HexinMidlet midlet = HexinMidlet.GetMidlet();
        return midlet != null && midlet.isConnected() && HexinMidlet.netManager != null
                && HexinMidlet.netManager.getCurrentConnection() != null;
    }

    static void setLoader(PageCanvas owner, AddressBookLoader newLoader) {
        loader = newLoader;
    }

    static AddressBookLoader getLoader(PageCanvas owner) {
        return loader;
    }

    public void setReconnectInfo(String info) {
        reconnectInfo = info;
    }

    /**
     * 建立视图; 资源装载后由 showPage(PGID_MAIN) 补齐特殊页面
     */
    public void reloadViews() {
        // Drops every view and menu so the next page entry builds fresh ones, reloads the special
        // page ids and sets the main-page soft-key labels.
        contentView = null;
        contentKind = -1;
        formPanel = null;
        pageMenu = null;
        actionMenu = null;
        popupOpen = false;
        viewMode = 0;
        loadSpecialPages();
        setSoftKeyLabels("菜单", "退出");
    }

    /**
     * 节点 ID 表: [0] 实时解盘页面节点 ID, [1] 信息地雷页面节点 ID
     */
    private static void loadSpecialPages() {
        if (nodeIds != null && nodeIds.length > 0 && AppConfig.pages != null) {
            int p = AppConfig.pageIdFor(nodeIds[0]);
            grailPageId = (p >= 0 && p < AppConfig.pages.length) ? (char) p : '\uffff';
            if (nodeIds.length > 1) {
                p = AppConfig.pageIdFor(nodeIds[1]);
                landminePageId = (p >= 0 && p < AppConfig.pages.length) ? (char) p : '\uffff';
            }
        }
    }

    /**
     * 触屏键盘结束(确认/隐藏)后关闭键盘并重画
     */
    public void updateScreen() {
        // The saved soft-key labels are restored only when a keypad was open. serviceRepaints then
        // makes the repaint happen before the method returns.
        if (keypad != null) {
            keypad = null;
            inputVisible = false;
            setSoftKeyLabels(savedLeft, savedRight);
        }
        repaint();
        serviceRepaints();
    }

    /**
     * 点中表单输入框: 在软键栏上方打开触屏键盘(带小数的数字框用小数键盘), 键盘的确认/隐藏交给表单
     */
    public void showKeypad(TextInput input, ActionListener handler) {
        // The keypad takes half of the space between title and footer and sits right above the
        // footer. For example, a 320-high canvas with title 30 and footer 40 gives h = (320 - 30 -
        // 40) / 2 = 125 and a top of 320 - 40 - 125 = 155.
        int h = (getHeight() - AppConfig.getTitleHeight() - AppConfig.getFooterHeight()) / 2;
        // Any of the flag bits 0x1200 selects keypad layout 1 instead of 0, and the low 8 bits of
        // the flags are passed on unchanged.
        keypad = new KeypadScreen(this, input, (input.getFlags() & 0x1200) != 0 ? 1 : 0, false, input.getFlags() & 0xff,
                false, new unnamed.Cell(0, getHeight() - AppConfig.getFooterHeight() - h, getWidth(), h));
        keypad.setActionListener(handler);
        inputVisible = true;
        // The labels are saved before they are replaced, so that updateScreen can restore them
        // when the keypad closes.
        savedLeft = leftLabel;
        savedRight = rightLabel;
        setSoftKeyLabels("确认", "隐藏");
    }

    public void onRegionChanged(int x, int y, int w, int h) {
        repaint(x, y, w, h);
    }
    // endregion

    // region 页面导航
    public char getPageIndex() {
        return pageId;
    }

    public char getRequestPageId() {
        return pageId;
    }

    public Record getCurrentNode() {
        // pageId is a char and so never negative. Ids past the table, such as client-side special
        // pages, give null.
        if (AppConfig.pages != null && pageId < AppConfig.pages.length) {
            return AppConfig.pages[pageId];
        }
        return null;
    }

    public int findPageIndex(Record node) {
        if (AppConfig.pages != null) {
            // Compares by identity, so only the exact node object held in AppConfig.pages is
            // found; otherwise the result is -1.
            for (int i = 0; i < AppConfig.pages.length; i++) {
                if (AppConfig.pages[i] == node) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void setPendingPage(int page) {
        pendingPage = page;
    }

    public static boolean isRealtimePage(char page) {
        if (AppConfig.pages == null || page >= AppConfig.pages.length || AppConfig.pages[page] == null) {
            return false;
        }
        // Out-of-range ids and empty slots give false, so any char can be passed.
        return (AppConfig.pages[page].attributes & 0x200000) != 0;
    }

    /**
     * 节点的信息地雷页: 第一个自己带有命令子节点的子节点
     */
    public static int findLandmineIndex(Record node) {
        if (node == null || AppConfig.pages == null) {
            return -1;
        }
        // Children are entries of node.data, used as indexes into AppConfig.pages. Children that
        // are out of range or null are skipped, and the first child with at least one child of its
        // own is returned.
        for (int i = 0; i < node.getLength(); i++) {
            int child = node.data[i];
            if (child < AppConfig.pages.length && AppConfig.pages[child] != null
                    && AppConfig.pages[child].getLength() > 0) {
                return child;
            }
        }
        return -1;
    }

    private static boolean isSpecialPage(char key) {
        // Ids at or above PGID_ABOUT are client-side pages that are not looked up in the node
        // table.
        return key >= HexinMidlet.PGID_ABOUT;
    }

    /**
     * 显示页面; needBack 为 true 时当前页入栈,数据页面向服务器请求数据
     */
    public void showPage(char key, boolean needBack) {
        HexinMidlet midlet = HexinMidlet.GetMidlet();
        // Client-side pages are handled here and return without changing pageId. Only node-table
        // pages continue past the switch.
        switch (key) {
            case (char) HexinMidlet.PGID_STACK_FIRST:
            case (char) HexinMidlet.PGID_STACK_SECOND: {
                // Goes to the page saved at stack level 0 or 1 if the stack is deeper than that
                // level, otherwise to the main page. needBack is false, so nothing is pushed.
                int level = key == HexinMidlet.PGID_STACK_FIRST ? 0 : 1;
                if (midlet.m_sStackIndex > level) {
                    showPage((char) midlet.m_aysStack[level][0], false);
                } else {
                    showPage((char) HexinMidlet.PGID_MAIN, false);
                }
                return;
            }
            case (char) HexinMidlet.PGID_LOGIN:
                // Login and reconnect act only on a user request (needBack). A call that only
                // redisplays the page does nothing.
                if (needBack) {
                    midlet.Login(true);
                }
                return;
            case (char) HexinMidlet.PGID_CURPAGE:
                refreshPage();
                return;
            case (char) HexinMidlet.PGID_CONNECT:
                if (needBack) {
                    showStatus(AppConfig.reconnectMessage);
                    HexinMidlet.netManager.dispatch();
                }
                return;
            case (char) HexinMidlet.PGID_FULLSCREEN:
                new FullScreenAction(this, display, this, "是否全屏显示?").show();
                return;
            case (char) HexinMidlet.PGID_CONN:
            case (char) HexinMidlet.PGID_CHOOSENET:
            case (char) HexinMidlet.PGID_NET_NET:
            case (char) HexinMidlet.PGID_NET_WAP:
            case (char) HexinMidlet.PGID_NET_WAP_PROXY:
                inSetup = true;
                new SettingsSavedAction(this, display, this).show();
                return;
            case (char) HexinMidlet.PGID_CHOOSESERVER:
                inSetup = true;
                new ReconnectAction(this, display, this, false).show();
                return;
            case (char) HexinMidlet.PGID_PRODUCT:
                // 应答数据到达时(needBack 为 false)只显示,不再请求
                if (needBack) {
                    showProductPage();
                }
                return;
            case (char) HexinMidlet.PGID_HELP:
            case (char) HexinMidlet.PGID_ABOUT:
                if (needBack) {
                    showHelpPage(key);
                }
                return;
            case (char) HexinMidlet.PGID_REALTIEMSWITCH:
                // Flips the setting and saves it, then starts or cancels the realtime timer to
                // match before telling the user the new state.
                AppConfig.realtimeEnabled = !AppConfig.realtimeEnabled;
                AppConfig.saveSettings();
                if (AppConfig.realtimeEnabled) {
                    HexinMidlet.SetRealtimeTimer();
                } else {
                    HexinMidlet.Cancel(HexinMidlet.TIMER_REALTIME);
                }
                showConfirm("实时刷新", AppConfig.realtimeEnabled ? "实时刷新已打开" : "实时刷新已关闭");
                return;
            default:
                break;
        }
        // Special ids, ids past the table and empty slots are ignored without any message.
        if (isSpecialPage(key) || AppConfig.pages == null || key >= AppConfig.pages.length
                || AppConfig.pages[key] == null) {
            return;
        }
        Record node = AppConfig.pages[key];
        int type = node.getType();
        // Grail and landmine pages are requested without pushing the stack or changing pageId,
        // because their reply is shown as a dialog over the current page.
        if (needBack && key != pageId && (key == grailPageId || key == landminePageId)) {
            // 实时解盘/信息地雷以对话框显示在当前页面之上
            sendRequest(HexinMidlet.REQUEST_COMMAND | key, null, true);
            return;
        }
        if (type == 7) {
            // 命令节点: 客户端自己的页面(0x30000 | 页面 ID)直接显示,其它请求其数据页面
            int target = node.attributes & 0xFFFF;
            // The low 16 bits name the target, and bits 16 to 23 equal to 0x30000 mark it as a
            // client page. For example, attributes 0x30000 | target with a special target re-enter
            // showPage for that target, but only on a user request.
            if ((node.attributes & 0xFF0000) == 0x30000 && isSpecialPage((char) target)) {
                if (needBack) {
                    showPage((char) target, true);
                }
                return;
            }
            // A node with index 9999 opens the product page even when needBack is false. Other
            // command nodes push the stack and send a request only on a user request.
            if (node.index == 9999) {
                showProductPage();
            } else if (needBack) {
                pushCurrent();
                sendRequest(HexinMidlet.REQUEST_COMMAND | key, null, true);
            }
            return;
        }
        // Showing the current page again does not push a duplicate stack entry.
        if (needBack && key != pageId) {
            pushCurrent();
        }
        if (key == HexinMidlet.PGID_MAIN) {
            // Entering the main page refreshes the special page ids and resets the navigation
            // stack.
            loadSpecialPages();
            midlet.ResetStack();
        }
        char oldPage = pageId;
        // Every node type except 4, the menu type, is a data page, but the main page is never
        // requested.
        boolean dataPage = type != 4 && key != HexinMidlet.PGID_MAIN;
        if (dataPage && needBack) {
            sendRequest(HexinMidlet.REQUEST_COMMAND | key, null, true);
            // Checking oldPage keeps this early return from firing when the page was already
            // current before the request was sent.
            if (pageId == key && oldPage != key) {
                return; // 应答先到,接收线程已进入该页面并放好数据
            }
        }
        pageId = key;
        // changed tells enterPage whether the old panel and form may be kept.
        enterPage(node, type, oldPage != key);
    }

    /**
     * 按节点类型建立页面视图
     */
    private void enterPage(Record node, int type, boolean changed) {
        // Each entry closes the popup and the keypad and clears the local-form and soft-key-node
        // state before the view is rebuilt.
        popupOpen = false;
        keypad = null;
        listPageOpen = false;
        selectedPage = -1;
        title = node.name == null ? "" : node.name;
        if (pendingPageValid && pendingPage >= 0) {
            // 登录后打开等待中的页面
            int target = pendingPage;
            // Both fields are cleared before sending, so the pending page is sent once even if the
            // reply enters this method again.
            pendingPage = -1;
            pendingPageValid = false;
            sendRequest(HexinMidlet.REQUEST_COMMAND | target, null, true);
        }
        // Menu pages and the main page get a PopupMenu over the node table that fills the space
        // between title bar and footer, and no panel or form.
        if (type == 4 || pageId == HexinMidlet.PGID_MAIN) {
            viewMode = 0;
            formPanel = null;
            setContentView(null, -1);
            pageMenu = new PopupMenu(this, AppConfig.pages, pageId);
            int top = AppConfig.getTitleHeight();
            pageMenu.setArea(new int[] {0, top, AppConfig.screenWidth,
                    AppConfig.screenHeight - AppConfig.getFooterHeight() - top});
            if (pageId == HexinMidlet.PGID_MAIN) {
                // On the main page the left label is left empty when mainMenuEnabled is false.
                setSoftKeyLabels(mainMenuEnabled ? "菜单" : "", "退出");
            } else {
                setSoftKeyLabels("选择", "返回");
            }
            // Menu pages need no server data and are ready at once. Other views set bit 1 when
            // their data arrives.
            status |= 1;
        } else {
            pageMenu = null;
            // A new page drops the old form. Entering the same page again keeps it, so
            // applyControlData can update the items in place.
            if (changed) {
                formPanel = null;
            }
            // Type 1 with NODE_CHART is shown as a chart, type 2 as text read by
            // HexinMidlet.ReadText, types 3 and 8 as a form, and anything else, including type 1
            // without the chart flag, as a table panel.
            if (type == 1 && (node.attributes & NODE_CHART) != 0) {
                viewMode = 1;
                setContentView(null, -1);
            } else if (type == 2) {
                viewMode = 3;
                if (changed) {
                    setContentView(null, -1);
                }
                String text = HexinMidlet.ReadText(pageId);
                if (text != null) {
                    showText(HexinMidlet.m_strTitle, text);
                }
            } else if (type == 3 || type == 8) {
                viewMode = 4;
                setContentView(null, -1);
            } else {
                viewMode = 2;
                if (changed) {
                    setContentView(null, -1);
                }
            }
            setSoftKeyLabels("", "返回");
            // The realtime timer is started only for chart pages, panel pages or realtime-flagged
            // pages, and only while the setting is on.
            if ((viewMode == 1 || viewMode == 2 || isRealtimePage(pageId)) && AppConfig.realtimeEnabled) {
                HexinMidlet.SetRealtimeTimer();
            }
        }
        if (!tickerStarted && HexinMidlet.isLogIn) {
            tickerStarted = true;
            HexinMidlet.SetTickerTimer();
        }
        // onNodeChanged runs after viewMode is set, so subclasses already see chart mode.
        if (viewMode == 1) {
            onNodeChanged(node);
        }
        if (!suppressRepaint) {
            repaint();
        }
    }

    private void pushCurrent() {
        // Saves the selection to restore on return: the panel's selection if there is a panel,
        // else the menu's selected index, else 0.
        char sel = contentView != null ? contentView.selection
                : (char) (pageMenu != null ? pageMenu.getSelectedIndex() : 0);
        // 页面堆栈的 Hashtable 不收 null: 没有内容面板的页面(菜单、曲线、表单)存一个空面板
        HexinMidlet.GetMidlet().Push(pageId, prevPageId, contentView != null ? contentView : NO_VIEW,
                sel, status, lastFlag);
    }

    /**
     * 返回上一页面
     */
    public void goBack() {
        HexinMidlet midlet = HexinMidlet.GetMidlet();
        // 本地表单页面(指标参数)借用进入前页面的 ID,返回时回到该页面本身
        char current = listPageOpen ? '\uffff' : pageId;
        listPageOpen = false;
        pageId = current;
        char page = midlet.Pop();
        // The selection restored below is read from column 2 of the stack row at the index Pop
        // leaves.
        int sel = midlet.m_aysStack[midlet.m_sStackIndex][2];
        // Popping the page that is already shown would leave the user where they are, so the main
        // page is shown instead.
        if (page == current && page != HexinMidlet.PGID_MAIN) {
            page = (char) HexinMidlet.PGID_MAIN;
        }
        // The panel is kept before showPage can replace it, so a table page comes back with its
        // old panel while the request below fetches fresh data.
        Pane restored = contentView;
        pageId = current;
        showPage(page, false);
        Record node = getCurrentNode();
        if (node == null) {
            return;
        }
        if (viewMode == 0 && pageMenu != null) {
            pageMenu.setSelectedIndex(sel);
        } else {
            if (viewMode == 2 && restored != null && restored != NO_VIEW) {
                setContentView(restored, node.attributes & 0xF);
            }
            // showPage with needBack false sends nothing, so the page that was returned to asks
            // for its data here.
            sendRequest(HexinMidlet.REQUEST_COMMAND | page, null, true);
        }
    }

    /**
     * 重新显示 pageId 所指页面; 离开特殊页面(参数设置等)时回到进入前的页面
     */
    public void refreshPage() {
        // A client page has no node, so refreshing it leaves it through goBack.
        if (isSpecialPage(pageId)) {
            goBack();
            return;
        }
        Record node = getCurrentNode();
        if (node == null) {
            return;
        }
        showPage(pageId, false);
        if (node.getType() != 4 && pageId != HexinMidlet.PGID_MAIN) {
            sendRequest(HexinMidlet.REQUEST_COMMAND | pageId, null, true);
        }
    }

    /**
     * 实时定时器: 重新请求当前数据页面; 自选股、推荐股票、代码索引的勾选和输入留给用户,不重新请求
     */
    public void refreshCurrent() {
        // Panel kinds PANEL_LIST to PANEL_INDEX (4 to 6) are skipped. For example, a
        // RecommendPanel (kind 5) is not reloaded under the user's selections.
        Record node = getCurrentNode();
        if (node != null && node.getType() != 4 && pageId != HexinMidlet.PGID_MAIN
                && (viewMode == 1 || viewMode == 2 && (contentKind < PANEL_LIST || contentKind > PANEL_INDEX))) {
            // Sent without waiting, so keys stay unlocked and no animation starts.
            sendTimerRequest(HexinMidlet.REQUEST_COMMAND | pageId, getRequestParams());
        }
    }

    /**
     * 进入本地表单页面(指标参数等)前: 当前页入栈,清空表单条目
     */
    public void prepareListPage() {
        // The current page is pushed first so goBack can return to it. The form arrays are emptied
        // so the next control data builds a new form.
        pushCurrent();
        listPageOpen = true;
        popupOpen = false;
        itemCount = 0;
        itemFocus = 0;
        itemFlags = null;
        itemRects = null;
        itemTexts = null;
        itemKeys = null;
        itemImages = null;
        formPanel = null;
        setContentView(null, -1);
    }

    /**
     * 对话框页面出现前保存当前页面
     */
    public void backupPage() {
        pushCurrent();
        dialogShowing = true;
    }

    /**
     * 关闭覆盖层后恢复页面显示
     */
    public void restoreView() {
        // Restores the labels saved when the overlay opened and repaints the page beneath it.
        setSoftKeyLabels(savedLeft, savedRight);
        repaint();
    }

    public void closeOverlay() {
        if (inputDialog != null) {
            inputDialog.cancelTimer(); //关闭输入框也取消它待发的代码
        }
        inputDialog = null;
        inputVisible = false;
        // Clearing status bit 2 sends keys to the page again and stops paint from drawing the code
        // input.
        status &= ~2;
    }

    /**
     * The soft-key labels are saved so that restoreView can put them back when the dialog is
     * cancelled.
     */
    private void openInputDialog(int firstKey) {
        savedLeft = leftLabel;
        savedRight = rightLabel;
        inputDialog = new InputCodeDialog();
        // The key that opened the dialog is replayed into it as a press and a release, so that
        // digit is not lost.
        inputDialog.handleKeyPress(firstKey);
        inputDialog.handleKeyRelease(firstKey);
        inputVisible = true;
        status |= 2;
        setSoftKeyLabels("确定", "取消");
        repaint();
    }

    public void showLandmine(int index) {
        // The landmine box is marked shown even when the page id is unknown. The request carries
        // the item number as an index= parameter line.
        HexinMidlet.GetMidlet().isShowLandmine = true;
        if (landminePageId != '\uffff') {
            sendRequest(HexinMidlet.REQUEST_COMMAND | landminePageId, "index=" + index + "\r\n", true);
        }
    }

    private void showGrail(int item) {
        HexinMidlet.GetMidlet().isShowGral = true;
        if (grailPageId != '\uffff') {
            sendRequest(HexinMidlet.REQUEST_COMMAND | grailPageId, "index=" + item + "\r\n", true);
        }
    }

    public void showProductPage() {
        popupOpen = false;
        sendRequest(HexinMidlet.REQUEST_COMMAND | HexinMidlet.PGID_PRODUCT, null, true);
    }

    /**
     * Saved text is shown directly. Without saved text, the About page builds a version line
     * locally, while Help asks the server, whose reply comes back through showTextData.
     */
    private void showHelpPage(char key) {
        String text = HexinMidlet.ReadText(key);
        String caption = HexinMidlet.m_strTitle;
        if (text == null) {
            if (key == HexinMidlet.PGID_ABOUT) {
                caption = "关于";
                text = "版本 " + HexinMidlet.GetMidlet().GetAppVer();
            } else {
                sendRequest(HexinMidlet.REQUEST_COMMAND | key, null, true);
                return;
            }
        }
        new MainScreenAction(this, caption == null ? "" : caption, text).show();
    }

    /**
     * 通讯录: 后台装载条目,选中后填入表单的输入框
     */
    public void showAddressBook() {
        // The list starts empty. AddressBookThread fills it in the background while status bit 8
        // and the animation show that the list is loading.
        if (itemListActive) {
            return;
        }
        itemListActive = true;
        savedLeft = leftLabel;
        savedRight = rightLabel;
        itemList = new PopupMenu(this, null, 0);
        int top = AppConfig.getTitleHeight();
        listArea = new int[] {0, top, AppConfig.screenWidth,
                AppConfig.screenHeight - AppConfig.getFooterHeight() - top};
        status |= 8;
        startAnimation();
        setSoftKeyLabels("选择", "取消");
        new AddressBookThread(this).start();
    }

    private void closeItemList(boolean apply) {
        // Only an applied choice with both a list and a form writes the selected label into the
        // form's input; the list is then closed either way.
        if (apply && itemList != null && formPanel != null) {
            String text = itemList.getSelectedLabel();
            if (text != null) {
                formPanel.setInputText(text);
            }
        }
        itemListActive = false;
        itemList = null;
        restoreView();
    }

    /**
     * 退出程序, confirm 时先确认
     */
    public void quit(boolean confirm) {
        // Without confirm the program exits at once. Otherwise the exit happens only from the
        // dialog's confirm callback.
        if (!confirm) {
            HexinMidlet.GetMidlet().exit();
            return;
        }
        new ConfirmDialog(display, this, "退出", "确定要退出程序吗?") {
            public void onConfirm() {
                HexinMidlet.GetMidlet().exit();
            }
        }.show();
    }

    public MessageDialog getSamplePanel() {
        if (samplePanel == null) {
            // Built once and then reused. Its top sits at one third of the screen height: for
            // example, a 320-high screen gives 320 - 640 / 3 = 320 - 213 = 107, and the panel
            // reaches down to the footer.
            int top = AppConfig.screenHeight - (AppConfig.screenHeight << 1) / 3;
            PositionedSize area = new PositionedSize(0, top, AppConfig.screenWidth,
                    AppConfig.screenHeight - AppConfig.getFooterHeight() - top);
            samplePanel = new MessageDialog(this, area, new String[] {"确定", "返回"}, "", "");
        }
        return samplePanel;
    }
    // endregion

    // region 请求
    private String buildParams(String params, boolean withExtra) {
        // Adds CRLF after non-empty params that do not already end in a newline, then the
        // subclass's extra params when asked. For example, "a=1" becomes "a=1\r\n" followed by
        // getRequestParams().
        StringBuffer body = new StringBuffer();
        if (params != null) {
            body.append(params);
            if (params.length() > 0 && !params.endsWith("\n")) {
                body.append("\r\n");
            }
        }
        if (withExtra) {
            String extra = getRequestParams();
            if (extra != null) {
                body.append(extra);
            }
        }
        return body.toString();
    }

    /**
     * 按 HexinMidlet 的方式建包发送: 包头、加密校验数据、参数串; 没有连接时返回 false
     */
    private boolean send(int flags, String body) {
        // Returns false before building anything when there is no connection, so sendRequest can
        // undo its waiting state.
        HexinMidlet midlet = HexinMidlet.GetMidlet();
        if (HexinMidlet.netManager == null || HexinMidlet.netManager.getCurrentConnection() == null) {
            return false;
        }
        DataPacket request = midlet.GetRequestStream(flags);
        midlet.WriteRandomData(request);
        DataPacket.writeString(request, body);
        byte[] plain = request.toByteArray();
        // The crypt mode is read from the 4 bytes at offset 6 of the built packet. The first 20
        // bytes always stay plain.
        int crypt = DataPacket.readInt(plain, 6, 4) & HexinMidlet.CRYPT_MASK;
        // For any packet of at least 20 bytes, the (length - 13) / 8 * 8 buffer is a multiple of 8
        // at least as long as the body after the 20-byte header, so DesCipher covers every byte.
        // For example, a 45-byte packet has a 25-byte body and gets a 32-byte buffer whose last 7
        // bytes stay zero.
        if (crypt != HexinMidlet.CRYPT_NONE) {
            // 包头之后全部加密: 有服务器下发的 DES 密钥时 DES(补零到整块), 否则用 /pubkey.png 的公钥 RSA
            byte[] sealed = new byte[(plain.length - 13) / 8 * 8];
            System.arraycopy(plain, 20, sealed, 0, plain.length - 20);
            if (crypt == HexinMidlet.CRYPT_DES) {
                midlet.m_pDes.process(sealed, 0, sealed.length, true);
            } else {
                // RSA replaces the buffer with its own output and encrypts from the plain packet,
                // not from the padded copy.
                sealed = midlet.RSAPublicEncrypt(plain, 20, plain.length - 20);
            }
            // The packet is rebuilt as the plain 20-byte header followed by the sealed body.
            request.reset();
            request.write(plain, 0, 20);
            request.write(sealed, 0, sealed.length);
        }
        request.send(HexinMidlet.netManager.getCurrentConnection());
        return true;
    }

    /**
     * 发送请求; wait 时显示等待动画,锁定按键直到应答
     */
    public void sendRequest(int flags, String params, boolean wait) {
        // Command, hotkey and keydown requests get the subclass's extra params; other requests
        // carry only their own parameters.
        int kind = flags & HexinMidlet.REQUEST_MASK;
        boolean dataRequest = kind == HexinMidlet.REQUEST_COMMAND || kind == HexinMidlet.REQUEST_HOTKEY
                || kind == HexinMidlet.REQUEST_KEYDOWN;
        // Only command requests are recorded in the sample fields, and only while sendSampleData
        // is off.
        if (kind == HexinMidlet.REQUEST_COMMAND && !HexinMidlet.sendSampleData) {
            samplePage = flags & HexinMidlet.COMMAND_ID_MASK;
            sampleRequest = flags;
            sampleParams = params == null ? "" : params;
            // 加密页面在没有 DES 密钥时先以 RSA 请求,密钥到达后重新请求该页面
            int target = flags & HexinMidlet.COMMAND_ID_MASK;
            if (AppConfig.pages != null && target < AppConfig.pages.length && AppConfig.pages[target] != null
                    && hasFlag(AppConfig.pages[target].attributes, HexinMidlet.CRYPT_DES)) {
                returnPage = HexinMidlet.GetMidlet().HasDes() ? '\uffff' : (char) target;
            }
        }
        // Waiting sets bit 8, clears bit 1 and locks keys through startAnimation. A send that
        // fails undoes all three, so the page is not left locked.
        if (wait) {
            status |= 8;
            status &= ~1;
            startAnimation();
        }
        if (!send(flags, buildParams(params, dataRequest)) && wait) {
            status &= ~8;
            status |= 1;
            stopAnimation();
        }
    }

    public void sendTimerRequest(int flags, String params) {
        // Adds no waiting state and no extra params, and ignores a failed send.
        send(flags, buildParams(params, false));
    }

    /**
     * 控件请求: 当前表单各控件的值, controlIndex 为触发的控件(-1 无)
     */
    public void sendCtrlRequest(int flags, int controlIndex) {
        // The body has a ctrlid line, then one ctrlN=value line for each text input, selector or
        // check item among the first itemCount form items. For example, a checked item at index 2
        // adds "ctrl2=1"; other component types add nothing.
        StringBuffer body = new StringBuffer();
        body.append("ctrlid=").append(controlIndex).append("\r\n");
        if (formPanel != null) {
            for (int i = 0; i < itemCount; i++) {
                VisualComponent comp = formPanel.getItem(i);
                String value = null;
                if (comp instanceof TextInput) {
                    value = ((TextInput) comp).getLabel();
                } else if (comp instanceof OptionSelector) {
                    value = ((OptionSelector) comp).getCurrentItem();
                } else if (comp instanceof CheckItem) {
                    value = ((CheckItem) comp).isChecked() ? "1" : "0";
                }
                if (value != null) {
                    body.append("ctrl").append(i).append('=').append(value).append("\r\n");
                }
            }
        }
        sendRequest(flags, body.toString(), true);
    }

    /**
     * 发送输入的股票代码或简拼
     */
    public void sendKeyRequest(String code) {
        // An empty or null code sends nothing and pushes nothing. Otherwise the current page is
        // pushed so the result page can return to it.
        if (code == null || code.length() == 0) {
            return;
        }
        pushCurrent();
        sendRequest(HexinMidlet.REQUEST_KEYDOWN | pageId, "stockcode=" + code + "\r\n", true);
    }

    public void sendSms(String number, String text) {
        // Builds an sms: URL from the trimmed number and an optional body. Any exception,
        // including a null number, is shown as a message box instead.
        try {
            StringBuffer url = new StringBuffer("sms:").append(number.trim());
            if (text != null && text.length() > 0) {
                url.append("?body=").append(text);
            }
            HexinMidlet.GetMidlet().platformRequest(url.toString());
        } catch (Exception e) {
            showConfirm("系统信息", "短信发送失败");
        }
    }

    public RecordTable getRecordTable() {
        // Chart pages return null here even when a table was stored.
        if (viewMode == 1) {
            return null;
        }
        return recordTable;
    }
    // endregion

    // region 数据
    /**
     * DATA_TYPE_TEXT: 静态文本、对话框、提示、短信、网址、电话
     */
    public void showTextData(int flag, char page, String caption, String content) {
        // promptMode turns the next text of any kind into a message box and is then cleared.
        if (promptMode) {
            promptMode = false;
            showConfirm(caption == null ? "提示信息" : caption, content);
            return;
        }
        switch (flag & HexinMidlet.DATA_TYPE_EXT_MASK) {
            // Text for a type-2 node is saved so enterPage can show it again through
            // HexinMidlet.ReadText. Help and About text is saved and shown on its own screen
            // without changing the page view.
            case HexinMidlet.TEXT_STATIC: {
                Record node = AppConfig.findRecord(page);
                if (node != null && node.getType() == 2) {
                    HexinMidlet.SaveText((short) page, caption, content);
                }
                if (page == HexinMidlet.PGID_HELP || page == HexinMidlet.PGID_ABOUT) {
                    HexinMidlet.SaveText((short) page, caption, content);
                    new MainScreenAction(this, caption == null ? "" : caption, content).show();
                    return;
                }
                viewMode = 3;
                showText(caption, content);
                break;
            }
            case HexinMidlet.TEXT_DLG:
                dialogShowing = true;
                new KeyAction(this, display, this, caption == null ? "" : caption,
                        content == null ? "" : content, page).show();
                break;
            case HexinMidlet.TEXT_TIP:
                showAlert(caption, content);
                break;
            case HexinMidlet.TEXT_SMS:
                if (caption != null) {
                    sendSms(caption, content);
                }
                break;
            case HexinMidlet.TEXT_HTTP:
                if (content != null) {
                    HexinMidlet.GetMidlet().GotoURL(content.trim());
                }
                break;
            case HexinMidlet.TEXT_TEL:
                HexinMidlet.GetMidlet().callPhoneNumber(content);
                break;
            default:
                break;
        }
        repaint();
    }

    private void showText(String caption, String content) {
        if (caption != null) {
            title = caption;
        }
        // An existing text view is reused with only its body replaced; any other panel is swapped
        // for a new text view.
        if (!(contentView instanceof unnamed.TextView)) {
            setContentView(new unnamed.TextView(0, 0, contentBottom(), AppConfig.screenWidth), PANEL_TEXT);
        }
        ((unnamed.TextView) contentView).setBody(content == null ? "" : content);
        status |= 1;
    }

    /**
     * 面板的下边: 面板从画布顶端算起,标题栏在面板之内; 软键栏总画在最上层,面板止于软键栏之上
     */
    private int contentBottom() {
        return AppConfig.getTitleHeight() + AppConfig.getPanelHeight(false);
    }

    /**
     * 表单面板的高度: 标题栏与软键栏之间(全屏页面含软键栏)
     */
    private int formHeight() {
        Record node = getCurrentNode();
        return AppConfig.getPanelHeight(node != null && node.isSelectable());
    }

    /**
     * The outgoing panel gets applyState(2) and the incoming one applyState(1). Passing the
     * current panel again skips the 2 but repeats the 1.
     */
    private void setContentView(Pane view, int kind) {
        if (contentView != null && contentView != view) {
            contentView.applyState(2);
        }
        contentView = view;
        contentKind = kind;
        if (view != null) {
            view.applyState(1);
        }
    }

    /**
     * 页面工厂: 节点属性低 4 位选择表格页面的面板
     */
    protected Pane createContentView(Record node) {
        // Unknown low-4-bit codes (13 to 15) fall back to PANEL_TABLE. The kind chosen is also
        // stored in contentKind, which applyPageData passes back to setContentView.
        int kind = node == null ? PANEL_TABLE : (node.attributes & 0xF);
        int bottom = contentBottom();
        int right = AppConfig.screenWidth;
        Pane view;
        switch (kind) {
            case PANEL_GRID:
                view = new GridPanel(0, 0, bottom, right);
                break;
            case PANEL_SPLIT:
                view = new SplitPanel(0, 0, bottom, right);
                break;
            case PANEL_CONTENT:
                view = new ContentScreen(0, 0, bottom, right);
                break;
            case PANEL_LIST:
                view = new ListScreen(0, 0, bottom, right);
                break;
            case PANEL_RECOMMEND: {
                RecommendPanel panel = new RecommendPanel(0, 0, bottom, right);
                // inputPending stays set until the user's selection is sent as a control-OK
                // request for the current page.
                inputPending = true;
                panel.setListener(new unnamed.SelectionListener() {
                    public void onSelected(String selection) {
                        inputPending = false;
                        sendRequest(HexinMidlet.REQUEST_CTRL_OK | pageId,
                                "select=" + selection + "\r\n", true);
                    }
                });
                view = panel;
                break;
            }
            case PANEL_INDEX:
                view = new IndexSearchPanel(0, 0, bottom, right);
                break;
            case PANEL_FORECAST:
                view = new ForecastChart(0, 0, bottom, right);
                break;
            case PANEL_QUEUE:
                view = new OrderQueuePanel(0, 0, bottom, right);
                break;
            case PANEL_TABLEVIEW:
                view = new unnamed.TableView(0, 0, bottom, right);
                break;
            case PANEL_LISTVIEW:
                view = new unnamed.ListView(0, 0, bottom, right);
                break;
            case PANEL_DETAIL:
                view = new unnamed.DetailView(0, 0, bottom, right);
                break;
            case PANEL_TEXT:
                view = new unnamed.TextView(0, 0, bottom, right);
                break;
            default:
                kind = PANEL_TABLE;
                view = new TablePanel(0, 0, bottom, right);
                break;
        }
        contentKind = kind;
        return view;
    }

    /**
     * DATA_TYPE_FILE 中的表格数据("tb")送到当前页面的面板
     */
    public void applyPageData(int flag, char page, RecordTable table) {
        // A reply for another page first switches to that page without pushing the stack or
        // sending a request.
        if (page != pageId) {
            showPage(page, false);
        }
        recordTable = table;
        // The table is stored whatever its type, but only data type 1 reaches the panel.
        if (table.getDataType() != 1) {
            return;
        }
        Record node = getCurrentNode();
        int kind = node == null ? PANEL_TABLE : (node.attributes & 0xF);
        // A panel is reused only while its kind still matches the node's low 4 bits; otherwise a
        // new one is built and installed.
        if (contentView == null || contentKind != kind) {
            Pane view = createContentView(node);
            setContentView(view, contentKind);
        }
        int[][] colors = table.cellFlags;
        // RecordCurrent data supplies rows, format, colours and column alignment, and these must
        // reach the panel before setData.
        if (table instanceof RecordCurrent) {
            // 列名与布局先于数据: ForecastChart.buildChart 读列名, GridPanel.setData 读分栏数
            contentView.setRows(((RecordCurrent) table).rows);
            contentView.setFormat(((RecordCurrent) table).format);
            colors = ((RecordCurrent) table).columnColors; // 面板要的是颜色,不是样式号
            if (contentView instanceof TablePanel) {
                ((TablePanel) contentView).columnFlags = ((RecordCurrent) table).columnFlags; // 各列对齐
            }
        }
        contentView.setData(table.stringCells, colors);
        if (contentView instanceof ForecastChart) {
            ((ForecastChart) contentView).buildChart();
            contentView.setNote(((RecordCurrent) table).getBody());
        }
        viewMode = 2;
        status |= 1;
    }

    /**
     * DATA_TYPE_CTRL: 表单控件。格式: 条目数(1) 焦点(1) 面板模式(2, 0xFFFF 无) 更新标志(1),
     * 每条: 标志(4) 区域 x,y,w,h(各 2) 文本(字符串)
     */
    public void applyControlData(char page, InputStream is) {
        try {
            if (page != pageId) {
                showPage(page, false);
            }
            // Fields are read in wire order. mode is sign-extended from 16 bits, so 0xFFFF becomes
            // -1.
            byte count = (byte) DataPacket.readInt(is, 1);
            byte focus = (byte) DataPacket.readInt(is, 1);
            int mode = (short) DataPacket.readInt(is, 2);
            boolean update = DataPacket.readInt(is, 1) != 0;
            int[] flags = new int[count];
            char[][] rects = new char[count][4];
            String[] texts = new String[count];
            char[] keys = new char[count];
            for (int i = 0; i < count; i++) {
                flags[i] = DataPacket.readInt(is, 4);
                for (int j = 0; j < 4; j++) {
                    rects[i][j] = (char) DataPacket.readInt(is, 2);
                }
                texts[i] = DataPacket.readString(is);
            }
            // An update with the same item count rewrites only texts, flags and focus on the
            // existing form. Any other case rebuilds the whole form from the new rectangles.
            if (update && formPanel != null && count == itemCount) {
                // updateItems 只改写标为已变的条目
                boolean[] changed = new boolean[count];
                for (int i = 0; i < count; i++) {
                    // An item counts as changed when its text differs, and null versus non-null
                    // also counts as a difference.
                    changed[i] = texts[i] == null ? itemTexts[i] != null : !texts[i].equals(itemTexts[i]);
                }
                itemFlags = flags;
                itemTexts = texts;
                itemFocus = focus;
                formPanel.updateItems(count, focus, flags, texts, changed);
            } else {
                itemCount = count;
                itemFocus = focus;
                itemFlags = flags;
                itemRects = rects;
                itemTexts = texts;
                itemKeys = keys;
                itemImages = null;
                formPanel = new FormPanel(0, 0, formHeight(), AppConfig.screenWidth);
                formPanel.setMode(mode);
                formPanel.buildItems(count, focus, flags, rects, texts);
            }
            viewMode = 4;
            // Any panel is dropped, because form pages draw through formPanel.
            setContentView(null, -1);
            status |= 1;
            repaint();
        } catch (Exception e) {
            showConfirm("异常8", "数据处理出错,请退出程序重试！" + e.toString());
        }
    }
    // endregion

    // region 软键与菜单
    public void setSoftKeyLabels(String left, String right) {
        leftLabel = left == null ? "" : left;
        rightLabel = right == null ? "" : right;
        repaint();
    }

    /**
     * 软键文字取自 selectedPage 节点的前两个子节点
     */
    public void showPageSoftKeys() {
        // Does nothing when selectedPage is unset or out of range, and keeps the current labels.
        Record node = selectedPage >= 0 && AppConfig.pages != null && selectedPage < AppConfig.pages.length
                ? AppConfig.pages[selectedPage] : null;
        if (node == null) {
            return;
        }
        setSoftKeyLabels(childLabel(node, 0), childLabel(node, 1));
    }

    private static String childLabel(Record node, int i) {
        // A missing or out-of-range child gives an empty label.
        if (node.getLength() > i && node.data[i] < AppConfig.pages.length && AppConfig.pages[node.data[i]] != null) {
            return AppConfig.pages[node.data[i]].name;
        }
        return "";
    }

    /**
     * selectedPage 节点第 i 个子节点的目标页面: 命令节点的低 16 位,否则子节点本身
     */
    private char softKeyTarget(int i) {
        Record node = AppConfig.pages[selectedPage];
        if (node.getLength() <= i || node.data[i] >= AppConfig.pages.length) {
            return '\uffff';
        }
        Record child = AppConfig.pages[node.data[i]];
        if (child != null && child.getType() == 7) {
            return (char) (child.attributes & 0xFFFF);
        }
        return node.data[i];
    }

    public void hideMenu() {
        menuOpen = false;
        repaint();
    }

    public void clearMenu() {
        actionMenu = null;
    }

    /**
     * 菜单项处理完: 弹出菜单已关闭时丢弃它(选中子菜单时 handleMenuItem 已打开新的菜单)
     */
    public void resetPopup() {
        // Only a closed popup is dropped; one that is still open is kept.
        if (!popupOpen) {
            actionMenu = null;
        }
    }

    /**
     * 软键处理: 菜单、返回、退出
     */
    protected boolean handleKeyAction(int key) {
        // A handled right soft key always returns true, even when canExit blocks the exit, so
        // callers do not pass the key on.
        boolean left = key == AppConfig.keySoftLeft;
        if (!left && key != AppConfig.keySoftRight) {
            return false;
        }
        if (left) {
            if (viewMode == 0 && pageMenu != null && pageId != HexinMidlet.PGID_MAIN) {
                openMenuItem(pageMenu.getSelectedId());
                return true;
            }
            return false;
        }
        if (pageId == HexinMidlet.PGID_MAIN) {
            if (canExit) {
                quit(true);
            }
            return true;
        }
        goBack();
        return true;
    }

    /**
     * The subclass sees the id first, and only ids it leaves unhandled are shown as pages, with a
     * push.
     */
    private void openMenuItem(int index) {
        if (index < 0) {
            return;
        }
        if (!handleMenuItem(index)) {
            showPage((char) index, true);
        }
    }

    /**
     * 当前列表/表格的条目被选中
     */
    public boolean selectItem(short itemKey) {
        // Negative keys mean no selection. In menu mode the key is a page id; in other modes it is
        // sent as the selected row, with the current page pushed.
        if (itemKey < 0) {
            return false;
        }
        if (viewMode == 0) {
            openMenuItem(itemKey);
            return true;
        }
        // 选中的条目打开新页面,返回时回到本页
        pushCurrent();
        sendRequest(HexinMidlet.REQUEST_KEYDOWN | pageId, "keydown=select\r\nrow=" + itemKey + "\r\n", true);
        return true;
    }

    /**
     * 选择项左右切换
     */
    protected boolean handleSelectionKey(int key) {
        if (key == AppConfig.keyLeft || key == AppConfig.keyRight) {
            repaint();
            return true;
        }
        return false;
    }

    /**
     * 按住不放时的重复键, 0 表示不重复
     */
    protected int handleRepeat(int key) {
        // Only arrow keys repeat. keyRepeated replays them as a full press and release.
        if (key == AppConfig.keyUp || key == AppConfig.keyDown
                || key == AppConfig.keyLeft || key == AppConfig.keyRight) {
            return key;
        }
        return 0;
    }

    /**
     * VisualComponent is tested before PopupMenu and Pane, and a repaint follows whenever a
     * non-null view was given.
     */
    public void dispatchKey(Object view, int key, boolean pressed) {
        if (view == null) {
            return;
        }
        if (view instanceof VisualComponent) {
            if (pressed) {
                ((VisualComponent) view).handleKeyPress(key);
            } else {
                ((VisualComponent) view).handleKeyRelease(key);
            }
        } else if (view instanceof PopupMenu) {
            if (pressed) {
                ((PopupMenu) view).onKeyPressed(key);
            } else {
                ((PopupMenu) view).onKeyReleased(key);
            }
        } else if (view instanceof Pane) {
            if (pressed) {
                ((Pane) view).onKeyDown(key);
            } else {
                ((Pane) view).onKeyUp(key);
            }
        }
        repaint();
    }

    /**
     * 按键送到解盘/地雷对话框的按钮行; 按钮动作回到 onAction
     */
    public void dispatchBoxKey(Object content, int key, boolean pressed) {
        if (!(content instanceof ButtonBar)) {
            return;
        }
        dispatchKey(claimButtons((ButtonBar) content), key, pressed);
    }

    /**
     * 按钮行各按钮的动作交给本画布(onAction)
     */
    private ButtonBar claimButtons(ButtonBar list) {
        // Registers this canvas on each call, so buttons added since the last call also report to
        // onAction.
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChild(i).setActionListener(this);
        }
        return list;
    }

    /**
     * 解盘/地雷对话框显示时它的按钮行(按钮动作回到 onAction), 否则 null
     */
    private ButtonBar infoBoxList() {
        HexinMidlet midlet = HexinMidlet.GetMidlet();
        if (!(midlet.isShowGral || midlet.isShowLandmine) || midlet.grailInfoBox == null
                || midlet.grailInfoBox.getList() == null) {
            return null;
        }
        return claimButtons(midlet.grailInfoBox.getList());
    }

    /**
     * 按钮动作: 解盘/地雷对话框的上一条(动作 0 或 14)、下一条(动作 1)
     */
    public boolean onAction(VisualComponent source, int action) {
        HexinMidlet midlet = HexinMidlet.GetMidlet();
        // Only actions 0 and 14 (previous) and 1 (next) are handled. Moves outside 1 to count are
        // dropped, but the action still counts as handled.
        boolean prev = action == 0 || action == 14;
        boolean next = action == 1;
        if (!prev && !next) {
            return false;
        }
        if (midlet.isShowLandmine) {
            // Landmine items are requested in reverse order: with 5 items, moving to item 2 asks
            // for index 5 - 2 = 3. Grail items use their position as the index.
            int current = HexinMidlet.currentLandmineItem + (prev ? -1 : 1);
            if (current >= 1 && current <= HexinMidlet.landmineItemCount) {
                HexinMidlet.currentLandmineItem = current;
                showLandmine(HexinMidlet.landmineItemCount - current);
            }
        } else if (midlet.isShowGral) {
            int current = HexinMidlet.currentGralItem + (prev ? -1 : 1);
            if (current >= 1 && current <= HexinMidlet.itemCount) {
                HexinMidlet.currentGralItem = current;
                showGrail(current);
            }
        }
        return true;
    }

    /**
     * 记录按住的键,软键按下时画按下状态
     */
    public void trackKey(int key, boolean pressed) {
        // Bit 4 shows the soft key as pressed until the button timer clears it.
        if (pressed) {
            heldKey = key;
            if (key == AppConfig.keySoftLeft || key == AppConfig.keySoftRight) {
                status |= 4;
                HexinMidlet.SetButtonTimer();
            }
        } else if (heldKey == key) {
            heldKey = 0;
            strayRelease = false;
        } else {
            // 在别的画面按下(如确认框的软键命令)而松开落到本画布
            strayRelease = true;
        }
    }

    /**
     * 指标说明对话框打开时的按键
     */
    public void handleDialogKey(int key) {
        if (key == AppConfig.keySelect || key == AppConfig.keySoftLeft
                || key == AppConfig.keySoftRight || key == AppConfig.clearKey) {
            // Any closing key clears recordPending, which hides the dialog in paint and frees the
            // keys; the dialog itself is not sent the key.
            recordPending = false;
            // 对话框由菜单打开,关闭时恢复页面的软键文字
            if (getPageIndex() == HexinMidlet.PGID_MAIN) {
                setSoftKeyLabels("菜单", "退出");
            } else if (selectedPage >= 0 && selectedPage < AppConfig.pages.length) {
                showPageSoftKeys();
            } else {
                setSoftKeyLabels("选项", "返回");
            }
            repaint();
            return;
        }
        if (infoDialog != null) {
            infoDialog.handleKey(key);
        }
        repaint();
    }

    private boolean closeInfoBox(int key) {
        HexinMidlet midlet = HexinMidlet.GetMidlet();
        if ((midlet.isShowGral || midlet.isShowLandmine) && midlet.grailInfoBox != null
                && (key == AppConfig.clearKey || key == AppConfig.keySoftRight)) {
            midlet.isShowGral = false;
            midlet.isShowLandmine = false;
            repaint();
            return true;
        }
        return false;
    }
    // endregion

    // region 按键与触屏
    protected void keyPressed(int key) {
        // Presses go to the first open overlay in this order: code input, keypad, info box. The
        // item list, popup and pending record dialog act on release, so here they just swallow the
        // press.
        if ((status & 2) != 0 && inputDialog != null) {
            inputDialog.handleKeyPress(key);
            repaint();
            return;
        }
        if (keypad != null) {
            keypad.handleKeyPress(key);
            return;
        }
        ButtonBar infoBox = infoBoxList();
        if (infoBox != null) {
            // 对话框盖住页面时键只给它的按钮行(地雷框的键 MainCanvas 已送过)
            if (!HexinMidlet.GetMidlet().isShowLandmine) {
                dispatchKey(infoBox, key, true);
            }
            return;
        }
        if (itemListActive || popupOpen || recordPending) {
            return;
        }
        switch (viewMode) {
            // Menu and form pages act only on release, so presses stop here.
            case 4:
                break;
            case 0:
                break;
            default:
                if (contentView != null) {
                    contentView.onKeyDown(key);
                    repaint();
                }
                break;
        }
    }

    protected void keyReleased(int key) {
        // A release whose press happened on another screen is dropped once, so it does not trigger
        // an action here.
        if (strayRelease) {
            strayRelease = false;
            return;
        }
        // The confirm box is checked first and takes every key while it is shown.
        if (handleConfirmKey(key)) {
            return;
        }
        if ((status & 2) != 0 && inputDialog != null) {
            // 确定(左软键/确认键)发送已输入的代码或简拼, 取消(右软键)关闭输入框
            if (key == AppConfig.keySoftLeft || key == AppConfig.keySelect) {
                InputCodeDialog.submit(inputDialog);
            } else if (key == AppConfig.keySoftRight) {
                closeOverlay();
                restoreView();
            } else {
                inputDialog.handleKeyRelease(key);
            }
            repaint();
            return;
        }
        if (keypad != null) {
            // 左软键/确认键为键盘的"确认"(5), 右软键/清除键为"隐藏"(4)
            if (key == AppConfig.keySoftLeft || key == AppConfig.keySelect) {
                keypad.finishWithAction(5);
            } else if (key == AppConfig.keySoftRight || key == AppConfig.clearKey) {
                keypad.finishWithAction(4);
            } else {
                keypad.handleKeyRelease(key);
            }
            return;
        }
        if (closeInfoBox(key)) {
            return;
        }
        ButtonBar infoBox = infoBoxList();
        if (infoBox != null) {
            if (!HexinMidlet.GetMidlet().isShowLandmine) {
                dispatchKey(infoBox, key, false);
            }
            return;
        }
        if (itemListActive) {
            if (itemList != null && itemList.handleKey(key)) {
                if (key == AppConfig.keySelect || key == AppConfig.keySoftLeft) {
                    closeItemList(true);
                } else if (key == AppConfig.clearKey || key == AppConfig.keySoftRight) {
                    closeItemList(false);
                }
            } else if (key == AppConfig.clearKey || key == AppConfig.keySoftRight) {
                closeItemList(false);
            }
            repaint();
            return;
        }
        // While sample data is being received, releases only repaint.
        if (HexinMidlet.receiveExemplarData) {
            repaint();
            return;
        }
        // Page-defined soft keys take priority over menu and back handling when selectedPage is
        // valid and the child has a target.
        if ((key == AppConfig.keySoftLeft || key == AppConfig.keySoftRight) && selectedPage >= 0
                && AppConfig.pages != null && selectedPage < AppConfig.pages.length) {
            // 页面自带的软键(如指标参数页的保存/取消)先于菜单
            char target = softKeyTarget(key == AppConfig.keySoftLeft ? 0 : 1);
            if (target != '\uffff') {
                showPage(target, true);
                return;
            }
        }
        if (listPageOpen && key == AppConfig.keySoftRight) {
            // 本地表单页面没有页面软键时,右软键返回进入前的页面
            goBack();
            return;
        }
        if (handleKeyAction(key)) {
            return;
        }
        // handled decides the fallbacks below: clear goes back, and digits open the code input on
        // chart and table pages.
        boolean handled = false;
        switch (viewMode) {
            case 0:
                if (pageMenu != null) {
                    if (key == AppConfig.keySelect) {
                        openMenuItem(pageMenu.getSelectedId());
                        return;
                    }
                    if (key != AppConfig.clearKey) {
                        handled = pageMenu.handleKey(key);
                    }
                }
                break;
            case 4:
                if (formPanel != null) {
                    handled = formPanel.onKeyUp(key);
                }
                break;
            case 1:
                break;
            default:
                if (contentView != null) {
                    handled = contentView.onKeyUp(key);
                    // A select key the panel did not consume opens the table's selected row
                    // through selectItem.
                    if (!handled && key == AppConfig.keySelect && contentView instanceof TableView) {
                        handled = selectItem((short) ((TableView) contentView).getSelected());
                    }
                }
                break;
        }
        if (!handled && key == AppConfig.clearKey && pageId != HexinMidlet.PGID_MAIN) {
            goBack();
            return;
        }
        // For example, pressing 6 on a table page when the panel does not use it opens the code
        // input with 6 replayed into it.
        if (!handled && (viewMode == 1 || viewMode == 2) && key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            openInputDialog(key);
            return;
        }
        repaint();
    }

    protected void keyRepeated(int key) {
        int repeat = handleRepeat(key);
        if (repeat != 0) {
            keyPressed(repeat);
            keyReleased(repeat);
        }
    }

    protected void pointerPressed(int x, int y) {
        pointerActive = true;
        // The status bar's cancel button gets the press first. Confirm and record dialogs react
        // only on release.
        if (statusBar.isShown() && statusBar.bar.handlePointerPress(x, y)) {
            return;
        }
        if (confirmBox != null || recordPending && infoDialog != null) {
            return; // 确认框、指标说明框在松开时处理
        }
        ButtonBar infoBox = infoBoxList();
        if (infoBox != null) {
            // 解盘/地雷对话框盖住页面时触点只给它的按钮
            infoBox.handlePointerPress(x, y);
            repaint();
            return;
        }
        if (keypad != null && keypad.handlePointerPress(x, y)) {
            repaint();
            return;
        }
        if (popupOpen && actionMenu != null) {
            actionMenu.pointerAt(x, y);
            repaint();
            return;
        }
        if (viewMode == 0 && pageMenu != null && pageMenu.pointerAt(x, y)) {
            repaint();
            return;
        }
        if (viewMode == 4 && formPanel != null) {
            // Form coordinates start below the title bar, so y is shifted by the title height;
            // release and drag do the same.
            formPanel.onPointerPressed(x, y - AppConfig.getTitleHeight());
        } else if (contentView != null) {
            contentView.onPointerDown(x, y);
        }
        repaint();
    }

    protected void pointerReleased(int x, int y) {
        pointerActive = false;
        if (statusBar.isShown() && statusBar.bar.handlePointerRelease(x, y)) {
            cancelWaiting();
            return;
        }
        // box is the confirm box when shown, otherwise the record dialog while it is pending.
        MessageDialog box = confirmBox != null ? confirmBox : (recordPending ? infoDialog : null);
        if (box != null && box.getList() != null && box.getList().isHit(x, y)) {
            // 点在按钮行上如同确认键(两框的每个按钮都关闭它)
            if (confirmBox != null) {
                handleConfirmKey(AppConfig.keySelect);
            } else {
                handleDialogKey(AppConfig.keySelect);
            }
            return;
        }
        // With a box shown, releases above the footer are swallowed; releases on the footer still
        // reach the soft keys below.
        if (box != null && y < getHeight() - AppConfig.getFooterHeight()) {
            return;
        }
        ButtonBar infoBox = infoBoxList();
        if (infoBox != null && (infoBox.handlePointerRelease(x, y)
                || y < getHeight() - AppConfig.getFooterHeight())) {
            repaint();
            return;
        }
        // The soft-key strip starts one line below the footer top. A release there maps the left
        // half to the left soft key and the right half to the right one, replayed as press and
        // release. For example, width 240 and x 100 give the left soft key.
        if (y >= getHeight() - AppConfig.getFooterHeight() + AppConfig.getLineHeight()) {
            int key = x < getWidth() / 2 ? AppConfig.keySoftLeft : AppConfig.keySoftRight;
            keyPressed(key);
            keyReleased(key);
            return;
        }
        if (keypad != null && keypad.handlePointerRelease(x, y)) {
            repaint();
            return;
        }
        if (popupOpen && actionMenu != null) {
            // A release inside the popup acts as the select key; one outside it is swallowed.
            if (actionMenu.contains(x, y)) {
                keyPressed(AppConfig.keySelect);
                keyReleased(AppConfig.keySelect);
            }
            return;
        }
        if (viewMode == 0 && pageMenu != null) {
            if (pageMenu.contains(x, y)) {
                openMenuItem(pageMenu.getSelectedId());
            }
            return;
        }
        if (viewMode == 4 && formPanel != null) {
            formPanel.onPointerReleased(x, y - AppConfig.getTitleHeight());
        } else if (contentView != null) {
            contentView.onPointerUp(x, y);
        }
        repaint();
    }

    protected void pointerDragged(int x, int y) {
        if (keypad != null && keypad.handlePointerDrag(x, y)) {
            repaint();
            return;
        }
        if (viewMode == 4 && formPanel != null) {
            formPanel.onPointerDragged(x, y - AppConfig.getTitleHeight());
        } else if (contentView != null) {
            contentView.onPointerDrag(x, y);
        }
        repaint();
    }

    /**
     * Stores the new size in AppConfig, which all layouts here read, and fits the page menu to it.
     */
    protected void sizeChanged(int w, int h) {
        AppConfig.screenWidth = w;
        AppConfig.screenHeight = h;
        if (pageMenu != null) {
            int top = AppConfig.getTitleHeight();
            pageMenu.setArea(new int[] {0, top, w, h - AppConfig.getFooterHeight() - top});
        }
        repaint();
    }

    public void commitInput() {
        editTimeout = false;
        // Sends the form's values with the focused item as the trigger, and only on form pages.
        if (viewMode == 4 && formPanel != null) {
            sendCtrlRequest(HexinMidlet.REQUEST_CTRL | pageId, itemFocus);
        }
    }

    protected void showNotify() {
        active = true;
        // Catches size changes made while the canvas was hidden.
        if (getWidth() != AppConfig.screenWidth || getHeight() != AppConfig.screenHeight) {
            sizeChanged(getWidth(), getHeight());
        }
    }

    protected void hideNotify() {
        // Forgets the held key so no soft key stays drawn as pressed.
        heldKey = 0;
    }
    // endregion

    // region 对话框与提示
    /**
     * 信息框: 画布上带"确定"按钮的对话框,任一确认/返回键关闭
     */
    public void showConfirm(String caption, String message) {
        // The box is inset 8 px at the sides, starts a quarter of the way down, and is at least
        // three title heights tall. For example, a 320-high screen with footer 40 gives top 80 and
        // height 320 - 40 - 160 = 120.
        int top = AppConfig.screenHeight / 4;
        int height = AppConfig.screenHeight - AppConfig.getFooterHeight() - (top << 1);
        PositionedSize area = new PositionedSize(8, top, AppConfig.screenWidth - 16, Math.max(height, AppConfig.getTitleHeight() * 3));
        confirmBox = new MessageDialog(this, area, new String[] {"确定"},
                caption == null ? "" : caption, message == null ? "" : message);
        confirmBox.setBackdropPending(true);
        repaint();
    }

    private boolean handleConfirmKey(int key) {
        if (confirmBox == null) {
            return false;
        }
        if (key == AppConfig.keySelect || key == AppConfig.keySoftLeft
                || key == AppConfig.keySoftRight || key == AppConfig.clearKey) {
            confirmBox = null;
            if (loading) {
                // no page yet, start-up failed to connect: its network settings, then a new try
                HexinMidlet.GetMidlet().connectServer();
            }
        } else {
            confirmBox.handleKey(key);
        }
        repaint();
        return true;
    }

    /**
     * 提示行滚动显示
     */
    public void showAlert(String caption, String message) {
        // Empty messages are ignored. A new tip restarts at offset 0 and scrolls on the tip timer.
        if (message == null || message.length() == 0) {
            return;
        }
        tipText = message;
        tipOffset = 0;
        HexinMidlet.SetTimer(HexinMidlet.TIMER_TIP, HexinMidlet.TIP_PAINT, HexinMidlet.TIP_PAINT);
        repaint();
    }

    public boolean isTipFinished() {
        if (tipText == null) {
            return true;
        }
        // paintTip draws at x = width - offset, so the text has fully left once the offset passes
        // text width plus tip width. For example, width 240 and text 300 wide finish after offset
        // 540, which also cancels the tip timer.
        if (tipOffset > AppConfig.getFont().stringWidth(tipText) + tipRect[2]) {
            tipText = null;
            HexinMidlet.Cancel(HexinMidlet.TIMER_TIP);
            repaint();
            return true;
        }
        return false;
    }

    public static String formatText(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        // Drops carriage returns and turns newlines and tabs into spaces before trimming. For
        // example, "a\r\nb\t" gives "a b", and null gives "".
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                continue;
            }
            sb.append(c == '\n' || c == '\t' ? ' ' : c);
        }
        return sb.toString().trim();
    }

    /**
     * 状态条(等待、连接提示),带取消按钮
     */
    public void showStatus(String text) {
        statusBar.show(text);
        repaint();
    }

    public void hideStatus() {
        statusBar.hide();
        repaint();
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    private void cancelWaiting() {
        // Asks the midlet to drop the reply still on its way, then clears the waiting state as a
        // reply would.
        HexinMidlet.GetMidlet().ignoreNextPackage();
        status &= ~8;
        status |= 1;
        stopAnimation();
    }

    /**
     * Synchronized with stopAnimation, so the timer is created and cancelled under one lock.
     * Starting again while waiting resets the step count but keeps the running timer.
     */
    private synchronized void startAnimation() {
        keyLocked = true;
        keyLockPending = false;
        animationStep = 0;
        if (animationTimer == null) {
            animationTimer = new Timer();
            animationTimer.schedule(new TimerTask() {
                public void run() {
                    // Runs on the timer thread every 300 ms after a 300 ms delay.
                    animationStep++;
                    // 等待超过 10 秒后任意键可强制解锁并重新请求
                    if (animationStep > 33) {
                        keyLockPending = true;
                    }
                    repaint();
                }
            }, 300L, 300L);
        }
    }

    /**
     * 应答到达: 停止等待动画,收起等待提示
     */
    public synchronized void stopAnimation() {
        keyLocked = false;
        keyLockPending = false;
        statusBar.hide();
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
        }
        repaint();
    }

    public String loadText(String path) throws java.io.IOException {
        // Reads the whole resource and decodes it as UTF-8. A missing resource raises IOException
        // carrying the path, and an opened stream is always closed.
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            throw new java.io.IOException(path);
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    public String buildHelpPath(int type, String prefix) {
        // For example, type 3 with prefix "k" gives "/help/k3.txt".
        return "/help/" + prefix + type + ".txt";
    }
    // endregion

    // region 曲线区域
    /**
     * 重新计算曲线区域并建立两个缓存图像
     */
    protected void initClipRect() {
        // The width is at least 1, so the images are never created with zero width.
        int width = Math.max(AppConfig.screenWidth, 1);
        int fontHeight = AppConfig.getFont().getHeight();
        xBounds[0] = AppConfig.curveMargin;
        xBounds[1] = width - 4;
        Record node = getCurrentNode();
        int bottom = AppConfig.getTitleHeight() + AppConfig.getPanelHeight(node != null && node.isSelectable());
        // The upper area starts one font line plus 1 px below the title bar, and the lower area
        // ends one font line plus 2 px above the panel bottom.
        yBounds[0] = AppConfig.getTitleHeight() + fontHeight + 1;
        yBounds[3] = bottom - fontHeight - 2;
        layoutChartArea();
        // With a single area the upper image covers the whole chart, otherwise only the upper
        // part. Both images are at least 1 px high.
        int topHeight = singleArea() ? yBounds[3] - yBounds[0] : yBounds[1] - yBounds[0];
        topImage = Image.createImage(width, Math.max(topHeight + 1, 1));
        bottomImage = Image.createImage(width, Math.max(yBounds[3] - yBounds[2] + 1, 1));
    }

    private boolean singleArea() {
        return displayMode == 0x40000 || displayMode == 0x60000 || (isSingle && displayMode == 0x20000);
    }

    /**
     * 按显示方式划分上下两个区域: 上方 2/3,下方 1/3,中间留一行指标说明
     */
    protected void layoutChartArea() {
        int fontHeight = AppConfig.getFont().getHeight();
        // For example, top 40, bottom 280 and font 14 give a gap of 16; the upper area ends at 40
        // + (240 - 16) * 2 / 3 = 189 and the lower area starts at 205.
        int total = yBounds[3] - yBounds[0];
        if (singleArea()) {
            // A single area collapses the lower area to zero height at the bottom.
            yBounds[1] = yBounds[3];
            yBounds[2] = yBounds[3];
            return;
        }
        int gap = fontHeight + 2;
        yBounds[1] = yBounds[0] + (total - gap) * 2 / 3;
        yBounds[2] = yBounds[1] + gap;
    }
    // endregion

    // region 绘制
    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        // Layers are painted bottom to top, so later overlays cover earlier ones and the confirm
        // box is always on top.
        g.setClip(0, 0, w, h);
        g.setColor(AppConfig.theme.getBackgroundColor());
        g.fillRect(0, 0, w, h);
        if (loading) {
            // 页面未装载: 只画状态条(登录请求中)和信息框(连接失败)
            if (statusBar.isShown()) {
                statusBar.paint(g);
            }
            if (confirmBox != null) {
                confirmBox.paint(g);
            }
            return;
        }
        if (viewMode == 1) {
            // Failures while drawing the chart grid are swallowed so the rest of the screen still
            // paints.
            try {
                paintChartGrid(g, 0);
                if (!singleArea()) {
                    paintChartGrid(g, 1);
                }
            } catch (Exception e) {
            }
        }
        // The clip is reset around calls that may narrow it.
        g.setClip(0, 0, w, h);
        paintPage(g);
        g.setClip(0, 0, w, h);
        paintMenuBar(g);
        paintTip(g);
        paintSoftKeys(g);
        if (statusBar.isShown()) {
            // The status bar takes the place of the waiting squares when both would show.
            statusBar.paint(g);
        } else if ((status & 8) != 0) {
            paintWaiting(g);
        }
        if (popupOpen && actionMenu != null) {
            actionMenu.paint(g);
        }
        if (itemListActive && itemList != null) {
            itemList.paint(g);
        }
        if (recordPending && infoDialog != null) {
            infoDialog.paint(g);
        }
        HexinMidlet midlet = HexinMidlet.GetMidlet();
        if ((midlet.isShowGral || midlet.isShowLandmine) && midlet.grailInfoBox != null) {
            midlet.grailInfoBox.paint(g);
        }
        if (HexinMidlet.receiveExemplarData && samplePanel != null) {
            samplePanel.paint(g);
        }
        if ((status & 2) != 0 && inputDialog != null && viewMode != 4) {
            inputDialog.paint(g);
        }
        if (confirmBox != null) {
            confirmBox.paint(g);
        }
        needsRepaint = false;
    }

    /**
     * 页面主体: 菜单页、面板、表单,然后标题栏
     */
    public void paintPage(Graphics g) {
        switch (viewMode) {
            case 0:
                if (pageMenu != null) {
                    pageMenu.paint(g);
                }
                break;
            case 4:
                if (formPanel != null) {
                    // 表单面板的坐标从标题栏下方算起
                    int top = AppConfig.getTitleHeight();
                    g.translate(0, top);
                    formPanel.paint(g);
                    g.translate(0, -top);
                }
                break;
            default:
                if (contentView != null) {
                    contentView.paint(g);
                }
                break;
        }
        // The clip is reset so the title bar is drawn over whatever the view left behind.
        g.setClip(0, 0, getWidth(), getHeight());
        paintHeader(g);
    }

    /**
     * 标题栏: 曲线页面为曲线标题,其它为页面标题; 有新的解盘信息时闪烁标记
     */
    public void paintHeader(Graphics g) {
        // Chart pages use titleText when it is non-empty, otherwise the page title.
        String text = viewMode == 1 && titleText != null && titleText.length() > 0 ? titleText : title;
        paintTitleStrip(g, 0, text);
        if (HexinMidlet.hasGrailInfo) {
            // The red dot blinks with blinkState only while the info is new; otherwise it stays
            // lit.
            if (AppConfig.blinkState || !HexinMidlet.hasNewGrailInfo) {
                int size = AppConfig.getTitleHeight() / 3;
                g.setColor(0xFF0000);
                g.fillArc(getWidth() - size * 2, (AppConfig.getTitleHeight() - size) / 2, size, size, 0, 360);
            }
            if (HexinMidlet.hasNewGrailInfo) {
                // 有新的解盘信息时标题栏标记闪烁
                HexinMidlet.SetGrailTimer();
            }
        }
    }

    /**
     * 主菜单栏: 菜单打开时在标题下方列出主菜单
     */
    protected void paintMenuBar(Graphics g) {
        if (!menuOpen || AppConfig.mainMenuLabels == null) {
            return;
        }
        Font font = AppConfig.getFont();
        int y = AppConfig.getTitleHeight();
        int h = font.getHeight() + 4;
        g.setColor(AppConfig.theme.getBorderColor());
        g.fillRect(0, y, getWidth(), h);
        g.setFont(font);
        g.setColor(AppConfig.theme.getInnerColor());
        int x = 2;
        // Labels are laid out left to right with 8 px between them and no wrapping.
        for (int i = 0; i < AppConfig.mainMenuLabels.length; i++) {
            g.drawString(AppConfig.mainMenuLabels[i], x, y + 2, Graphics.TOP | Graphics.LEFT);
            x += font.stringWidth(AppConfig.mainMenuLabels[i]) + 8;
        }
    }

    private static void paintTitleStrip(Graphics g, int y, String text) {
        int w = AppConfig.screenWidth;
        int h = AppConfig.getTitleHeight();
        OptionRenderer.drawFrame(g, AppConfig.theme, 0, y, w, h, 0);
        if (text != null) {
            Font font = AppConfig.getFont();
            g.setFont(font);
            g.setColor(AppConfig.theme.getInnerColor());
            g.drawString(text, w / 2, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * 面板画完后补画当前页面的标题栏, y 为标题栏顶边
     */
    public static void paintTitleBarAt(Graphics g, int y) {
        PageCanvas ui = HexinMidlet.GetUI();
        if (ui != null) {
            int tx = g.getTranslateX();
            int ty = g.getTranslateY();
            // Shifts the translation so the header paints at absolute y, then shifts it back. For
            // example, translation (5, 30) with y 10 moves by (-5, -20) to (0, 10) and back by (5,
            // 20).
            g.translate(-tx, y - ty);
            g.setClip(0, 0, AppConfig.screenWidth, AppConfig.getTitleHeight());
            ui.paintHeader(g);
            g.translate(tx, ty - y);
        }
    }

    /**
     * 标题/状态条
     */
    public static void paintStatusBar(Graphics g, String text) {
        paintTitleStrip(g, 0, text);
    }

    /**
     * 面板被遮盖时加暗
     */
    public static void drawOverlay(Graphics g, boolean overlay) {
        if (overlay) {
            g.setColor(0);
            // Black at alpha 128 of 255 darkens the whole screen to about half.
            OptionRenderer.fillTranslucent(g, 0, 0, AppConfig.screenWidth, AppConfig.screenHeight, 128);
        }
    }

    /**
     * 表单上的代码输入框
     */
    public static void paintInput(Graphics g, boolean visible) {
        PageCanvas ui = HexinMidlet.GetUI();
        if (visible && ui != null) {
            int tx = g.getTranslateX();
            int ty = g.getTranslateY();
            // Removes the translation so the dialog and keypad draw in screen coordinates, then
            // puts it back.
            g.translate(-tx, -ty);
            g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
            if (ui.inputDialog != null) {
                ui.inputDialog.paint(g);
            }
            if (ui.keypad != null) {
                ui.keypad.paint(g, ui, AppConfig.theme, ui.keypad.getBounds(), true);
            }
            g.translate(tx, ty);
        }
    }

    private void paintTip(Graphics g) {
        if (tipText == null) {
            return;
        }
        Font font = AppConfig.getFont();
        int h = font.getHeight() + 2;
        tipRect[0] = 0;
        // The tip line sits at the top of the footer area and is one font line plus 2 px high.
        tipRect[1] = getHeight() - AppConfig.getFooterHeight();
        tipRect[2] = getWidth();
        tipRect[3] = h;
        g.setClip(tipRect[0], tipRect[1], tipRect[2], tipRect[3]);
        g.setColor(AppConfig.theme.getBackgroundColor());
        g.fillRect(tipRect[0], tipRect[1], tipRect[2], tipRect[3]);
        g.setFont(font);
        g.setColor(AppConfig.theme.getTextColor());
        g.drawString(tipText, tipRect[2] - tipOffset, tipRect[1] + 1, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    private void paintSoftKeys(Graphics g) {
        // The soft keys use the footer minus one line height, the same split that pointerReleased
        // uses to detect soft-key taps.
        int h = AppConfig.getFooterHeight() - AppConfig.getLineHeight();
        int y = getHeight() - h;
        int w = getWidth();
        OptionRenderer.drawFrame(g, AppConfig.theme, 0, y, w, h, 0);
        Font font = AppConfig.getFont();
        g.setFont(font);
        int ty = y + (h - font.getHeight()) / 2;
        boolean pressed = (status & 4) != 0;
        g.setColor(pressed && heldKey == AppConfig.keySoftLeft ? AppConfig.theme.getHighlightColor() : AppConfig.theme.getInnerColor());
        g.drawString(leftLabel, 2, ty, Graphics.TOP | Graphics.LEFT);
        g.setColor(pressed && heldKey == AppConfig.keySoftRight ? AppConfig.theme.getHighlightColor() : AppConfig.theme.getInnerColor());
        g.drawString(rightLabel, w - 2, ty, Graphics.TOP | Graphics.RIGHT);
    }

    private void paintWaiting(Graphics g) {
        int h = AppConfig.getFooterHeight() - AppConfig.getLineHeight();
        int y = getHeight() - h;
        int w = getWidth();
        int size = Math.max(h / 3, 2);
        // Four squares of size px each are spaced 2 * size apart, starting 3 sizes left of the
        // middle. For example, h 30 gives size 10 and a first square at w / 2 - 30.
        int cx = w / 2 - size * 3;
        for (int i = 0; i < 4; i++) {
            g.setColor(i == animationStep % 4 ? AppConfig.theme.getHighlightColor() : AppConfig.theme.getInnerColor());
            g.fillRect(cx + i * size * 2, y + (h - size) / 2, size, size);
        }
    }
    // endregion

    /**
     * 软键栏上方的状态条,右侧取消按钮可放弃等待中的请求
     */
    public final class StatusBar {
        /**
         * Sits right above the footer. show() recomputes its bounds from the current screen size
         * each time it is shown.
         */
        final CancelBar bar;
        private boolean shown = false;

        StatusBar() {
            int h = AppConfig.getBarHeight();
            int y = AppConfig.screenHeight - AppConfig.getFooterHeight() - h;
            bar = new CancelBar(0, y, AppConfig.screenWidth, h);
        }

        public boolean isShown() {
            return shown;
        }

        void show(String text) {
            int h = AppConfig.getBarHeight();
            bar.setBarBounds(0, AppConfig.screenHeight - AppConfig.getFooterHeight() - h, AppConfig.screenWidth, h);
            bar.setText(text);
            shown = true;
        }

        void hide() {
            shown = false;
        }

        void paint(Graphics g) {
            bar.paint(g);
        }
    }
}
