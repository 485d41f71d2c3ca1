/*
 * Acts as the MIDlet entry point and central controller of the client: startApp loads settings,
 * shows a splash or disclaimer and restores a saved DES key, and once splashTimeOut sees the UI
 * loaded, run() on a worker thread walks a chain of network and server setup stages that ends in
 * netManager.dispatch(). Outgoing requests start in GetRequestStream, which writes a 20-byte
 * header, numbers the request from m_nId and stores the flags and page IDs that GetCryptType and
 * WriteRandomData read afterwards. Incoming packets go through OnReceive, which drops ordinary
 * replies whose id does not match m_nId, decrypts the body and dispatches on the data-type nibble
 * to the canvas or to the login, menu, resource and key handlers. A fixed 20-slot queue sorted by
 * due time holds timer IDs that runTimer fires into TimeOut, and a 16-row array with a side
 * Hashtable records page navigation. The single instance is published through static fields so
 * other classes reach it via GetMidlet and GetUI.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.DisclaimerTask;
import unnamed.ServerStore;
import unnamed.InputBox;
import unnamed.ButtonBar;
import unnamed.Logger;
import unnamed.MessageDialog;
import unnamed.NetConnection;
import unnamed.NetworkSetupTask;
import unnamed.PositionedSize;
import unnamed.ServerSetupTask;

/**
 * Implements Runnable so startMIDlet can run the connection start-up in run() on its own thread
 * instead of the lifecycle caller's.
 */
public class HexinMidlet extends MIDlet implements Runnable
{
    // region Request/Response Constants - 请求/响应常量
    /**
     * 加密掩码
     */
    public static final int CRYPT_MASK = 0xF0000000;
    /**
     * 无加密
     */
    public static final int CRYPT_NONE = 0x00000000;
    /**
     * DES加密
     */
    public static final int CRYPT_DES = 0x10000000;
    /**
     * RSA加密
     */
    public static final int CRYPT_RSA = 0x20000000;
    /**
     * 数据取反
     */
    public static final int CRYPT_NOT = 0x30000000;
    /**
     * 数据异或加密
     */
    public static final int CRYPT_XOR = 0x40000000;

    /**
     * 请求类型掩码
     */
    public static final int REQUEST_MASK = 0x000F0000;
    /**
     * 获取初始化资源数据
     */
    public static final int REQUEST_INITDATA = 0x00000000;
    /**
     * 普通命令请求
     */
    public static final int REQUEST_COMMAND = 0x00010000;
    /**
     * 热键请求
     */
    public static final int REQUEST_HOTKEY = 0x00020000;
    /**
     * 按键下发请求
     */
    public static final int REQUEST_KEYDOWN = 0x00030000;
    /**
     * 控件请求
     */
    public static final int REQUEST_CTRL = 0x00040000;
    /**
     * 控件效果请求
     */
    public static final int REQUEST_CTRL_OK = 0x00050000;
    /**
     * 停止实时数据请求包
     */
    public static final int REQUEST_STOP_REALTIME = 0x00060000;
    /**
     * 登入请求
     */
    public static final int REQUEST_LOGIN = 0x00070000;
    /**
     * 更新资源请求
     */
    public static final int REQUEST_RES = 0x00080000;
    /**
     * 当前变量请求
     */
    public static final int REQUEST_SETVAR = 0x00090000;
    /**
     * 提交包的请求
     */
    public static final int REQUEST_SUBMIT = 0x000E0000;
    /**
     * 网络测速
     */
    public static final int REQUEST_SPEED = 0x000F0000;

    /**
     * 命令ID掩码
     */
    public static final int COMMAND_ID_MASK = 0x0000FFFF;
    /**
     * 实时命令请求
     */
    public static final int REQUEST_COMMAND_REALTIME = 0x08000000;
    /**
     * Ticker请求
     */
    public static final int REQUEST_TYPE_TICKER = 0x000C0000;
    /**
     * 发送定位包的请求
     */
    public static final int REQUEST_POSSPART = 0x000D0000;
    /**
     * 获取服务器上的客户端版本号
     */
    public static final int REQUEST_APPVER = 0x000B0000;

    /**
     * 显示类型掩码
     */
    public static final int DATA_SHOWTYPE_MASK = 0x08000000;
    /**
     * 显示为页面数据
     */
    public static final int DATA_SHOW_PAGE = 0x00000000;
    /**
     * 显示为对话框数据
     */
    public static final int DATA_SHOW_DLG = 0x08000000;
    /**
     * 是否实时数据
     */
    public static final int DATA_REALTIME_MASK = 0x00100000;
    /**
     * 实时数据
     */
    public static final int DATA_REALTIME_ADD = 0x00100000;

    /**
     * 数据类型
     */
    public static final int DATA_TYPE_MASK = 0x0000000F;
    /**
     * 如果是File,显示File封包获取的数据)
     */
    public static final int DATA_TYPE_FILE = 0x00000000;
    /**
     * 页面数据
     */
    public static final int DATA_TYPE_TEXT = 0x00000001;
    /**
     * 菜单数据
     */
    public static final int DATA_TYPE_MENU = 0x00000002;
    /**
     * 控件数据
     */
    public static final int DATA_TYPE_CTRL = 0x00000003;
    /**
     * 密钥数据
     */
    public static final int DATA_TYPE_DES = 0x00000004;
    /**
     * 配置信息
     */
    public static final int DATA_TYPE_CONFIG = 0x00000005;
    /**
     * 登入数据
     */
    public static final int DATA_TYPE_LOGIN = 0x00000006;
    /**
     * 更新资源数据
     */
    public static final int DATA_TYPE_RES = 0x00000007;
    /**
     * 更新数据的拓展类型的掩码
     */
    public static final int DATA_TYPE_EXT_MASK = 0x000000F0;
    /**
     * 获取客户端版本
     */
    public static final int DATA_TYPE_APPVER = 0x00000008;

    /**
     * 静态信息
     */
    public static final int TEXT_STATIC = 0x00000000;
    /**
     * 对话框
     */
    public static final int TEXT_DLG = 0x00000010;
    /**
     * 状态提示
     */
    public static final int TEXT_TIP = 0x00000020;
    /**
     * 短信
     */
    public static final int TEXT_SMS = 0x00000030;
    /**
     * HTTP模块的参数
     */
    public static final int TEXT_HTTP = 0x00000040;
    /**
     * 电话拨号
     */
    public static final int TEXT_TEL = 0x00000050;
    /**
     * 数据拓展类型数据掩码
     */
    public static final int TEXT_HAS_DATA_MASK = 0x00000F00;
    /**
     * 带上一页指针
     */
    public static final int TEXT_HAS_PREV_DATA = 0x00000100;
    /**
     * 带下一页指针
     */
    public static final int TEXT_HAS_LAST_DATA = 0x00000200;
    /**
     * 是否有上一页
     */
    public static final int TABLE_HAS_PREV_DATA = 0x00000010;
    /**
     * 是否有下一页
     */
    public static final int TABLE_HAS_LAST_DATA = 0x00000020;
    // endregion

    // region Page IDs - 页面ID
    /**
     * 主页面 ID
     */
    public static final int NODEID_MAIN = 0x0000;
    /**
     * 主页面 ID
     */
    public static int PGID_MAIN = NODEID_MAIN;
    /**
     * 一级界面 ID
     */
    public static final int PGID_STACK_FIRST = 0xFFFF;
    /**
     * 二级界面 ID
     */
    public static final int PGID_STACK_SECOND = 0xFFFE;
    /**
     * 登陆界面 ID
     */
    public static final int PGID_LOGIN = 0xFFF1;
    /**
     * 当前界面ID
     */
    public static final int PGID_CURPAGE = 0xFFF0;
    /**
     * 连接状态页面ID
     */
    public static final int PGID_CONNECT = 0xFFEF;
    /**
     * 全屏显示页面
     */
    public static final int PGID_FULLSCREEN = 0xFFEE;
    /**
     * 定义网络设置成功页面ID
     */
    public static final int PGID_NET_NET = 0xFFED;
    /**
     * 定义WAP设置成功页面ID
     */
    public static final int PGID_NET_WAP = 0xFFEC;
    /**
     * 定义代理设置WAP的帐号页面ID
     */
    public static final int PGID_NET_WAP_PROXY = 0xFFEB;
    /**
     * 设置还原 PageID
     */
    public static final int PGID_RESTORE = 0xFFEA;
    /**
     * 设置快捷键 PageID
     */
    public static final int PGID_SETKEY = 0xFFE9;
    /**
     * 网络设置 PageID
     */
    public static final int PGID_CONN = 0xFFE8;
    /**
     * Reserved page IDs keep counting down from the top of the 16-bit range; 0xFFE3 and 0xFFE4 are
     * assigned out of order, so check the whole list before adding a new one.
     */
    public static final int PGID_TECHCONFIG = 0xFFE7;
    public static final int PGID_CHOOSENET = 0xFFE6;
    public static final int PGID_REALTIEMSWITCH = 0xFFE5;
    public static final int PGID_SAVEACCOUNT = 0xFFE3;
    public static final int PGID_SAVECONFIG = 0xFFE4;
    public static final int PGID_CHOOSESERVER = 0xFFE2;
    public static final int PGID_EXIT = 0xFFE1;
    public static final int PGID_PRODUCT = 0xFFE0;
    public static final int PGID_UPDATE = 0xFFDF;
    public static final int PGID_HELP = 0xFFDE;
    public static final int PGID_ABOUT = 0xFFDD;

    /**
     * 请求 realtime 时候的 id
     */
    public static final int DATAID_REALTIME = -1;
    /**
     * 不是请求包时的id
     */
    public static final int DATAID_NOREQUEST = -2;
    /**
     * 下载的资源的 ID
     */
    public static final int DATAID_IMAGE = 0x7FFFFFFF;
    // endregion

    // region State Masks - 状态标志掩码
    /**
     * OK
     */
    public static final int STATE_OK = 0x00000000;
    /**
     * 用户合法性掩码
     */
    public static final int STATE_USER_MASK = 0x00000001;
    /**
     * 用户不合法
     */
    public static final int STATE_USER_INVALID = 0x00000000;
    /**
     * 用户合法
     */
    public static final int STATE_USER_VALID = 0x00000001;

    /**
     * 服务器是否繁忙掩码
     */
    public static final int STATE_SERVER_MASK = 0x00000002;
    /**
     * 服务器正常
     */
    public static final int STATE_SERVER_OK = 0x00000000;
    /**
     * 服务器繁忙
     */
    public static final int STATE_SERVER_BUSY = 0x00000002;

    /**
     * 是否写INI文件掩码
     */
    public static final int STATE_INI_MASK = 0x00000004;
    /**
     * 临时
     */
    public static final int STATE_INI_TEMP = 0x00000000;
    /**
     * 写INI文件
     */
    public static final int STATE_INI_WRITE = 0x00000004;

    /**
     * 是否删除口令掩码
     */
    public static final int STATE_PASS_MASK = 0x00000008;
    /**
     * 设置口令
     */
    public static final int STATE_PASS_SET = 0x00000000;
    /**
     * 删除口令
     */
    public static final int STATE_PASS_DEL = 0x00000008;

    /**
     * 是否切换WAP网关掩码
     */
    public static final int STATE_IAP_MASK = 0x00000010;
    /**
     * 直接连接网关
     */
    public static final int STATE_IAP_DEFALT = 0x00000000;
    /**
     * 切换WAP网关
     */
    public static final int STATE_IAP_WAP = 0x00000010;

    /**
     * 自选股信息更新掩码
     */
    public static final int STATE_INFO_MASK = 0x00000020;
    /**
     * 自选股不更新
     */
    public static final int STATE_INFO_KEEP = 0x00000000;
    /**
     * 自选股更新
     */
    public static final int STATE_INFO_UPDATE = 0x00000020;

    /**
     * 重登陆掩码
     */
    public static final int STATE_RELPASS_MASK = 0x00000040;
    // endregion

    /**
     * 客户端存放最大字符串个数(应答包接收)
     */
    public static final int TEXT_COUNT = 1000;

    /**
     * Side output of ReadText: holds the title of the last record read, while the method itself
     * returns the body.
     */
    public static String m_strTitle;
    /**
     * Two-byte value taken from each login response and echoed by WriteRandomData in the check
     * fields of DES and RSA requests.
     */
    public int m_nRandom = 0;
    /**
     * True while the last handled response was in dialog show mode; OnReceive backs up the
     * underlying page only on the transition into dialog mode, so a run of dialog packets does not
     * overwrite that backup.
     */
    public boolean m_bDlgPage = false;

    /**
     * Goes through the static instance, so it yields null until the constructor has run and initUI
     * has created the canvas.
     */
    public static PageCanvas GetUI() {
        return instance.ui;
    }

    /**
     * Created by initUI; methods such as Login, TimeOut and OnReceive use it directly, so they
     * rely on initUI having run first.
     */
    private PageCanvas ui;
    /**
     * 启动画面
     */
    public SplashScreen m_pSplash;
    /**
     * Fetched once in the constructor and used by initUI and the TIMER_INIT branch; getDisplay
     * keeps a separate lazily filled copy.
     */
    private Display display;
    /**
     * MIDlet 实例
     */
    private static HexinMidlet instance;
    public static final String Notice = "";
    public static final String NoticeWap = "此次连接您必须使用CMWAP方式拨号";
    /**
     * Raised when a login reply leaves a passport stored and cleared by showPageOrReconnect when
     * it drops the session; ticker requests wait for it.
     */
    public static boolean isLogIn = false;
    public static ServerSetupTask choiceServer;
    /**
     * Flipped to true by the first packet OnReceive accepts and back to false on automatic
     * reconnect.
     */
    private boolean connected = false;
    /**
     * 网络连接管理器
     */
    public static ConnectionManager netManager;
    /**
     * Cleared in startApp when the microedition.pim.version system property is absent.
     */
    public static boolean isSupportPim = true;

    /**
     * Publishes the instance before any lifecycle callback, so static helpers such as GetMidlet,
     * GetUI and SetTimer can reach it; the canvas itself is left for initUI.
     */
    public HexinMidlet()
    {
        ui = null;
        netManager = new ConnectionManager(this);
        // Must be set before timers fire, since runTimer calls back through GetMidlet().
        instance = this;
        display = Display.getDisplay(this);
    }

    /**
     * 提供一个静态方法,使得其它类可以获得HexinMidlet的主实例
     *
     * @return HexinMidlet 实例
     */
    public static HexinMidlet GetMidlet() {
        return instance;
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Joins the three version parts with dots, e.g. major 2, minor 5, release 1 gives "2.5.1";
     * getInitInfo sends it as AppletVersion.
     */
    public String GetAppVer() {
        return new StringBuffer().append(AppConfig.versionMajor).append(".")
                .append(AppConfig.versionMinor).append(".").append(AppConfig.versionRelease)
                .toString();
    }

    public void CheckDlgStack() {
    }

    /**
     * Does nothing when one or no page is stacked, so row 0 survives; otherwise the top row simply
     * falls out of the live range.
     */
    public void RemoveTopStack() {
        if (m_sStackIndex > 1) {
            m_sStackIndex--;
        }
    }

    // region connection - 连接相关
    /**
     * 应用是否已暂停
     */
    private boolean paused = false;
    /**
     * 资源加载完成标志位
     */
    private volatile boolean resourceLoaded = false;
    /**
     * Display 实例缓存
     */
    private Display cachedDisplay = null;
    /**
     * 输入框实例
     */
    private InputBox inputBox = null;
    /**
     * 主界面是否已显示,防止 startHexinApp() 重复执行
     */
    private boolean hexinAppStarted = false;
    /**
     * 记录应用暂停前的显示对象
     */
    private Displayable pausedDisplayable = null;
    /**
     * 栈类型序列,负责各个界面跳转的顺序和ID
     */
    public int[][] m_aysStack = (new int[16][5]);
    /**
     * Count of live rows in m_aysStack, where each row is {page ID, previous page ID, selection,
     * canvas status, last response flag}. Rows at or past this count may still hold old data and
     * old map entries, which Push overwrites in place.
     */
    public short m_sStackIndex = 0;
    /**
     * 栈中页面对象的Map实例
     */
    private Hashtable stackMap = new Hashtable();
    /**
     * Id of the last packet that got past the grail/landmine shortcut in OnReceive; it is stored
     * before the id is validated, so it can be a stale or push id.
     */
    private int lastPackageID = 0;
    /**
     * Request counter value captured by the TIMER_REALTIME branch right after it asks the canvas
     * to refresh the current page.
     */
    private int realTimePackageID = 0;
    /**
     * 请求包序号
     */
    public int m_nId = 0;
    /**
     * 请求类型及加密标志
     */
    private int requestFlags;
    /**
     * 页面id
     */
    private char pageIdKey = 0;
    /**
     * 请求包的命令中的id
     */
    private char requestId = 0;
    /**
     * 保存从服务器传回来的通行证
     */
    public byte[] m_szPassport = null;
    /**
     * Sent as the name= line of a freshly built login packet when non-empty; the password line is
     * added only when a name is present.
     */
    public String m_strUserName = null;
    public String m_strUserPass = null;
    public String m_strImei = null;
    private boolean unusedFlag = false;
    /**
     * 正在生成登录包,此时请求不加密
     */
    private boolean loginInProgress = false;
    /**
     * 标识符,判断登录请求包是否已发送
     */
    public boolean isSendLoginPacket = false;
    /**
     * Record table of the current page, reused by file-type responses and reset before parsing
     * unless the response is a realtime addition to the same page.
     */
    public RecordTable m_pFile = null;
    // 校验参数是否有权限
    public static boolean reqNoPermission = false;
    // 是否接收示例数据
    public static boolean receiveExemplarData = false;
    // 需要发示例数据的页面PageId
    public static char reqPageID = 0;
    /**
     * Integer parsed from the cmd= line of a refusal reply in handlePermissionRequest.
     */
    public static int permissinPageType = 0;
    // 区分解盘与地雷界面
    public boolean isShowGral = false;
    /**
     * Set by processLandMineInfo when a reply for the matching page arrives; while the grail box
     * is shown the TIMER_GRAIL blink is suppressed.
     */
    public boolean isShowLandmine = false;
    /**
     * True from the moment a sample request is sent until the next packet that reaches the
     * permission check in OnReceive.
     */
    public static boolean sendSampleData = false;

    /**
     * Set by processRealTitle from the fourth title line; OnReceive clears it together with
     * hasGrailInfo for ordinary pages.
     */
    public static boolean hasNewGrailInfo = false;
    public static int newGrailInfoTage = -1;
    /**
     * True when the count line of the last grail title gave a positive number.
     */
    public static boolean hasGrailInfo = false;
    public static String lastGrailInfoTime = "";
    public static String newGrailInfoTime = "";

    /**
     * The value -1 means no item chosen yet: processRealTitle then sets it to the item count, so
     * an unsolicited grail packet shows the newest item, e.g. 7 items gives (7/7).
     */
    public static int currentGralItem = -1;
    public static int itemCount = -1;
    public static int currentLandmineItem = -1;
    public static int landmineItemCount = -1;
    /**
     * Created on the first grail or landmine packet and reused afterwards; later packets change
     * only its title, message and buttons.
     */
    public MessageDialog grailInfoBox;

    /**
     * Timer lengths below are milliseconds and are passed as delays to SetTimer.
     */
    public static final int SESSION_SHORTTIME = 30000;
    public static final int BUTTON_TIME = 3000;
    // 发送控件包等待时间
    public static final int CTRL_TIME = 1000;
    // 编辑等待时间
    public static final int EDIT_TIME = 1000;
    // Realtime 数据申请 等待时间
    public static final int REALTIME_TIME = 15000;
    // Init 等待时间
    public static final int APPINIT_TIME = 500;
    public static final int POINTER_TIME = 1000;
    public static final int TICKER_REQUESTTIME = 60000;
    // TIP_PAINT刷新频率
    public static final int TIP_PAINT = 200;
    // ticker刷新频率
    public static final int TICKER_PAINT = 500;
    // 同步定时器的时间长度
    public static final int FILEUPDATE_TIME = 59000;
    // 会话Session超时
    public static final int TIMER_SESSION = 1;
    // 按钮计时器超时
    public static final int TIMER_BUTTON = 2;
    // 控件计时器超时
    public static final int TIMER_CTRLSEND = 3;
    // 窗口实时数据刷新
    public static final int TIMER_REALTIME = 4;
    // 编辑锁定计时器
    public static final int TIMER_EDIT = 5;
    /**
     * TIMER_* values are the ids stored in the timer queue, where a zero id marks an empty slot,
     * so every id must be non-zero and distinct.
     */
    public static final int TIMER_INIT = 6;
    public static final int TIMER_POINTER = 7;
    // 提示滚动
    public static final int TIMER_TIP = 8;
    // Ticker 刷新
    public static final int TIMER_TICKER = 9;
    // Ticker 申请
    public static final int TIMER_TICKER_REQUEST = 10;
    // 固定文件同步
    public static final int TIMER_FILEUPDATE = 11;
    // 编辑请求
    public static final int TIMER_EDIT_REQ = 12;
    public static final int TIMER_FEED_BACK = 13;
    // 地雷刷新
    public static final int TIMER_GRAIL = 14;

    /**
     * Control waiting for the debounce timer: SetCtrlTimer stores it and TIMER_CTRLSEND sends it
     * once and resets it to -1.
     */
    public static int m_nCtrlID = -1;

    // region Timer相关: 按到期时间从早到晚排序的定时器队列
    private static final int[] timerIds = new int[20];
    /**
     * Three parallel arrays form one queue: slot i holds a timer id, its absolute due time in ms
     * and its repeat interval, which is not positive for a one-shot. Live entries are packed from
     * slot 0 and sorted by due time, and the first zero id ends the queue.
     */
    private static final long[] timerDueTimes = new long[20];
    private static final long[] timerIntervals = new long[20];

    /**
     * 主定时器
     */
    private Timer timer;
    /**
     * Fallback key installed by OnReceive when a DES reply arrives while no key is loaded;
     * SetDefDesKey rebuilds it by folding other bytes into its 16 slots.
     */
    private byte[] defaultDesKey = new byte[16];
    /**
     * Record-store name under which SerialDesKey saves and loads the session key and ClearDesKey
     * deletes it.
     */
    public static final String m_strDesFileName = "DesKey";
    /**
     * A null cipher or one whose key is null both count as no key; HasDes checks both.
     */
    public DesCipher m_pDes;
    public RsaCipher m_pRsa;

    /**
     * Builds the device description for a freshly built login packet as key=value pairs separated
     * by ||, e.g. AppletVersion=2.5.1||ResourceVersion=...; the canvas footer text and the device
     * info are appended as they are at the end.
     */
    public String getInitInfo() {
        StringBuffer buffer = new StringBuffer();
        //客户端版本号
        buffer.append("AppletVersion=").append(GetAppVer());
        //资源文件版本号
        buffer.append("||ResourceVersion=").append(AppConfig.resourceVersion);

        buffer.append("||ScreenWidth=").append(AppConfig.screenWidth);
        // The height reported is the content height derived from the full screen height, not the
        // raw screen height.
        buffer.append("||ScreenHeight=")
                .append(AppConfig.getContentHeight(AppConfig.screenHeight));

        // CurveWidth leaves out the curve margin plus 4 pixels, e.g. width 240 with margin 20
        // gives 216.
        buffer.append("||CurveWidth=").append(
                (AppConfig.screenWidth - AppConfig.curveMargin - 4));

        // Font height is at least one pixel above the configured height: configured 12 with an
        // actual font of 14 gives 14, configured 14 with an actual font of 12 gives 15. Small and
        // common fonts are reported with the same values.
        buffer.append("||SmallFontHeight=")
                .append(Math.max(AppConfig.fontHeight + 1,
                        AppConfig.font.getHeight()));
        buffer.append("||SmallFontWidth=")
                .append(AppConfig.fontWidth);
        buffer.append("||CommonFontHeight=")
                .append(Math.max(AppConfig.fontHeight + 1,
                        AppConfig.font.getHeight()));
        buffer.append("||CommonFontWidth=")
                .append(AppConfig.fontWidth);

        // Touch support is reported as false whatever the device offers.
        buffer.append("||TOUCHSCREEN=").append(false);
        buffer.append("||RealData=").append((AppConfig.realtimeEnabled ?
                "true" : "false"));

        buffer.append(GetUI().getFooterText());
        buffer.append("||");
        buffer.append(AppConfig.getDeviceInfo());
        return buffer.toString();
    }

    /**
     * 获取登录请求包数据
     *
     * @param forceNew 强制生成新的登录数据
     * @return 登录请求包，失败返回null
     */
    public DataPacket getLoginPacket(boolean forceNew) {
        DataPacket request = null;
        StringBuffer strBuffer = null;
        byte[] szPass = null;

        try {
            // 已保存的通行证
            szPass = AppConfig.getPassport();

            // The text block is built only when a new login is forced or no passport is stored;
            // otherwise the packet carries an empty string followed by the saved passport.
            if (forceNew || szPass == null) {
                strBuffer = new StringBuffer(512);

                // 用户名和密码
                if (m_strUserName != null && m_strUserName.length() > 0) {
                    // Lines are key=value ended by CRLF; the password is added only alongside a
                    // non-empty user name.
                    strBuffer.append("name=").append(m_strUserName).append("\r\n");
                    if (m_strUserPass != null && m_strUserPass.length() > 0) {
                        strBuffer.append("pwd=").append(m_strUserPass).append("\r\n");
                    }
                }

                // IMEI
                final String szIMEI = AppConfig.getImei();
                if (szIMEI != null && szIMEI.length() > 0) {
                    strBuffer.append("imei=").append(szIMEI).append("\r\n");
                }

                // Hexin ID
                final String szHexinID = GetHexinID();
                if (szHexinID != null && szHexinID.length() > 0) {
                    strBuffer.append("hexin_id=").append(szHexinID).append("\r\n");
                }

                // The ||-separated device info follows the CRLF lines directly, with no separator
                // in between.
                strBuffer.append(getInitInfo());

                // Hexin info
                final String szHexinInfo = GetHexinInfo();
                if (szHexinInfo != null) {
                    strBuffer.append(szHexinInfo).append("||");
                }
            }

            // Raised before GetRequestStream so GetCryptType returns CRYPT_NONE and the login
            // request goes out unencrypted; it is lowered again on both the normal and the
            // exception exit.
            loginInProgress = true;

            request = GetRequestStream(REQUEST_LOGIN);

            if (strBuffer != null) {
                DataPacket.writeString(request, strBuffer.toString());
            } else {
                DataPacket.writeString(request, "");
            }

            // The saved passport is written even when forceNew rebuilt the text block.
            DataPacket.writeBytes(request, szPass);

            loginInProgress = false;

        } catch (Exception e) {
            loginInProgress = false;
            // Any failure, including one inside GetRequestStream, yields null, which Login reports
            // to the user.
            return null;
        }

        // 返回登录请求
        return request;
    }

    /**
     * 发送登录请求包（使用默认参数）
     *
     * @return 是否成功发送登录请求
     */
    public boolean Login() {
        return Login(false);
    }

    /**
     * 发送登录请求包
     *
     * @param isPassExpired 是否强制重新生成登录数据
     * @return 是否成功发送登录请求
     */
    public boolean Login(boolean isPassExpired) {
        Logger.log("Login", "-----");

        // 首次登录时显示等待提示
        if (!isSendLoginPacket) {
            // The waiting status is shown only while no failed attempt is marked; OnReceive clears
            // the mark whenever a packet of at least 16 bytes arrives.
            ui.showStatus("登录请求中....");
        }

        // 获取登录请求包
        DataPacket request = getLoginPacket(isPassExpired);
        if (request == null) {
            GetUI().showConfirm("系统信息", "登录出现异常");
            loginInProgress = false;
            // Marking the attempt keeps a repeated try from showing the waiting status again.
            isSendLoginPacket = true;
            return false;
        }

        // 发送登录请求
        request.send(netManager.getCurrentConnection());

        // True means the packet was handed to the current connection; the reply is handled later
        // in OnReceive under DATA_TYPE_LOGIN.
        loginInProgress = false;
        return true;
    }

    /**
     * 连接线程主体
     */
    public void run()
    {
        // 检查资源文件是否存在
        if (DataPacket.recordExists("resource")) {
            // With resources saved by an earlier session, the main screen is shown before network
            // setup starts.
            startHexinApp();
        }

        connectServer();
    }

    /**
     * 按网络设置方式启动连接流程
     */
    public void connectServer() {
        // Each networkStyle value either decides networkReady here (1, 3, 4), goes straight to
        // runNetworkStage with the flag as it stands (2 and unknown values), or, for 7, picks a
        // server index and skips the network stage. For example, style 3 with a stored passport
        // sets networkReady true, so runNetworkStage moves on to the server stage without showing
        // setup.
        switch (AppConfig.networkStyle) {
            case 1:
                AppConfig.networkReady = false;
                break;
            case 2:
                runNetworkStage();
                return;
            case 3:
                AppConfig.networkReady = AppConfig.hasPassport();
                break;
            case 4:
                // Style 4 falls back to the default server when none has been chosen (-1).
                if (AppConfig.getServerIndex() == -1) {
                    AppConfig.setServerIndex(AppConfig.defaultServerIndex);
                }
                AppConfig.networkReady = true;
                break;
            case 7:
                // Style 7 uses server 0 when a passport is stored and the default server
                // otherwise.
                if (AppConfig.hasPassport()) {
                    AppConfig.setServerIndex(0);
                } else {
                    AppConfig.setServerIndex(AppConfig.defaultServerIndex);
                }
                AppConfig.networkReady = true;
                runServerStage();
                return;
            default:
                runNetworkStage();
                return;
        }
        runNetworkStage();
    }

    /**
     * 网络设置阶段：若未完成则显示网络设置界面，否则进入服务器设置阶段
     */
    private void runNetworkStage() {
        // Showing the page ends this call chain; resumeServerStage at the end of the class lets
        // package code re-enter the next stage.
        if (!AppConfig.networkReady) {
            NetworkSetupTask task = new NetworkSetupPage(this, getDisplay(), ui);
            task.show();
        } else {
            runServerStage();
        }
    }

    /**
     * 服务器设置阶段
     */
    private void runServerStage() {
        // serverStyle follows the same pattern: 1, 3 and 4 decide serverReady, 2 and unknown
        // values use the flag as it stands, 6 skips the chooser and connects, and 5 stops the
        // chain without connecting.
        switch (AppConfig.serverStyle) {
            case 1:
                AppConfig.serverReady = false;
                break;
            case 2:
                runChooserStage();
                return;
            case 3:
                AppConfig.serverReady = AppConfig.hasPassport();
                break;
            case 4:
                AppConfig.serverReady = true;
                break;
            case 6:
                runFinalStage();
                return;
            case 5:
                return;
            default:
                runChooserStage();
                return;
        }
        runChooserStage();
    }

    /**
     * 选择服务器阶段：若未完成则显示服务器选择界面，否则进入最终阶段
     */
    private void runChooserStage() {
        // As with the network stage, showing the chooser ends this call; resumeFinalStage lets
        // package code continue.
        if (!AppConfig.serverReady) {
            ServerSetupTask task = new ServerSetupPage(this, getDisplay(), ui);
            task.show();
        } else {
            runFinalStage();
        }
    }

    /**
     * 最终阶段：切换到主界面并开始连接
     */
    private void runFinalStage() {
        Displayable currentDisplay = getDisplay().getCurrent();
        // Brings the main canvas forward if a setup page or splash is still current, then hands
        // control to the connection manager.
        if (ui != null && currentDisplay != ui) {
            showDisplayable(null, ui);
        }
        netManager.dispatch();
    }

    /**
     * 资源是否已加载
     */
    public boolean isLoadResource() {
        return resourceLoaded;
    }

    /**
     * Creates the canvas on first use only, then reloads resources and shows the main page each
     * time; resourceLoaded is raised last, so splashTimeOut starts the connection thread only
     * after the main page exists.
     */
    public void initUI() {
        if (ui == null) {
            ui = CreateUI(display);
            ui.reloadViews();
        }
        AppConfig.reloadResource();
        ui.showPage((char) PGID_MAIN, false);
        resourceLoaded = true;
    }

    public void startMIDlet() {
        // run() executes on this new thread, keeping the setup chain off the caller's thread.
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * 取消定时器
     */
    public static void Cancel(int nIndex) {
        // A negative delay makes SetTimer remove the entry; cancelling an id that is not queued
        // changes nothing.
        scheduleTimerOnce(nIndex, -1L);
    }

    /**
     * 查找定时器在队列中的位置
     */
    private static int findTimer(int nIndex) {
        // The scan stops at the first empty slot because live entries are packed from slot 0.
        for (int i = 0; i < 20 && timerIds[i] != 0; i++) {
            if (timerIds[i] == nIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 从队列中移除指定位置的定时器
     */
    private static void removeTimerAt(int index) {
        // Shifts later entries one slot left to keep the queue packed and sorted, then clears the
        // slot where the shift stopped. Example: ids [4,2,9,0] with index 1 become [4,9,0,0].
        synchronized (timerIds) {
            for (; index < 19 && timerIds[index] != 0; index++) {
                timerIds[index] = timerIds[index + 1];
                timerDueTimes[index] = timerDueTimes[index + 1];
                timerIntervals[index] = timerIntervals[index + 1];
            }
            // When the queue is full the loop stops at 19, so the last slot is the one cleared
            // here.
            timerIds[index] = 0;
            timerDueTimes[index] = 0L;
            timerIntervals[index] = 0L;
        }
    }

    /**
     * Fires every entry due at one clock reading, earliest first. The head is read and rescheduled
     * or removed under the class lock, then TimeOut runs outside it, so handlers may call SetTimer
     * themselves.
     */
    public static void runTimer() {
        // Reading the time once means a repeating timer put back with a positive interval is due
        // later than curTime and cannot fire twice in one pass.
        long curTime = System.currentTimeMillis();
        while (timerIds[0] != 0) {
            int nIndex;
            // 取队首与重排在 SetTimer 的锁内完成, 其他线程此时不能改动队列
            synchronized (HexinMidlet.class) {
                nIndex = timerIds[0];
                // 队列按时间从早到晚排序,第一个未到期则其余也未到期
                if (nIndex == 0 || curTime < timerDueTimes[0]) {
                    // Sorted order means a head that is not yet due leaves nothing else to fire.
                    return;
                }
                if (timerIntervals[0] > 0L) {
                    // Repeating timers are re-queued relative to now, not to their old due time,
                    // so late polling shifts later firings: a 15000 ms timer handled 150 ms late
                    // next fires 15150 ms after its original due time.
                    SetTimer(nIndex, timerIntervals[0], timerIntervals[0]);
                } else {
                    // One-shot timers leave the queue before their handler runs, so the handler
                    // can re-arm the same id.
                    scheduleTimerOnce(nIndex, -1L);
                }
            }
            GetMidlet().TimeOut(nIndex);
        }
    }

    /**
     * 设置定时器,nDelay 为延时(小于0表示取消),nInterval 为重复间隔
     */
    protected static synchronized void SetTimer(int nIndex, long nDelay, long nInterval) {
        // Starts the periodic java.util.Timer on first use, so scheduling works even before
        // startApp has called startTimers.
        if (instance.timer == null) {
            instance.startTimers();
        }
        // A negative delay means cancel: the entry is removed and nothing is queued.
        if (nDelay < 0L) {
            int i = findTimer(nIndex);
            if (i >= 0) {
                removeTimerAt(i);
            }
            return;
        }
        // 取消指定定时器
        int i = findTimer(nIndex);
        // Removing first keeps at most one entry per id, so calling again with a new delay
        // replaces the old schedule.
        if (i >= 0) {
            removeTimerAt(i);
        }

        // 按到期时间插入指定定时器
        synchronized (timerIds) {
            // Insertion goes after entries with an equal or earlier due time, so timers due at the
            // same moment fire in the order they were set. Example: due times [100,300] and a new
            // 300 give [100,300,new].
            long dueTime = System.currentTimeMillis() + nDelay;
            int pos = 0;
            while (pos < 19) {
                if (timerIds[pos] != 0 && timerDueTimes[pos] <= dueTime) {
                    pos++;
                    continue;
                }
                // Later entries move one slot right; on a full queue the entry in slot 19 is
                // overwritten.
                for (int j = 19; j > pos; j--) {
                    timerIds[j] = timerIds[j - 1];
                    timerDueTimes[j] = timerDueTimes[j - 1];
                    timerIntervals[j] = timerIntervals[j - 1];
                }
                timerIds[pos] = nIndex;
                timerDueTimes[pos] = dueTime;
                timerIntervals[pos] = nInterval;
                break;
            }
        }
    }

    /**
     * Queues a one-shot timer: the -1 interval tells runTimer to drop the entry when it fires.
     */
    private static synchronized void scheduleTimerOnce(int nIndex, long nDelay) {
        SetTimer(nIndex, nDelay, -1L);
    }

    /**
     * Timer Time out Processing
     *
     * @param nIndex nIndex
     */
    public void TimeOut(int nIndex) {
        // Handles one fired timer id; a return means the work was done, a break means the timer
        // found nothing to do. Ids queued with a repeat interval (realtime and ticker requests)
        // come back on their own, while of the one-shot ids only the file-update and feedback
        // branches re-arm themselves here.
        switch (nIndex) {
            case TIMER_BUTTON:
                // Three seconds after SetButtonTimer, clears the status value 4 and sets the value
                // 1 on the canvas, then repaints.
                ui.status &= ~4;
                ui.status |= 1;
                ui.repaint();
                return;

            case TIMER_CTRLSEND:
                if (m_nCtrlID >= 0) {
                    // Sends the control saved by SetCtrlTimer for the current page and forgets it;
                    // -1 means nothing is pending.
                    ui.sendCtrlRequest(REQUEST_CTRL | ui.getPageIndex(), m_nCtrlID);
                    m_nCtrlID = -1;
                    return;
                }
                break;

            case TIMER_REALTIME:
                Logger.log("RealTime Request", "");
                // 未登录之前或者正在等待示例数据时不要发送请求
                if (AppConfig.realtimeEnabled && PageCanvas.isOnline()
                    && ui != null && ui.isReady()) {
                    // Requests go out only while the current connection reports state 3 and no
                    // sample data is awaited.
                    if (netManager.getCurrentConnection().getState() == 3
                        && !receiveExemplarData) {
                        Record node = ui.getCurrentNode();
                        // A page whose record has attribute bit 2097152 set gets a realtime
                        // command request addressed to prevPageId with the canvas request
                        // parameters; other pages are refreshed through the canvas.
                        if (node != null && (node.attributes & 2097152) == 2097152) {
                            String params = GetUI().getRequestParams();
                            ui.sendTimerRequest((REQUEST_COMMAND_REALTIME | REQUEST_COMMAND)
                                    | ui.prevPageId, params);
                            break;
                        }

                        ui.refreshCurrent();
                        realTimePackageID = m_nId;
                        return;
                    }
                }
                break;

            case TIMER_EDIT:
                ui.editTimeout = true;
                ui.repaint();
                return;

            case TIMER_INIT:
                if (ui != null) {
                    // Puts the canvas on screen once it exists; if it does not, the timer lapses
                    // without retrying.
                    display.setCurrent(ui);
                    ui.repaint();
                    return;
                }
                break;

            case TIMER_POINTER:
                return;

            case TIMER_TIP:
                if (!ui.isTipFinished()) {
                    // Scrolls the tip text 5 pixels per firing and repaints just the tip
                    // rectangle; OnReceive resets tipOffset to 0 for each packet that passes its
                    // id checks.
                    PageCanvas.tipOffset += 5;
                    ui.repaint(ui.tipRect[0],
                            ui.tipRect[1], ui.tipRect[2], ui.tipRect[3]);
                    return;
                }
                break;

            case TIMER_TICKER_REQUEST:
                Logger.log("Ticker Request", "");
                // 未登录之前或者正在等待示例数据时不要发送请求
                if (PageCanvas.isOnline() && isLogIn && !receiveExemplarData) {
                    if (netManager.getCurrentConnection().getState() == 3) {
                        // The last known ticker data id is sent back in the parameters, e.g.
                        // tickerdataid=42.
                        String strParams = "tickerdataid=" + AppState.tickerDataId;
                        ui.sendTimerRequest(REQUEST_TYPE_TICKER | ui.getPageIndex(), strParams);
                        return;
                    }
                }
                break;

            case TIMER_FILEUPDATE:
                // 判断是否处于连接状态(非等待状态)
                if (PageCanvas.isOnline() && !UpdateFileManager.getInstance().isBusy()) {
                    String szPath = UpdateFileManager.getInstance().nextRequest();
                    if (szPath != null) {
                        ui.sendTimerRequest(REQUEST_RES, szPath);
                    }
                    startFileUpdateTimer();
                    return;
                }
                break;
            case TIMER_EDIT_REQ:
                // Commits pending input one EDIT_TIME after SetEditRequestTimer; a newer call to
                // it pushes this back.
                ui.commitInput();
                return;
            case TIMER_FEED_BACK:
                TrafficMonitor pMonitor = AppConfig.getTrafficMonitor();
                // Marks a traffic feedback as due and re-arms using the monitor's current
                // interval.
                pMonitor.feedbackPending = true;
                startFeedBackTimer();
                return;

            case TIMER_GRAIL:
                // Toggles the blink state and repaints only the title strip, except in list mode
                // or while the grail box is shown; the timer is not re-armed here.
                if (!ui.listMode && !isShowGral) {
                    ui.repaint(0, 0, AppConfig.screenWidth, AppConfig.getTitleHeight());
                    AppConfig.blinkState = (!AppConfig.blinkState);
                }
                break;
            default:
                break;
        }
    }

    public static void startFeedBackTimer() {
        TrafficMonitor pMonitor = AppConfig.getTrafficMonitor();
        // The monitor's interval is narrowed to int before it becomes the delay.
        scheduleTimerOnce(TIMER_FEED_BACK, (int) pMonitor.feedbackInterval);
    }

    public static void startFileUpdateTimer() {
        scheduleTimerOnce(TIMER_FILEUPDATE, FILEUPDATE_TIME);
    }

    public static void SetSessionTimer(int nTime) {
        scheduleTimerOnce(TIMER_SESSION, nTime);
    }

    public static void SetButtonTimer() {
        scheduleTimerOnce(TIMER_BUTTON, BUTTON_TIME);
    }

    /**
     * Re-arming replaces the pending entry, so repeated calls within CTRL_TIME send only the last
     * control, one second after the last call.
     */
    public static void SetCtrlTimer(int nID) {
        m_nCtrlID = nID;
        scheduleTimerOnce(TIMER_CTRLSEND, CTRL_TIME);
    }

    /**
     * Repeats every REALTIME_TIME ms, first firing one interval after the call.
     */
    public static void SetRealtimeTimer() {
        SetTimer(TIMER_REALTIME, REALTIME_TIME, REALTIME_TIME);
    }

    public static void SetTickerTimer() {
        SetTimer(TIMER_TICKER_REQUEST, TICKER_REQUESTTIME, TICKER_REQUESTTIME);
    }

    public static void SetEditTimer() {
        scheduleTimerOnce(TIMER_EDIT, EDIT_TIME);
    }

    public static void SetEditRequestTimer() {
        scheduleTimerOnce(TIMER_EDIT_REQ, EDIT_TIME);
    }

    /**
     * Reuses EDIT_TIME as its one-second delay.
     */
    public static void SetGrailTimer() {
        scheduleTimerOnce(TIMER_GRAIL, EDIT_TIME);
    }

    private void showDisplayable(Alert alert, Displayable pDisplayable)
    {
        getDisplay().setCurrent(pDisplayable);
    }

    /**
     * cachedDisplay 为 MIDlet 的 Display 实例
     *
     * @return cachedDisplay
     */
    public Display getDisplay() {
        if (cachedDisplay == null) {
            cachedDisplay = Display.getDisplay(this);
        }
        return cachedDisplay;
    }

    /**
     * 返回一个单一的输入框
     *
     * @return InputBox Instance
     */
    public InputBox getInputBox() {
        // One input box is shared; it is created on first request and bound to the canvas as it is
        // at that moment.
        if (inputBox == null) {
            inputBox = new InputBox(cachedDisplay, ui,
                    "", "", 20,
                    0);
        }
        return inputBox;
    }

    /**
     * 启动应用程序的方法。
     */
    public void startApp() {
        // A resume after pauseApp only restores the screen saved there; the first start loads
        // settings and properties, shows the disclaimer when enabled and pending or the splash
        // otherwise, initialises the server store and reads the saved DES key.
        if (paused) {
            showDisplayable(null, pausedDisplayable);
        } else {
            // A missing PIM version property means the PIM API is absent.
            String pimVer = System.getProperty("microedition.pim.version");
            if (pimVer == null) {
                isSupportPim = false;
            }
            // The splash is created before settings load, and the disclaimer page is built on top
            // of it.
            showSplash(1);

            AppConfig.loadSettings();
            AppConfig.loadProperties();

            if (AppConfig.disclaimerEnabled
                    && AppConfig.disclaimerPending) {
                DisclaimerTask task = new DisclaimerPage(this, getDisplay(), m_pSplash, "免责条款",
                        AppConfig.disclaimerText);
                task.show(null, task.getForm());
            } else {
                showDisplayable(null, m_pSplash);
            }

            ServerStore.getInstance().init();

            // Loads a key saved in an earlier session so encrypted requests can use DES at once.
            SerialDesKey(true);
        }
        // Runs on every start and resume; the timer is created only once, but the feedback timer
        // is re-armed each time.
        startTimers();
        paused = false;
    }

    /**
     * Splash Timer event process
     */
    public void splashTimeOut() {
        // Action 1 starts the connection thread once initUI has finished and otherwise returns
        // without retrying here. Action 2 shuts down: it stops the timer thread, releases shared
        // state, closes the connection and tells the platform the MIDlet is finished.
        if (m_pSplash != null) {
            switch (m_pSplash.getAction()) {
                case 1:
                    if (resourceLoaded && ui != null) {
                        startMIDlet();
                        return;
                    }
                    break;
                case 2:
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    AppState.release();
                    // 关闭网络连接
                    if (netManager.getCurrentConnection() != null) {
                        netManager.getCurrentConnection().close();
                    }
                    notifyDestroyed();
                    break;
                default:
                    break;
            }
        }
    }

    private void showSplash(int type) {
        // Closes any previous splash first so only one is active.
        if (m_pSplash != null) {
            m_pSplash.close();
        }
        m_pSplash = new SplashScreen(this);
        m_pSplash.start(type);
    }

    /**
     * 显示主界面
     */
    public void startHexinApp() {
        // Guarded so the canvas is brought up once; later calls from OnReceive and
        // showPageOrReconnect return here.
        if (hexinAppStarted) {
            return;
        }
        hexinAppStarted = true;
        getDisplay().setCurrent(ui);
        // Dropping the splash reference leaves splashTimeOut with nothing to act on afterwards.
        m_pSplash = null;
        ui.loading = false;
        paused = false;
        ui.repaint();
        ui.serviceRepaints();
    }

    public void pauseApp() {
        paused = true;
        // Saves the current screen so startApp can put it back on resume.
        pausedDisplayable = getDisplay().getCurrent();
        ui.active = false;
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * 启动所有需要的计时器
     */
    private void startTimers() {
        // A single java.util.Timer runs TickTask every 200 ms, first after 200 ms; the null check
        // keeps resumes from starting a second one.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TickTask(this), 200L, 200L);
        }

        // With traffic monitoring on, the feedback timer is re-armed for its full interval each
        // time this runs.
        if (AppConfig.trafficEnabled) {
            startFeedBackTimer();
        }
    }

    /**
     * 保存节点数据
     */
    public void SaveNodes() {
        // Writes the resource record that run() checks at startup: the resource version string, a
        // 2-byte ID count and 4 bytes per node ID, then a 2-byte page count and each page's own
        // serialisation. Any exception is swallowed and nothing is reported.
        try {
            // 写入
            DataPacket out = new DataPacket(1024);
            // 页面数目
            int nCount = AppConfig.pages != null ? AppConfig.pages.length : 0;
            // 资源文件版本号
            DataPacket.writeString(out, AppConfig.resourceVersion);

            // ID数目
            DataPacket.writeInt(out, PageCanvas.nodeIds.length, 2);
            for (int i = 0; i < PageCanvas.nodeIds.length; i++) {
                DataPacket.writeInt(out, PageCanvas.nodeIds[i], 4);
            }
            // A null page list is written as count 0.
            DataPacket.writeInt(out, nCount, 2);
            for (int i = 0; i < nCount; i++) {
                AppConfig.pages[i].write(out);
            }
            out.save("resource");
        } catch (Exception e) {
        }
    }

    /**
     * 存储文本
     *
     * @param nID       存储时的ID
     * @param szTitle   标题
     * @param szContent 内容
     */
    public static void SaveText(short nID, String szTitle, String szContent) {
        // Stores title then content under a record named by the decimal ID, e.g. ID 12 becomes
        // record "12"; failures are ignored.
        try {
            String strFileName = String.valueOf(nID);
            // 建立要写入的流
            DataPacket pDataPacket = new DataPacket(1024);
            DataPacket.writeString(pDataPacket, szTitle);
            DataPacket.writeString(pDataPacket, szContent);
            pDataPacket.save(strFileName);
        } catch (Exception e) {
        }
    }

    /**
     * 还原存储的文本
     *
     * @param nID 恢复时的ID
     * @return String
     */
    public static String ReadText(char nID) {
        // Reads back the layout SaveText writes: the title goes to the static m_strTitle and the
        // content is returned; any error returns null.
        try {
            String strFileName = String.valueOf((int) nID);
            ByteArrayInputStream pInput = new ByteArrayInputStream(
                    DataPacket.loadRecord(strFileName));
            m_strTitle = DataPacket.readString(pInput);
            return DataPacket.readString(pInput);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 清空页面堆栈
     */
    public void ResetStack() {
        // Empties the stack and drops every stored page object.
        m_sStackIndex = 0;
        stackMap.clear();
    }

    /**
     * 从堆栈中清除两层以上页面(保留第一层页面)
     */
    public void clearStack() {
        // 如果大于1级,就清除它
        if (m_sStackIndex > 1) {
            // Row 0 is copied before the rows are replaced because the map keys on the row arrays
            // themselves: int[] hashes by identity, so the saved object must be put back under the
            // new row.
            int[] ayFirst = new int[5];
            ayFirst[0] = m_aysStack[0][0];
            ayFirst[1] = m_aysStack[0][1];
            ayFirst[2] = m_aysStack[0][2];
            ayFirst[3] = m_aysStack[0][3];
            ayFirst[4] = m_aysStack[0][4];

            // 先保存第一级页面对象
            Object savedObj = stackMap.get(m_aysStack[0]);

            m_aysStack = new int[16][5];

            // 清空Map
            stackMap.clear();

            // 恢复第一级
            m_aysStack[0] = ayFirst;

            // 存到Map中
            stackMap.put(m_aysStack[0], savedObj);

            m_sStackIndex = 1;
        }
    }

    /**
     * 从堆栈中获取指定页面的页面选择项ID
     *
     * @param nPage nPage
     * @return int
     */
    public int GetStackPageSel(int nPage) {
        // Returns the saved selection of the lowest live row for the page, or -1 when the page is
        // not stacked.
        for (int i = 0; i < m_sStackIndex; i++) {
            if (m_aysStack[i][0] == nPage) {
                return m_aysStack[i][2];
            }
        }
        return -1;
    }

    /**
     * 判断页面是否在堆栈中,在则弹到该页面
     *
     * @param nPage nPage
     * @return boolean
     */
    public boolean IsInStack(char nPage) {
        // Finding the page truncates the stack to it, e.g. stack [main, A, B] and page A leaves
        // [main, A].
        for (int i = 0; i < m_sStackIndex; i++) {
            if (m_aysStack[i][0] == nPage) {
                // 将堆栈索引弹到当前的堆栈索引
                m_sStackIndex = (short) (i + 1);
                return true;
            }
        }
        return false;
    }

    /**
     * 往堆栈中加入指定的页面对象
     *
     * @param page      页面ID
     * @param prePage   前一个页面ID
     * @param item      页面对象
     * @param nSel      所选项ID
     * @param nStatus   页面状态位
     * @param nLastFlag 最后收到的应答标志
     */
    public void Push(char page, char prePage, Object item, char nSel,
                     int nStatus, int nLastFlag) {
        // 如果当前为首页，则清空堆栈
        if (page == PGID_MAIN) {
            // Pushing the main page restarts the stack, so main ends up in row 0.
            m_sStackIndex = 0;
        } else {
            // 首页不匹配不能压栈
            if (m_aysStack[0][0] != PGID_MAIN || m_sStackIndex == 0) {
                // Other pages are pushed only on top of a non-empty stack whose row 0 is the main
                // page; otherwise the push is ignored.
                return;
            }
        }

        // 判断是否在栈中
        for (int i = 0; i < m_sStackIndex; i++) {
            // A page already on the stack is updated in place and everything above it is dropped,
            // e.g. [main, A, B] plus Push(A) leaves [main, A] with A's row refreshed.
            if (m_aysStack[i][0] == page) {
                m_sStackIndex = (short) (i + 1);
                m_aysStack[i][1] = prePage;
                m_aysStack[i][2] = nSel;
                m_aysStack[i][3] = nStatus;
                m_aysStack[i][4] = nLastFlag;

                stackMap.put(m_aysStack[i], item);
                return;
            }
        }
        // A full stack of 16 rows ignores further new pages.
        if (m_sStackIndex < m_aysStack.length) {
            m_aysStack[m_sStackIndex][0] = page;
            m_aysStack[m_sStackIndex][1] = prePage;
            m_aysStack[m_sStackIndex][2] = nSel;
            m_aysStack[m_sStackIndex][3] = nStatus;
            m_aysStack[m_sStackIndex][4] = nLastFlag;

            // The row array is the map key, so reusing a row overwrites its old page object.
            stackMap.put(m_aysStack[m_sStackIndex++], item);
        }
    }

    /**
     * 从堆栈中弹出前一页面
     *
     * @return char
     */
    public char Pop() {
        // Walks down from the top, skipping rows for the page on screen, and restores the canvas
        // fields from the first different row. Example: rows [main, A, B] with B shown: the index
        // drops from 3 to 2 (B, skipped), then to 1 (A), so A's view, IDs, selection, status and
        // flag are restored and A is returned with m_sStackIndex left at 1.
        while (true) {
            // Running below zero yields the main page with an empty stack.
            if (--m_sStackIndex < 0) {
                m_sStackIndex = 0;
                return (char) PGID_MAIN;
            }
            PageCanvas ui = GetUI();

            if (m_aysStack[m_sStackIndex][0] != ui.getPageIndex()) {
                // 取得之前的页面对象
                ui.contentView = (Pane) stackMap.get(m_aysStack[m_sStackIndex]);

                ui.pageId = (char) m_aysStack[m_sStackIndex][0];
                ui.prevPageId = (char) m_aysStack[m_sStackIndex][1];
                if (ui.contentView != null) ui.contentView.selection = (char) m_aysStack[m_sStackIndex][2];
                ui.status = m_aysStack[m_sStackIndex][3];
                ui.lastFlag = m_aysStack[m_sStackIndex][4];
                break;
            }
        }
        return (char) m_aysStack[m_sStackIndex][0];
    }

    /**
     * 获取栈顶的界面ID
     */
    public char GetTopStack() {
        // Page of the last live row, or 0 (the main page ID) when the stack is empty.
        return (char) ((m_sStackIndex > 0) ? m_aysStack[m_sStackIndex - 1][0]
                : 0);
    }

    /**
     * 获取当前堆栈位置的前一页面ID
     *
     * @return char
     */
    public char GetStackPage() {
        // Reads the previous-page column of the row at m_sStackIndex itself, which after Pop is
        // the restored page's row.
        return (char) ((m_sStackIndex >= 0) ? m_aysStack[m_sStackIndex][1]
                : 0);
    }

    /**
     * 使下一个要收到的包失效
     */
    public void ignoreNextPackage() {
        // Bumping the counter makes the reply to the outstanding request fail OnReceive's id
        // check, so it is dropped.
        m_nId++;
    }

    /**
     * 获取 hexin_id 属性
     *
     * @return hexin_id
     */
    public String GetHexinID() {
        // Read from the application descriptor or manifest through getAppProperty, which returns
        // null when the property is not defined.
        return getAppProperty("hexin_id");
    }

    /**
     * 获取 HexinInfo 属性
     *
     * @return hexininfo
     */
    public String GetHexinInfo() {
        return getAppProperty("HexinInfo");
    }

    /**
     * 建立请求包并写入包头
     *
     * @param dwType dwType
     * @return 请求包
     */
    public DataPacket GetRequestStream(int dwType) {
        // 建立请求包
        DataPacket pRequest = DataPacket.create();
        // --请求包的准备工作
        requestFlags = dwType;
        // The low 16 bits of the type become the command ID and its full value the request flags;
        // with pageIdKey these fields feed GetCryptType now and WriteRandomData later, so a
        // payload must be written before another GetRequestStream call overwrites them. Example:
        // REQUEST_COMMAND | 0x12 gives requestId 0x12 and, on a page needing DES with a key
        // loaded, flags 0x10010012.
        requestId = (char) dwType;
        // 获取页面id
        pageIdKey = ui.getRequestPageId();
        // 根据当前Node和请求Flag看本请求是否需要被加密
        requestFlags |= GetCryptType();
        // --从这里开始写入数据
        DataPacket.writeInt(pRequest, 20, 2);

        // Id
        int packageId;
        // The header is 20 bytes: 2-byte header length (20), 4-byte id, 4-byte flags, 2-byte page
        // ID, 4 reserved bytes and 4 bytes of remaining traffic. Resource requests use the fixed
        // DATAID_IMAGE id and leave m_nId alone; others pre-increment it, e.g. 7 becomes 8, and
        // only a reply with id 8 then passes OnReceive's check.
        if (REQUEST_RES == dwType) {
            packageId = DATAID_IMAGE;
        } else {
            packageId = ++m_nId;
        }
        DataPacket.writeInt(pRequest, packageId, 4);

        // Flag
        DataPacket.writeInt(pRequest, requestFlags, 4);

        // While sample data is awaited, the request names the page recorded by
        // handlePermissionRequest instead of the canvas page.
        if (receiveExemplarData) {
            DataPacket.writeInt(pRequest, reqPageID, 2);
        } else {
            DataPacket.writeInt(pRequest, pageIdKey, 2);
        }
        // RETAIN
        DataPacket.writeInt(pRequest, 0, 4);

        TrafficMonitor pMonitor = AppConfig.getTrafficMonitor();
        int amount = -1;
        // Remaining quota is sent as quota minus used, or -1 once usage exceeds the quota; e.g.
        // quota 5000 and used 1200 send 3800.
        if (pMonitor.quota >= pMonitor.used) {
            amount = (int) (pMonitor.quota - pMonitor.used);
        }

        DataPacket.writeInt(pRequest, amount, 4);

        return pRequest;
    }

    /**
     * 获取最后一次响应包的包ID
     *
     * @return int型的包ID
     */
    public int getLastPackageID() {
        return lastPackageID;
    }

    public int getRealTimePackageID() {
        return realTimePackageID;
    }

    /**
     * 判断是否为实时数据包
     *
     * @param packageID 包ID
     * @return true:实时数据包; false:正常数据包
     */
    public static boolean IsRealtimeData(int packageID) {
        // Only the -1 id marks realtime data; push (-4) and unsolicited (-2) packets do not count.
        return DATAID_REALTIME == packageID;
    }

    /**
     * 检查是否无权限并需要申请示例数据
     *
     * @return false 表示已转为申请示例数据,不再继续处理本包
     */
    private boolean handlePermissionRequest(char pageId, int flag, int offset, byte[] buffer, int id) {
        // Text replies for pages whose record index is 3725, 888 or 889 are handled as a
        // permission refusal: the first string is split at its first CRLF into a title and a
        // parameter block, the cmd= value in the block is stored, and a sample-data request is
        // sent with the block plus the canvas sample parameters. The refusal packet itself is not
        // processed further.
        try {
            if (AppConfig.pages != null && pageId < AppConfig.pages.length
                    && (flag & DATA_TYPE_MASK) == DATA_TYPE_TEXT
                    && (AppConfig.pages[pageId].index == 3725 || AppConfig.pages[pageId].index == 888
                    || AppConfig.pages[pageId].index == 889)) {
                reqNoPermission = true;
                receiveExemplarData = false;
                reqPageID = pageId;
                int pos = offset;
                String title = "";
                // Strings are read as a 2-byte prefix followed by two bytes per character, so the
                // next string starts 2 + 2×length bytes later; a 10-character text moves pos by
                // 22.
                String text = DataPacket.readStringAt(buffer, offset);
                pos += 2;
                String params = null;
                if (text != null) {
                    pos += text.length() << 1;
                    String lineEnd = "\r\n";
                    String cmdKey = "cmd=";
                    if (text.indexOf(lineEnd) >= 0) {
                        title = StringUtil.readToken(text, 0, lineEnd);
                        params = text.substring(title.length() + lineEnd.length());
                        String lower = params.toLowerCase();
                        // The cmd= search runs on a lower-cased copy, so CMD= and cmd= both match;
                        // a non-numeric value makes parseInt throw, and the catch then drops the
                        // packet.
                        permissinPageType = Integer.parseInt(StringUtil.readToken(lower,
                                lower.indexOf(cmdKey) + cmdKey.length(), lineEnd));
                    }
                }
                String message = DataPacket.readStringAt(buffer, pos);
                if (message != null) {
                    message.length();
                }
                GetUI().getSamplePanel().setTitle(title);
                GetUI().getSamplePanel().setMessage(message);
                ui.prevPageId = (char) ui.samplePage;
                sendSampleData = true;
                ui.sendRequest(GetUI().sampleRequest,
                        params + "\r\n" + GetUI().sampleParams, false);
                return false;
            }
        } catch (Exception e) {
            // A parsing failure also returns false, so OnReceive drops the packet.
            return false;
        }
        // Realtime (-1) and push (-4) packets leave the sample state alone; other packets advance
        // it one step. Example: after a refusal, the sample reply turns reqNoPermission into
        // receiveExemplarData true, and the next ordinary reply clears it.
        if (id != -1 && id != -4) {
            if (reqNoPermission) {
                reqNoPermission = false;
                receiveExemplarData = true;
            } else if (receiveExemplarData) {
                receiveExemplarData = false;
                reqNoPermission = false;
            }
        }
        return true;
    }

    /**
     * 处理实时解盘与信息地雷数据
     */
    public void processLandMineInfo(int pageId, int reserved, byte[] buffer, int offset) {
        // Shows grail or landmine replies in a reusable box over the lower two thirds of the
        // screen, titled with the current item and the item count, with its previous and next
        // buttons enabled to match the position.
        if (grailInfoBox != null) {
            // The backdrop is marked pending only when neither box was showing before this packet.
            grailInfoBox.setBackdropPending(!isShowGral && !isShowLandmine);
        }
        if (pageId == PageCanvas.grailPageId) {
            isShowGral = true;
        }
        if (pageId == PageCanvas.landminePageId) {
            isShowLandmine = true;
        }
        if (isShowGral || isShowLandmine) {
            int pos = offset;
            String content;
            try {
                String title = DataPacket.readStringAt(buffer, pos);
                if (title != null) {
                    // Title and content are consecutive strings: the content starts 2 bytes of
                    // prefix plus 2 bytes per title character after the title, e.g. 12 bytes after
                    // a 5-character title.
                    pos += title.length() << 1;
                    if (pageId == PageCanvas.grailPageId) {
                        // For grail replies the title lines also update itemCount and
                        // currentGralItem through processRealTitle.
                        processRealTitle(title);
                    }
                }
                pos += 2;
                content = DataPacket.readStringAt(buffer, pos);
            } catch (Exception e) {
                // A malformed string leaves the box untouched.
                return;
            }
            // Sets status value 1, clears value 8 and stops the animation, the same steps
            // OnReceive takes for an answered request.
            ui.status |= 1;
            ui.status &= ~8;
            ui.stopAnimation();
            int current;
            int count;
            if (grailInfoBox == null) {
                // The box starts one third of the way down: height 320 gives top 320 - 213 = 107
                // and a 213-pixel box.
                int top = AppConfig.screenHeight - (AppConfig.screenHeight << 1) / 3;
                int height = AppConfig.screenHeight - top;
                PositionedSize area = new PositionedSize(0, top, AppConfig.screenWidth, height);
                String[] buttons = {"<<上一条", "下一条>>"};
                boolean[] buttonStates = {true, false};
                String caption;
                if (isShowGral) {
                    caption = "实时解盘";
                    current = currentGralItem;
                    count = itemCount;
                } else {
                    caption = "信息地雷";
                    current = currentLandmineItem;
                    count = landmineItemCount;
                }
                try {
                    grailInfoBox = new MessageDialog(ui, area, buttons,
                            caption + "(" + current + "/" + count + ")", content);
                } catch (Exception e) {
                    // If building the box with the content fails, it is rebuilt with a fixed
                    // no-data message.
                    grailInfoBox = new MessageDialog(ui, area, buttons,
                            caption + "(" + current + "/" + count + ")",
                            "无法从服务器得到数据");
                    boolean[] disabledStates = {false, false};
                }
                grailInfoBox.setBackdropPending(true);
            } else {
                String caption;
                if (isShowGral) {
                    caption = "实时解盘";
                    current = currentGralItem;
                    count = itemCount;
                } else {
                    caption = "信息地雷";
                    current = currentLandmineItem;
                    count = landmineItemCount;
                }
                grailInfoBox.setTitle(caption + "(" + current + "/" + count + ")");
                try {
                    grailInfoBox.setMessage(content);
                } catch (Exception e) {
                    grailInfoBox.setMessage("无法从服务器得到数据");
                    boolean[] disabledStates = {false, false};
                }
            }
            if (grailInfoBox != null) {
                boolean hasPrev = false;
                boolean hasNext = false;
                // Button states for item current of count: one item or fewer disables both; at or
                // past the end only Previous; in between both; on item 1 only Next. Example: 3 of
                // 5 enables both, 5 of 5 enables Previous only.
                if (count <= 1) {
                    hasPrev = false;
                    hasNext = false;
                } else if (current >= count) {
                    hasPrev = true;
                } else if (current > 1 && current < count) {
                    hasPrev = true;
                    hasNext = true;
                } else if (current == 1 && 1 < count) {
                    hasNext = true;
                }
                boolean[] buttonStates = {hasPrev, hasNext};
                ButtonBar buttons = grailInfoBox.getList();
                // Button 0 gets the previous state and button 1 the next state, matching the order
                // the box was built with.
                for (int i = 0; buttons != null && i < buttons.getChildCount(); i++) {
                    buttons.getChild(i).setButtonEnabled(buttonStates[i]);
                }
            }
            grailInfoBox.repaint();
        }
    }

    /**
     * With automatic reconnect on, network style 7 and an online canvas, the session is dropped
     * instead of showing the page: flags are reset, m_nId restarts at 0 and server 0 is selected
     * before the connection is closed and reopened, and true tells the caller to stop. Otherwise
     * the main screen is shown, the page opened and false returned.
     */
    private boolean showPageOrReconnect(char pageId) {
        boolean bReconnect = false;
        if (AppConfig.autoReconnect && (AppConfig.networkStyle == 7) && PageCanvas.isOnline()) {
            connected = false;
            isLogIn = false;
            AppState.sessionActive = false;
            bReconnect = true;

            m_nId = 0;
            AppConfig.setServerIndex(0);

            NetConnection conn = netManager.getCurrentConnection();
            if (conn != null) {
                ServerStore.getInstance();
                conn.close();
                conn.reconnect();
            }
        } else {
            startHexinApp();
            ui.showPage(pageId, true);
        }
        return bReconnect;
    }

    /**
     * 数据解析
     */
    public void OnReceive(byte[] buffer, int size)
    {
        // step records the last stage reached so the error dialog in the catch names it, e.g. a
        // failure while parsing file data shows step 45; keep the values distinct when adding
        // stages.
        int step = 0;
        NetConnection current = ConnectionMonitor.getInstance().getConnection();
        // While the monitor is probing a connection, any reply only confirms the link and is not
        // parsed.
        if (current != null && current.isProbing()) {
            ConnectionMonitor.getInstance().setStatus(true, 0);
            return;
        }

        // 连接成功
        if (!connected) {
            // The first packet after startup or reconnect marks the link as up and refreshes the
            // status display.
            AppConfig.connectState = 1;
            AppConfig.connectChanged = true;
            AppConfig.refreshStatus();
            connected = true;
        }

        try {
            if (PageCanvas.isOnline()
                    && !AppState.sessionActive) {
                AppState.sessionActive = true;
            }
            // 包最小长度
            if (size < 16) {
                // A header takes 2+4+4+2+4 = 16 bytes, so anything shorter is dropped before the
                // login mark is cleared.
                return;
            }
            isSendLoginPacket = false;
            if (AppConfig.trafficEnabled) {
                AppConfig.getTrafficMonitor().onPacketReceived(buffer, 0, size);
            }
            // Header fields are read in order: header length, id, flags, page ID, data length. The
            // body starts at the header length the server sends, and absolute reads from buffer
            // count from there.
            ByteArrayInputStream is = new ByteArrayInputStream(buffer);
            // 头部长度
            int hdrLen = DataPacket.readInt(is, 2);
            // 回应包中id
            int id = DataPacket.readInt(is, 4);
            // Flag
            int flag = DataPacket.readInt(is, 4);
            // 页面id
            char pageId = (char) DataPacket.readInt(is, 2);
            // 数据长度
            int nDataLen = DataPacket.readInt(is, 4);
            Logger.log("OnReceive", "Id=" + id);

            // Grail and landmine pages bypass everything below unless the packet is a push (-4);
            // an unsolicited packet (-2) resets the item to -1 so the count line makes it the
            // newest.
            if (id != -4 && (pageId == PageCanvas.landminePageId
                    || pageId == PageCanvas.grailPageId)) {
                if (id == DATAID_NOREQUEST) {
                    currentGralItem = -1; //推送来的解盘是最新一条
                }
                processLandMineInfo(pageId, 0, buffer, hdrLen);
                return;
            }
            // 保存最后一次从服务器中得到的包ID
            lastPackageID = id;
            // Any packet that gets this far ends the sample-send window.
            sendSampleData = false;
            // 检查是否要申请示例数据
            if (!handlePermissionRequest(pageId, flag, hdrLen, buffer, id)) {
                return;
            }

            // PGID_CURPAGE stands for the page of the request, taken from the canvas.
            if (pageId == PGID_CURPAGE) {
                pageId = ui.getRequestPageId();
            }

            switch (id) {
                case -4:
                    // Push packets are processed only after login and when they carry data, and
                    // they never reach the page handling below.
                    if (isLogIn && nDataLen > 0) {
                        AppState.processPush(is, hdrLen, buffer);
                    }
                    return;
                case DATAID_NOREQUEST:
                    break;
                case DATAID_REALTIME: {
                    // Realtime data is applied only to the page on screen, only when that page
                    // takes realtime data and the canvas is not in linkage mode.
                    char currentPageID = ui.getPageIndex();
                    // 实时数据只处理当前页面
                    if (!(PageCanvas.isRealtimePage(currentPageID) && pageId == currentPageID)) {
                        return;
                    } else {
                        if (ui.linkageMode) {
                            return;
                        }
                    }
                    break;
                }
                case DATAID_IMAGE:
                    // The fixed resource id is accepted only with resource data; the update
                    // manager is told before the body is handled.
                    if ((flag & DATA_TYPE_MASK) == DATA_TYPE_RES) {
                        UpdateFileManager.getInstance().onResourceReceived();
                    } else {
                        return;
                    }
                    break;
                default: // 普通请求包
                    // Replies to any request but the most recent one are dropped, as are those
                    // invalidated by ignoreNextPackage.
                    if (m_nId != id) {
                        Logger.log("onReceive", "m_nId is different.cur="
                                + m_nId + "|receive=" + id);
                        return;
                    }

                    // 记录响应耗时
                    if (AppConfig.timingEnabled) {
                        // responseTime is the gap between two consecutive timed replies, kept only
                        // when positive.
                        if (AppConfig.timingActive) {
                            long time = System.currentTimeMillis();
                            if (time - AppConfig.lastReceiveTime > 0) {
                                AppConfig.responseTime = time
                                        - AppConfig.lastReceiveTime;
                            }
                            AppConfig.lastReceiveTime = time;
                            AppConfig.lastReceivePage = pageId;
                        }
                    }

                    ui.status &= ~8;
                    ui.stopAnimation();
                    break;
            }

            ui.status |= 1;

            // 最后接受请求类型
            ui.prevFlag = ui.lastFlag;
            // prevFlag keeps the flags of the reply before this one.
            ui.lastFlag = flag;

            hasGrailInfo = false;
            hasNewGrailInfo = false;

            PageCanvas.tipOffset = 0;

            // From here on offset is the absolute index in buffer where the body starts.
            int offset = hdrLen;
            step = 2;
            // 解密
            switch (flag & CRYPT_MASK) {
                case CRYPT_NONE: // 不加密
                    break;
                case CRYPT_DES: // DES
                    // A DES reply with no key loaded falls back to the default key, which is then
                    // saved as the session key.
                    if (!HasDes()) {
                        InitDes(defaultDesKey);
                        SerialDesKey(false);
                    }
                    // The body from offset up to size is decrypted in place.
                    m_pDes.process(buffer, offset, size - offset, false);
                    break;
                case CRYPT_NOT: // 逐字节取反
                    // Inverting each byte undoes itself, e.g. 0x0F becomes 0xF0 and back.
                    for (int i = offset; i < size; i++) {
                        buffer[i] = (byte) (~buffer[i]);
                    }
                    break;
                // RSA, XOR and any other crypt value are not handled here, and the packet is
                // dropped.
                default:
                    return;
            }

            step = 3;
            // 如果是对话框显示模式
            boolean isDlg = PageCanvas.matchFlag(flag,
                    DATA_SHOWTYPE_MASK, DATA_SHOW_DLG);

            // The page under a dialog is backed up once, when a dialog reply follows a non-dialog
            // one.
            if (isDlg) {
                if (!m_bDlgPage) {
                    ui.backupPage();
                }
            }

            step = 4;
            // 数据类型段:只选择低4位数据
            int dataType = (flag & DATA_TYPE_MASK);

            // 是否是新页面
            boolean isNewPage = false;

            // A reply for another page opens it, except for resource data; the stack pages and
            // login, config or menu data skip showPage here. A record whose attributes masked with
            // 58720256 equal 16777216 is opened with specialLayout on, which is reset right after.
            if (pageId == ui.getPageIndex()
                    || dataType == DATA_TYPE_RES) {
                ;
            } else {
                isNewPage = true;
                // An open dialog's underlying page is backed up before switching pages, unless
                // dialog mode already did so.
                if (ui.dialogShowing && !m_bDlgPage) {
                    ui.backupPage();
                }
                if (pageId != PGID_STACK_FIRST
                        && pageId != PGID_STACK_SECOND
                        && dataType != DATA_TYPE_LOGIN
                        && dataType != DATA_TYPE_CONFIG
                        && dataType != DATA_TYPE_MENU) {
                    Record node = AppConfig.findRecord(pageId);
                    if (node != null) {
                        if ((node.attributes & 58720256) == 16777216) {
                            ui.specialLayout = true;
                        }
                    }
                    ui.showPage(pageId, false);
                    ui.specialLayout = false;
                    ui.keepFocus = false;
                }
            }
            m_bDlgPage = isDlg;

            ui.dialogShowing = false;

            // --读取数据
            if (nDataLen <= 0) {
                // Header-only replies just repaint.
                ui.repaint();
                return;
            }

            // 是否需要发送短信
            boolean sendSms = false;

            // 短信号码
            String callNum = null;

            // 短信内容
            String smsText = null;

            // 是否有提示信息
            boolean hasTip = false;

            // 提示信息
            String szTip = null;

            step = 5;
            switch (dataType) {
                case DATA_TYPE_FILE: { // 文件数据
                    step = 42;
                    m_pFile = GetUI().getRecordTable();
                    if (m_pFile == null) {
                        step = 43;
                        m_pFile = GetUI().newPageState();
                    } else if (isNewPage
                            || !PageCanvas.matchFlag(flag,
                            DATA_REALTIME_MASK,
                            DATA_REALTIME_ADD)) {
                        // The table is reset for a new page or unless matchFlag reports the
                        // realtime-add bit; realtime additions to the same page keep its contents
                        // before parsing.
                        step = 44;
                        m_pFile.reset();
                    }
                    step = 45;
                    // 从网络返回的数据
                    m_pFile.parse(buffer, offset);
                    step = 46;
                    ui.applyPageData(flag,  // 标志位
                            pageId, m_pFile);
                    ui.repaint();
                    step = 47;
                    break;
                }

                case DATA_TYPE_TEXT: // 文本
                case DATA_TYPE_APPVER: {
                    // APPVER replies share the text path but switch the canvas to prompt mode and
                    // are dropped when they carry no content.
                    boolean bPrompt = dataType == DATA_TYPE_APPVER;
                    if (bPrompt) {
                        ui.promptMode = true;
                    }

                    // Static text is dropped for a page whose record type is not 2; pages without
                    // a record pass through.
                    if (!bPrompt && (flag & DATA_TYPE_EXT_MASK) == TEXT_STATIC) {
                        Record node = AppConfig.findRecord(pageId);
                        if (node != null) {
                            if (node.getType() != 2) {
                                return;
                            }
                        }
                    }

                    step = 6;
                    // --读取标题
                    String title = DataPacket.readStringAt(buffer, offset);
                    step = 7;
                    if (title != null) {
                        // The content string follows the title at 2 bytes per title character plus
                        // the 2-byte prefix.
                        offset += title.length() << 1;
                        // processRealTitle consumes the title's extra lines and keeps only the
                        // first line.
                        title = processRealTitle(title);
                    }
                    step = 8;
                    offset += 2;
                    // --读取内容
                    String content = DataPacket.readStringAt(buffer, offset);
                    step = 9;
                    if (content != null) {
                        content.length();
                    }
                    step = 10;

                    if (bPrompt && content == null) {
                        return;
                    }
                    startHexinApp();

                    ui.showTextData(flag, pageId, title, content);
                    break;
                }

                case DATA_TYPE_LOGIN: { // 登录数据
                    // Login reply layout read from the stream: 1-byte command bits, 2-byte random,
                    // 2-byte passport length and the passport bytes, the tip string, 2-byte
                    // resource length; offset follows the same bytes so later absolute reads from
                    // buffer line up. Resource data, one more byte, a 2-byte address count and the
                    // addresses then follow at absolute positions.
                    step = 11;
                    if (AppConfig.trafficEnabled) {
                        AppConfig.getTrafficMonitor().recordRequest(AppConfig.loginTrafficType, 0);
                    }
                    netManager.getCurrentConnection().setTimeout(30000);
                    ui.status &= ~0x20;

                    step = 12;
                    int nCmd = DataPacket.readInt(is, 1);
                    offset++;
                    step = 13;
                    m_nRandom = DataPacket.readInt(is, 2);
                    offset += 2;
                    step = 14;
                    // 通行证长度
                    int strLen = DataPacket.readInt(is, 2);
                    offset += strLen + 2;
                    step = 15;

                    boolean hasPasport = false;
                    // A passport is taken when its length is positive and the packet holds at
                    // least length + 3 bytes; it is stored through AppConfig and replaces
                    // m_szPassport.
                    if (strLen > 0 && size >= strLen + 3) {
                        step = 16;
                        m_szPassport = new byte[strLen];
                        step = 17;
                        is.read(m_szPassport, 0, strLen);
                        step = 18;
                        AppConfig.setPassport(m_szPassport, 0,
                                m_szPassport.length);
                        hasPasport = true;
                    }

                    // The file list is requested with an address update only when a new passport
                    // came with this reply.
                    updateFileList(hasPasport);

                    // Command bits: STATE_PASS_DEL clears the stored passport, 0x10 sets or clears
                    // ConnectionManager.sendEnabled, 0x20 forces a new login or reconnect, 0x40
                    // asks for an SMS and STATE_SERVER_BUSY switches servers.
                    if ((nCmd & STATE_PASS_MASK) == STATE_PASS_DEL) {
                        AppConfig.clearPassport();
                    }
                    if ((nCmd & 0x10) == 16) {
                        ConnectionManager.sendEnabled = true;
                        AppConfig.refreshStatus();
                    } else if ((nCmd & 0x10) == 0) {
                        ConnectionManager.sendEnabled = false;
                        AppConfig.refreshStatus();
                    }
                    // Without a saved account the passport is dropped and a login is built from
                    // scratch; with one, the connection is closed and reopened.
                    if ((nCmd & 0x20) == 32) {
                        if (!AppConfig.hasAccount()) {
                            AppConfig.clearPassport();
                            Login(true);
                            return;
                        }
                        // 直接通知断开重联
                        netManager.getCurrentConnection().close();
                        netManager.getCurrentConnection().reconnect();
                        return;
                    }
                    // isLogIn follows whether a passport is still stored after the bits above were
                    // applied.
                    if (AppConfig.hasPassport()) {
                        isLogIn = true;
                    }

                    step = 19;
                    szTip = DataPacket.readString(is);
                    offset += 2;
                    step = 20;
                    if (szTip != null) {
                        hasTip = true;
                        offset += szTip.length() << 1;
                    }
                    step = 21;
                    // The tip is shown at once only for a logged-in user with sending disabled and
                    // a non-zero command byte; the general tip display at the end of the method
                    // runs as well.
                    if (nCmd != 0 && hasTip && isLogIn
                            && !ConnectionManager.sendEnabled) {
                        ui.showAlert("提示信息", szTip);
                    }
                    step = 22;
                    // Connection state 3 is the value TimeOut checks before sending realtime and
                    // ticker requests.
                    netManager.getCurrentConnection().setState(3);
                    // Setting 0x300 makes the fall-through into the menu/config branch pick case
                    // 768, which stores the resource data.
                    flag |= 0x300;

                    step = 23;
                    int nResLen = DataPacket.readInt(is, 2);
                    offset += 2;
                    // The address count starts one byte after the resource data.
                    DataPacket.readInt(buffer, offset + nResLen, 1);
                    // 地址数据长度
                    int uAddrSize = DataPacket.readInt(buffer, offset + nResLen + 1, 2);
                    if (uAddrSize > 0 && uAddrSize < buffer.length - offset + nResLen + 1 + 2) {
                        // Addresses are 2 bytes per character, e.g. a count of 30 copies 60 bytes.
                        byte[] bytAddress = new byte[uAddrSize << 1];
                        System.arraycopy(buffer, offset + nResLen + 1 + 2,
                                bytAddress, 0,
                                uAddrSize << 1);

                        // With STATE_INI_WRITE the addresses are saved to the address record and
                        // the connection moves to the selected address; with STATE_INI_TEMP they
                        // are only loaded into memory.
                        if ((nCmd & STATE_INI_MASK) == STATE_INI_WRITE) {
                            DataPacket.saveRecord("address",
                                    StringUtil.encodeBytes(bytAddress),
                                    0, uAddrSize << 1);
                            ServerStore fs = ServerStore.getInstance();
                            fs.loadAddresses(bytAddress);

                            NetConnection nConn = netManager
                                    .getCurrentConnection();
                            if (nConn != null) {
                                nConn.setAddress(fs.getAddress(fs.getAddressIndex()));
                            }
                        } else if ((nCmd & STATE_INI_MASK) == STATE_INI_TEMP) {
                            ServerStore.getInstance()
                                    .loadAddresses(bytAddress);
                        }
                    }
                    if (AppConfig.hasPassport()) {
                        ui.setReconnectInfo(new String(AppConfig.getPassport()));
                    }
                    // 短信命令
                    if ((nCmd & 0x40) == 64) {
                        // The SMS block is read from where the address data begins: a skipped
                        // 2-byte value, a 2-byte type, then number and text strings when the type
                        // is TEXT_SMS.
                        int nPos = offset + nResLen + 1 + 2;
                        DataPacket.readInt(buffer, nPos, 2);
                        nPos += 2;
                        final int nCmdType = DataPacket.readInt(buffer, nPos, 2);
                        nPos += 2;
                        if (nCmdType == TEXT_SMS) {
                            callNum = DataPacket.readStringAt(buffer, nPos);
                            if (callNum != null
                                    && callNum.length() > 0) {
                                nPos += callNum.length() << 1;
                                callNum = processRealTitle(callNum);
                            }

                            nPos += 2;
                            smsText = DataPacket.readStringAt(buffer, nPos);
                            if (smsText != null
                                    && smsText.length() > 0) {
                                smsText.length();
                                sendSms = true;
                            }
                        }
                    }
                    // For a busy server with no new addresses, the connection is pointed at the
                    // server at the store's current index; the current attempt is then cancelled
                    // and the client logs in again if online or reconnects otherwise.
                    if ((nCmd & STATE_SERVER_MASK) == STATE_SERVER_BUSY) {
                        if (uAddrSize <= 0) {
                            ServerStore fs = ServerStore.getInstance();
                            unnamed.ServerEntry pServer = fs.getServer(fs.getServerIndex());
                            if (pServer != null) {
                                NetConnection nConn = netManager
                                        .getCurrentConnection();
                                nConn.setServer(pServer);
                            }
                        }
                        netManager.cancelCurrent();

                        if (PageCanvas.isOnline()) {
                            Login();
                            return;
                        }
                        netManager.getCurrentConnection().connect();
                        return;
                    }
                    // Without resource data the login ends here: the pending page is marked valid
                    // if its record exists and the reply's page is shown, unless it is a stack
                    // page while main is shown or the session is being reconnected.
                    if (nResLen <= 0) {
                        step = 24;
                        if (!((pageId == PGID_STACK_FIRST || pageId == PGID_STACK_SECOND)
                                && ui.getPageIndex() == PGID_MAIN)) {
                            if (ui.pendingPage != -1 && AppConfig.findRecord(ui.pendingPage) != null) {
                                ui.pendingPageValid = true;
                            }
                            final boolean bReconnect = showPageOrReconnect(pageId);
                            if (bReconnect) {
                                return;
                            }
                            break;
                        }
                        return;
                    }
                    step = 25;
                    // With resource data, its length replaces nDataLen and control falls through
                    // into the resource branch below.
                    nDataLen = nResLen;
                }
                // 继续按资源数据处理
                case DATA_TYPE_MENU:
                case DATA_TYPE_CONFIG:
                    step = 26;
                    // Bits 0x300 of the flags choose the action: 0 loads a menu, 256 and 512 do
                    // nothing, 768 stores and reloads resources.
                    switch (flag & 0x300) {
                        case 0: {
                            step = 32;
                            // Menus are loaded for the page of the request, not of the reply, and
                            // the page the menu yields is opened when positive; pages from the
                            // dynamic start onward get the dynamicPage flag during showPage.
                            int menuPage = AppConfig.loadMenu(pageIdKey, is);
                            step = 33;
                            if (menuPage > 0) {
                                step = 34;
                                if (menuPage >= AppConfig.dynamicPageStart && AppConfig.isDynamicPageMode()) {
                                    ui.dynamicPage = true;
                                }
                                ui.showPage((char) menuPage, true);
                                ui.dynamicPage = false;
                            }
                            break;
                        }
                        case 256:
                        case 512:
                            break;
                        case 768:
                            step = 27;
                            // The resource body is saved under the record name run() checks, so a
                            // later start shows the main screen before connecting.
                            DataPacket.saveRecord("resource", buffer, offset, nDataLen);
                            step = 28;
                            AppConfig.reloadResource();
                            step = 29;
                            ui.status &= ~0x10;
                            step = 30;
                            // Then the reply's page is shown as in the login branch, or the
                            // session reconnects and processing stops.
                            if (!((pageId == PGID_STACK_FIRST || pageId == PGID_STACK_SECOND)
                                    && ui.getPageIndex() == PGID_MAIN) && showPageOrReconnect(pageId)) {
                                return;
                            }
                            step = 31;
                            break;
                        default:
                            ui.showPage(pageId, true);
                            break;
                    }
                    break;

                case DATA_TYPE_CTRL: // 控件
                    step = 48;
                    ui.applyControlData(pageId, is);
                    break;

                case DATA_TYPE_DES: { // DES密钥
                    step = 49;
                    // A key reply that was not itself DES-encrypted removes the saved key, so
                    // pages that need encryption fall back to RSA.
                    if ((flag & CRYPT_MASK) != CRYPT_DES) {
                        step = 50;
                        ClearDesKey();
                        step = 51;
                        break;
                    }

                    step = 52;
                    // A 16-byte key is read from the stream, installed and persisted for the next
                    // start.
                    byte[] key = new byte[16];
                    step = 53;
                    is.read(key, 0, 16);
                    step = 54;
                    InitDes(key);
                    step = 55;
                    SerialDesKey(false);
                    step = 56;
                    Record item = ui.getCurrentNode();
                    // When the current node has index 102 or 103, the command is sent again for
                    // the return page, or for the reply's page when the return page is 0xFFFF.
                    if ((item != null)
                            && ((item.index == 102) || (item.index == 103))) {
                        char requestPage = (ui.returnPage == '\uffff') ? pageId : ui.returnPage;

                        ui.sendRequest(REQUEST_COMMAND | requestPage, null, true);
                    }
                    break;
                }

                case DATA_TYPE_RES: {
                    // Resource update: a 1-byte entry count, then per entry a 1-byte type; types 1
                    // and 2 carry a 2-byte file ID, a 2-byte length and that many bytes, stored
                    // under the decimal ID, and type 3 hands the stream to the update manager.
                    int count = DataPacket.readInt(is, 1);
                    for (int i = 0; i < count; i++) {
                        byte type = (byte) DataPacket.readInt(is, 1);
                        switch (type) {
                            case 1:
                            case 2: {
                                int fileId = DataPacket.readInt(is, 2);
                                int contentLen = DataPacket.readInt(is, 2);
                                byte[] content = new byte[contentLen];
                                is.read(content, 0, contentLen);
                                DataPacket.saveRecord(String.valueOf(fileId), content, 0, contentLen);
                                UpdateFileManager.getInstance().onFileStored(fileId);
                                break;
                            }
                            case 3:
                                UpdateFileManager.getInstance().load(is);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            step = 57;
            // 处理提示信息
            if (hasTip) {
                // A tip read from a login reply is formatted and shown after the data is handled.
                String tip = PageCanvas.formatText(szTip);
                ui.showAlert("提示信息", tip);
            }

            // 如果需要发送短信
            if (sendSms && callNum != null
                    && smsText != null) {
                // The SMS goes out only when both number and text were read.
                ui.sendSms(callNum, smsText);
            }
            return;
        }
        catch (Exception e) {
            // Any exception ends processing with a dialog whose title carries the step number and
            // whose text carries the exception.
            GetUI().showConfirm(new StringBuffer().append("异常6-").append(step).toString(),
                    new StringBuffer().append("数据处理出错,请退出程序重试！").append(e.toString()).toString());
            return;
        }
    }

    public void updateFile(String name) {
        // Requests one named file by the update manager's path with a resource request.
        ui.sendRequest(REQUEST_RES, UpdateFileManager.getInstance().getRequestPath(name), true);
    }

    /**
     * 请求文件列表
     *
     * @param needAddress 是否需要下载新地址
     */
    public void updateFileList(boolean needAddress) {
        // Nothing is requested without a passport. The pending queue is cleared first; online, the
        // address entry is removed unless needed and the 59-second sync timer requests paths one
        // at a time, otherwise the address and the full list are requested straight away.
        if (!AppConfig.hasPassport()) {
            return;
        }
        // 清空当前等待下载的所有文件
        UpdateFileManager.getInstance().clear();
        String filePath;
        if (PageCanvas.isOnline()) {
            if (!needAddress) {
                UpdateFileManager.getInstance().remove("address");
            }
            // 启动定时请求列表
            startFileUpdateTimer();
        } else {
            // 最新的下载地址
            if (needAddress) {
                filePath = UpdateFileManager.getInstance().getRequestPath("address");
                ui.sendRequest(REQUEST_RES, filePath, false);
            }

            // 更新所有文件列表
            filePath = UpdateFileManager.getInstance().getRequestPath("all");
            ui.sendRequest(REQUEST_RES, filePath, false);
        }
    }

    /**
     * 解析标题中的解盘条数与更新时间,返回首行标题
     */
    public static String processRealTitle(String text) {
        String lineEnd = "\r\n";
        String title;
        try {
            title = StringUtil.readToken(text, 0, lineEnd);
        } catch (Exception e) {
            // If the first line cannot be read, the text is returned unchanged.
            return text;
        }
        if (title != null) {
            // Each step skips the line plus its 2-character CRLF.
            int pos = title.length() + 2;
            String secondLine = StringUtil.readToken(text, pos, lineEnd);
            if (secondLine != null) {
                pos += secondLine.length() + 2;
            }
            String countLine = StringUtil.readToken(text, pos, lineEnd);
            if (countLine != null) {
                String countValue = countLine.substring(countLine.indexOf("=") + 1, countLine.length());
                try {
                    itemCount = Integer.parseInt(countValue);
                    if (currentGralItem == -1) {
                        currentGralItem = itemCount;
                    }
                } catch (Exception e) {
                    // A count that does not parse counts as 0, which clears hasGrailInfo.
                    itemCount = 0;
                }
                hasGrailInfo = itemCount > 0;
                pos += countLine.length() + 2;
            }
            String timeLine = StringUtil.readToken(text, pos, lineEnd);
            if (timeLine != null) {
                // newGrailInfoTime keeps the whole line; lastGrailInfoTime is not updated here.
                newGrailInfoTime = timeLine;
                // The flag is raised only when no earlier time was recorded; an equal time or any
                // other earlier time leaves it false.
                if (lastGrailInfoTime.equals("")) {
                    hasNewGrailInfo = true;
                } else if (lastGrailInfoTime.equals(timeLine)) {
                    hasNewGrailInfo = false;
                } else {
                    String timeValue = timeLine.substring(timeLine.indexOf("=") + 1, timeLine.length());
                    try {
                        Integer.parseInt(lastGrailInfoTime.substring(0, 4));
                        Integer.parseInt(timeValue.substring(0, 4));
                    } catch (Exception e) {
                        hasNewGrailInfo = false;
                        return title;
                    }
                    try {
                        Integer.parseInt(lastGrailInfoTime.substring(0, 4));
                        Integer.parseInt(timeValue.substring(0, 4));
                    } catch (Exception e) {
                        hasNewGrailInfo = false;
                        return title;
                    }
                    hasNewGrailInfo = false;
                }
            }
            return title;
        }
        return text;
    }

    /**
     * Builds the RSA cipher once: a 64-byte modulus is copied from offset 194 of the bundled
     * /pubkey.png resource and paired with the three exponent bytes below.
     */
    public RsaCipher GetRsa() {
        if (m_pRsa == null) {
            byte exponent[] = new byte[3];
            byte modulus[] = new byte[64];
            exponent[0] = 0x01;
            exponent[1] = 0x00;
            exponent[2] = 0x01;
            InputStream instream = getClass().getResourceAsStream("/pubkey.png");
            byte[] buffer = new byte[600];
            try {
                instream.read(buffer);
                System.arraycopy(buffer, 194, modulus, 0, 64);
            } catch (java.lang.Exception e) {

            }
            try {
                instream.close();
            } catch (java.lang.Exception exception) {
            }
            m_pRsa = new RsaCipher();
            m_pRsa.init(true,
                    new RsaKey(1, modulus), new RsaKey(exponent));
        }
        return m_pRsa;
    }

    public boolean HasDes() {
        if ((m_pDes != null) && (m_pDes.getKey() != null)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null keys and keys shorter than 16 bytes are ignored, leaving the current cipher as it was;
     * the first use creates the cipher, later ones rekey it.
     */
    public void InitDes(byte[] key) {
        if (key == null || key.length < 16) {
            return;
        }
        if (m_pDes == null) {
            m_pDes = new DesCipher(key);
        } else {
            m_pDes.setKey(key);
        }
    }

    /**
     * With read true the saved key is loaded and installed; with false the current key is saved,
     * or the record is deleted when there is no key. Errors are swallowed, so a missing record at
     * startup leaves DES unset.
     */
    public void SerialDesKey(boolean read) {
        try {
            byte[] key;
            if (read) {
                key = DataPacket.loadRecord(m_strDesFileName);
                InitDes(key);
            } else {
                if (m_pDes == null) {
                    ClearDesKey();
                    return;
                }

                key = m_pDes.getKey();
                if (key == null) {
                    ClearDesKey();
                    return;
                }

                DataPacket.saveRecord(m_strDesFileName, key, 0,
                        key.length);
            }
        } catch (Exception e) {
        }
    }

    public void ClearDesKey() {
        // Deleting the record and dropping the cipher makes HasDes false, so GetCryptType chooses
        // RSA for pages that need encryption.
        DataPacket.deleteRecord(m_strDesFileName);
        m_pDes = null;
    }

    /**
     * Decides encryption from the fields set by the latest GetRequestStream: none while a login is
     * built and for request types other than REQUEST_COMMAND and REQUEST_CTRL_OK; for those, DES
     * when the command's page or the request page has the CRYPT_DES attribute bit and a key is
     * loaded, RSA when the bit is set without a key, and none when the page table does not cover
     * both IDs.
     */
    public int GetCryptType() {
        if (loginInProgress) {
            return CRYPT_NONE;
        }
        if ((requestFlags & REQUEST_MASK) != REQUEST_CTRL_OK
                && (requestFlags & REQUEST_MASK) != REQUEST_COMMAND) {
            return CRYPT_NONE;
        }
        if (AppConfig.pages != null
                && AppConfig.pages.length > pageIdKey
                && AppConfig.pages.length > requestId) {
            if (!PageCanvas.hasFlag(AppConfig.pages[requestId].attributes, CRYPT_DES)
                    && !PageCanvas.hasFlag(AppConfig.pages[pageIdKey].attributes, CRYPT_DES)) {
                return CRYPT_NONE;
            }
            if (instance.HasDes()) {
                return CRYPT_DES;
            }
            return CRYPT_RSA;
        }

        return CRYPT_NONE;
    }

    public byte[] RSAPublicEncrypt(byte[] src, int offset, int len) {
        RsaCipher rsa = GetRsa();
        return rsa.encrypt(src, offset, len);
    }

    /**
     * Check fields follow the crypt type of the current request: DES writes 6 bytes (2-byte id,
     * 2-byte login random, 2-byte command ID), RSA writes only the random, and plain requests get
     * nothing. Call it after GetRequestStream for the same request.
     */
    public void WriteRandomData(DataPacket os) {
        try {
            int nCrypt = GetCryptType();
            switch (nCrypt) {
                case HexinMidlet.CRYPT_DES: // 密文的校验随机数部分
                    // ; 01-Id
                    DataPacket.writeInt(os, m_nId, 2);
                    // ; 02-integrity check
                    DataPacket.writeInt(os, m_nRandom, 2);
                    // ; 03-command ID
                    DataPacket.writeInt(os, requestId, 2);
                    break;

                case HexinMidlet.CRYPT_RSA: // 密文的校验随机数部分
                    DataPacket.writeInt(os, m_nRandom, 2);
                    break;

                default:
                    break;
            }
        } catch (java.lang.Exception e) {
        }
    }

    /**
     * Folds length bytes from key[offset] into 16 slots with XOR, byte i landing in slot i mod 16;
     * e.g. 20 bytes put bytes 16 to 19 over slots 0 to 3. The array is reallocated when shorter
     * than 16.
     */
    public void SetDefDesKey(byte[] key, int offset, int length) {
        if (defaultDesKey == null || defaultDesKey.length < 16) {
            defaultDesKey = new byte[16];
        }

        for (int i = 0; i < 16; i++) {
            defaultDesKey[i] = 0;
        }

        for (int i = 0; i < length; i++) {
            defaultDesKey[i % 16] ^= key[offset + i];
        }
    }

    /**
     * Same XOR fold into a new len-byte array over madeDataLen bytes starting at begin; len must
     * be positive, since i % 0 throws ArithmeticException.
     */
    public static byte[] VerifyData(byte[] data, int begin, int madeDataLen, int len) {
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = 0;
        }
        for (int i = 0; i < madeDataLen; i++) {
            result[i % len] ^= data[i + begin];
        }
        return result;
    }

    /**
     * Dials through the platform with a tel: URI built from the trimmed number; null is ignored
     * and platform errors are swallowed.
     */
    public void callPhoneNumber(String szNum) {
        if (szNum != null) {
            try {
                platformRequest(new StringBuffer().append("tel:").append(szNum.trim()).toString());
            } catch (java.lang.Exception exception) {
            }
        }
    }

    /**
     * Unless keepAliveOnUrl is set, the exit splash is started before the URL is handed to the
     * platform.
     */
    public void GotoURL(String szUrl) {
        try {
            if (!AppConfig.keepAliveOnUrl) {
                exit();
            }

            this.platformRequest(szUrl);
        } catch (Exception e) {
        }
    }

    /**
     * Exit goes through splash mode 2; the action 2 branch of splashTimeOut performs the shutdown.
     */
    public void exit() {
        try {
            showSplash(2);
            showDisplayable(null, m_pSplash);
        } catch (Exception e) {
        }
    }

    public static PageCanvas CreateUI(Display display) {
        return new MainCanvas(display);
    }

    /**
     * Package-level entry points back into the private stage chain, for setup pages that finish
     * outside this class.
     */
    static void resumeServerStage(HexinMidlet hexinMidlet) {
        hexinMidlet.runServerStage();
    }

    static void resumeFinalStage(HexinMidlet hexinMidlet) {
        hexinMidlet.runFinalStage();
    }
}
