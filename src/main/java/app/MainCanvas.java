package app;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Button;
import unnamed.IntList;

/**
 * 分时、日线K线显示画布
 */
public final class MainCanvas extends PageCanvas {
    private boolean cursorActive = false; //是否显示十字光标
    private boolean repaintPending = true;
    private boolean repaintBottomOnly = false;
    private boolean layoutDirty = true; //设置此值,下次画图前调用initClipRect()重新设定画图区域.
    private static String[] periodLabels = {
        "1分钟", "5分钟", "15分钟", "30分钟", "60分钟", "日线", "周线", "月线"
    }; //K线周期
    private char matchChar = '\0';
    private char selectedKey = '\0';
    protected RecordCurrent currentStock; //当前K线/分时数据
    private long currentDataId = -1L;
    private RecordCurrent compareData; //用作B指标的数据
    private RecordCurrent overlayData; //叠加指标数据
    private static boolean fastCursor = false; //移动游标时是否快速移动
    private boolean pendingFlag = false;
    private static int selectedMenuIndex = -1;
    private boolean tipPending = false;
    private Button titleButton;
    private boolean skipNextReload = false;
    private static int appliedAdjustA;
    private static int adjustModeA;
    private static int appliedAdjustB;
    private static int adjustModeB;
    private int tipX;
    private int tipY;
    private int tipWidth;
    private int tipHeight;
    private long highValue = 0L;
    private long lowValue = 0L;
    private Timer repeatTimer = null;
    int stepSize = 1;
    int repeatKey = -1;
    private IntList techIndexList = null;
    private static char[] selectedCodes = null;
    private int periodIndex = 0;
    protected int paramStart = 1;
    protected static final int[][] techParams = {
        //均线参数组
        {17, 3, 5, 10, 20, 0},
        //成交量均线参数组
        {1, 2, 5, 10, 0, 0},
        //MACD
        {2, 3, 12, 26, 9, 0},
        //KDJ
        {3, 3, 9, 3, 3, 0},
        //RSI
        {5, 2, 6, 12, 0, 0},
        //WR
        {7, 1, 14, 0, 0, 0},
        //VR
        {10, 1, 26, 0, 0, 0}
    };
    private String indicatorText =
            "K线均线\n成交量均线\nMACD\nKDJ\nRSI\nWR\nVR\n";

    /**
     * 返回一个分时或日线数据对象
     */
    public final RecordTable newPageState() {
        return new RecordCurrent();
    }

    /**
     * 返回请求附加参数
     */
    protected final String getFooterText() {
        if (AppConfig.extendedRequest) {
            return "||TEXT_COUNT=1000||KLINE_COUNT=-" +
                    ((AppConfig.screenWidth - 4) / 2 + getMaxMaPeriod());
        }
        return "";
    }

    /**
     * 画面切换
     */
    public final void showPage(char key, boolean needBack) {
        paramMode = false;
        switch (key) {
        case (char) HexinMidlet.PGID_EXIT:
            loadParams();
            paramMode = false;
            pageId = (char) HexinMidlet.PGID_EXIT;
            refreshPage();
            break;
        case (char) HexinMidlet.PGID_SAVECONFIG:
            //保存指标参数
            readParamValues();
            paramMode = false;
            periodIndex = 0;
            saveParams();
            sendRequest(HexinMidlet.REQUEST_SETVAR, "KLINE_COUNT=-" +
                    ((AppConfig.screenWidth - 4) / 2 + getMaxMaPeriod()), false);
            HexinMidlet.GetMidlet().ignoreNextPackage();
            pageId = key;
            super.refreshPage();
            break;
        case (char) HexinMidlet.PGID_TECHCONFIG:
            //显示指标参数设置页面
            super.prepareListPage();
            paramMode = true;
            periodIndex = 0;
            showParamPage();
            repaint();
            break;
        case (char) HexinMidlet.PGID_FULLSCREEN:
            layoutDirty = true;
            super.showPage((char) HexinMidlet.PGID_FULLSCREEN, true);
            break;
        default: {
            boolean isZhiShu = false;
            if (menuEnabled && !busy && key >= '\0' && key < AppConfig.pages.length) {
                if ((AppConfig.pages[key].attributes & 67108864) != 0) {
                    isZhiShu = true;
                }
            }
            super.showPage(key, needBack);
            if (key < AppConfig.pages.length) {
                prevPageId = pageId; //实时刷新请求的页面
            }
            if (menuOpen && showMenuOnKey) {
                hideMenu();
                clearMenu();
                showMenuOnKey = false;
            }
            if (isZhiShu) {
                return;
            }
            break;
        }
        }
        if (viewMode == 1 && !needBack && key < AppConfig.pages.length) {
            Record currNode = AppConfig.pages[pageId];
            displayMode = currNode.attributes & 393216;
            if (displayMode == 0) {
                //根据按键查找相应指标
                selectedKey = (char) findMatchingKey(AppConfig.pages[pageId], key, 256, 263);
                findMatchingKey(AppConfig.pages[pageId], key, 1, 35);
                findMatchingKey(AppConfig.pages[pageId], key, 272, 279);
                findMatchingKey(AppConfig.pages[pageId], key, 40, 45);
            }
        }
        if (AppConfig.pages.length <= key) {
            if (mainMenuEnabled && getPageIndex() == HexinMidlet.PGID_MAIN) {
                setSoftKeyLabels("菜单", "退出");
            }
            return;
        }
        Record currNode;
        int count;
        if ((count = (currNode = AppConfig.pages[key]).getLength()) > 0) {
            int codeCount = 0;
            final char[] codes = new char[50];
            for (int i = 0; i < count; ++i) {
                Record subNode;
                if ((subNode = AppConfig.pages[currNode.data[i]]).isFolder() ||
                        (asValue >= 0 && asValue < AppConfig.pages.length)) {
                    int subCount = subNode.getLength();
                    for (int k = 0; k < subCount; ++k) {
                        codes[codeCount++] = subNode.data[k];
                    }
                }
            }
            if (codeCount > 0) {
                selectedMenuIndex = key;
                selectedCodes = new char[codeCount];
                System.arraycopy(codes, 0, selectedCodes, 0, codeCount);
            }
            else {
                selectedMenuIndex = -1;
            }
        }
        else if (getCurrentNode().getLength() <= 0) {
            selectedMenuIndex = -1;
        }
        if (menuOpen) {
            setSoftKeyLabels("菜单", "退出");
            return;
        }
        if (selectedPage >= 0 && selectedPage < AppConfig.pages.length) {
            showPageSoftKeys();
            return;
        }
        if (selectedMenuIndex > 0) {
            setSoftKeyLabels("选项", "返回");
        }
    }

    /**
     * 处理功能键，退出还是菜单
     */
    protected final boolean handleKeyAction(int key) {
        if (!hasFlag(status, 2) && key == AppConfig.keySoftLeft &&
                selectedMenuIndex > 0 && !keyLocked) {
            popupOpen = true;
            selectedMenuIndex = pageId; //选项从页面的菜单开始,不留在上次的子菜单
            createMenu();
            setSoftKeyLabels("选择", "取消");
            repaint();
            return true;
        }
        if (getPageIndex() == HexinMidlet.PGID_MAIN && pendingKey != '\u0001' &&
                key == AppConfig.keySoftLeft && !keyLocked) {
            popupOpen = true;
            actionMenu = new PopupMenu(this, null, 0);
            actionMenu.setItems(AppConfig.mainMenuLabels, null);
            actionMenu.setItemIds(AppConfig.mainMenuIds);
            actionMenu.layout();
            setSoftKeyLabels("选择", "取消");
            repaint();
            return true;
        }
        if (getCurrentNode() != null && getCurrentNode().index == 764 &&
                key != AppConfig.keySoftRight) {
            //不处理返回按键
            return false;
        }
        if (canExit && !popupOpen && pageId == HexinMidlet.PGID_MAIN &&
                key == AppConfig.keySoftRight) {
            //分时图中退出程序
            quit(true);
            return true;
        }
        popupOpen = false;
        return super.handleKeyAction(key);
    }

    /**
     * 处理条目按键
     */
    public final boolean selectItem(short itemKey) {
        return super.selectItem(itemKey);
    }

    /**
     * 处理弹出菜单的按键
     */
    private boolean handlePopupKey(int key) {
        if (!popupOpen) {
            return false;
        }
        if (actionMenu.handleKey(key)) {
            if (key == AppConfig.keySelect || key == AppConfig.keySoftLeft) {
                int itemId = actionMenu.getSelectedId();
                if (!handleMenuItem(itemId)) {
                    popupOpen = false;
                    selectedMenuIndex = pageId; //菜单项已选定,不再停在子菜单(首页仍为菜单/退出)
                    repaint();
                    serviceRepaints();
                    suppressRepaint = true;
                    showPage((char) itemId, true);
                    suppressRepaint = false;
                }
                resetPopup();
                return true;
            }
            if (key == AppConfig.clearKey || key == AppConfig.keySoftRight) {
                popupOpen = false;
                if (getPageIndex() == HexinMidlet.PGID_MAIN) {
                    setSoftKeyLabels("菜单", "退出");
                }
                else if (selectedPage >= 0 && selectedPage < AppConfig.pages.length) {
                    showPageSoftKeys();
                }
                else {
                    setSoftKeyLabels("选项", "返回");
                }
            }
        }
        repaint();
        return true;
    }

    /**
     * 处理菜单项选择
     */
    protected final boolean handleMenuItem(final int menuId) {
        tipPending = false;
        boolean ret = false;
        final Record currNode;
        if ((currNode = AppConfig.findRecord(menuId)) != null) {
            if (currNode.index == 9996) {
                //显示指标说明
                recordPending = true;
                popupOpen = false;
                int type = pageType;
                if (viewMode == 1 && displayMode == 131072 && pageType == 14) {
                    type = 15;
                }
                String txt;
                try {
                    txt = loadText(buildHelpPath(type, "klin"));
                } catch (Exception e) {
                    txt = "暂无说明信息";
                }
                if (infoDialog == null) {
                    int dialogY = AppConfig.screenHeight - (AppConfig.screenHeight << 1) / 3;
                    int dialogHeight = AppConfig.screenHeight - dialogY;
                    unnamed.PositionedSize sz = new unnamed.PositionedSize(0, dialogY,
                            AppConfig.screenWidth, dialogHeight);
                    String[] menu = {"确定", "取消"};
                    infoDialog = new unnamed.MessageDialog(this, sz, menu, "指标说明", txt);
                }
                else {
                    infoDialog.setMessage(txt);
                }
                infoDialog.setBackdropPending(true);
                repaint();
                return true;
            }
            if (currNode.index == 9999) {
                popupOpen = false;
                showProductPage();
                return true;
            }
            switch (currNode.getType()) {
            case 4:
                if (!currNode.isLink() && !currNode.isHidden() && !currNode.isFolder()) {
                    break;
                }
                popupOpen = true;
                selectedMenuIndex = menuId;
                createMenu();
                setSoftKeyLabels("选择", "取消");
                repaint();
                ret = true;
                break;
            case 7:
                switch (currNode.attributes & 16711680) {
                case 0:
                case 196608:
                    if (getCurrentNode().index != 685 && getCurrentNode().index != 686) {
                        if (currNode.index == 9995 && pageType != 70) {
                            tipPending = true;
                            break;
                        }
                        if ((currNode.index != 3719 && currNode.index != 5011) || pageType == 70) {
                            break;
                        }
                        techChanged = true;
                        pageType = 70;
                        Record node;
                        if ((node = getCurrentNode()) != null && (node.attributes & 393216) == 0) {
                            onNodeChanged(node);
                        }
                        break;
                    }
                    if (currNode.index == 2034) {
                        if (getCurrentNode().index == 685) {
                            setTechMode(65);
                        }
                        else if (getCurrentNode().index == 686) {
                            setTechMode(66);
                        }
                        ret = true;
                        popupOpen = false;
                        setSoftKeyLabels("选项", "返回");
                        repaint();
                    }
                    break;
                case 327680: {
                    int code;
                    if ((code = currNode.attributes & 65535) > 0 && code <= 52 || code == 65 ||
                            code == 66 || code == 67 || code == 68) {
                        if (viewMode == 1 && displayMode == 131072) {
                            if (code != 50 && code != 51) {
                                if (code != 65) {
                                    code = 14;
                                }
                            }
                            else if (code == 50 && !getCurrentNode().isIndex()) {
                                code = 51;
                            }
                        }
                        if (code != 67 && code != 68) {
                            if (isSingle && code == 1) {
                                code = 2;
                            }
                            else if (41 == code || 47 == code) {
                                code = 47;
                                if (getCurrentNode().isIndex()) {
                                    code = 41;
                                }
                            }
                        }
                        else if (code == 68 && topPane != null && topPane.overlay) {
                            topPane.overlay = false;
                        }
                        setTechMode(code);
                        setSoftKeyLabels("选项", "返回");
                        popupOpen = false;
                        repaint();
                    }
                    else if (code >= 272 && code <= 279) {
                        //主图快捷键
                        applyAdjustMenu(code);
                        popupOpen = false;
                        setSoftKeyLabels("选项", "返回");
                        repaint();
                    }
                    else if (code >= 256 && code <= 263) {
                        showOverlay = hasOverlayData() && topPane != null && topPane.overlay;
                        popupOpen = false;
                        //画面转换快捷键
                        showPage((char) menuId, true);
                    }
                    else {
                        popupOpen = false;
                        setSoftKeyLabels("选项", "返回");
                    }
                    ret = true;
                    break;
                }
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
        return ret;
    }

    /**
     * 画主菜单,空实现,MainCanvas画面不画主菜单
     */
    protected final void paintMenuBar(Graphics g) {
    }

    /**
     * 查找和传入的键值匹配Item的索引
     */
    private int findMatchingKey(Record currNode, int nodeIndex, int first, int last) {
        if (currNode.data != null) {
            for (int i = 0; i < currNode.getLength(); ++i) {
                matchChar = (char) nodeIndex;
                int found;
                if ((found = findMatchingKey(AppConfig.pages[currNode.data[i]], currNode.data[i], first, last)) != -1) {
                    return found;
                }
            }
        }
        int leafKey;
        if (AppConfig.pages[nodeIndex].hasFlags(327680) &&
                (leafKey = AppConfig.pages[nodeIndex].attributes & 0xffff) >= first && leafKey <= last) {
            return matchChar;
        }
        return -1;
    }

    /**
     * 画分时、K线等
     */
    public final void paintPage(Graphics g) {
        switch (viewMode) {
        case 1: {
            paintHeader(g);
            if (currentStock != null) {
                final RecordCurrent stock = currentStock;
                if ((status & 4) != 0) {
                    status |= 1;
                    status &= ~4;
                    HexinMidlet.Cancel(HexinMidlet.TIMER_BUTTON);
                }
                try {
                    if (topImage != null && bottomImage != null) {
                        if (displayMode != 262144 && displayMode != 393216 &&
                                (displayMode != 131072 || !isSingle)) {
                            g.drawImage(topImage, 0, yBounds[0], Graphics.TOP | Graphics.LEFT);
                            g.drawImage(bottomImage, 0, yBounds[2], Graphics.TOP | Graphics.LEFT);
                        }
                        else {
                            g.setColor(0);
                            g.fillRect(0, yBounds[0], topImage.getWidth(), topImage.getHeight());
                            g.drawImage(topImage, 0, yBounds[0], Graphics.TOP | Graphics.LEFT);
                        }
                        if (stock != null && topPane != null) {
                            RecordCurrent overlay = stock.overlay;
                            boolean hasOverlay = topPane.overlay && overlay != null;
                            boolean forecast = canEditInput();
                            boolean locked = hasOverlay && overlay.locked || forecast && stock.locked;
                            if (locked) {
                                //付费内容加遮罩
                                if (getCurrentNode() != null && getCurrentNode().isSelectable()) {
                                    HexinMidlet.Cancel(10);
                                }
                                final int width = AppConfig.screenWidth / 3;
                                final int height = topImage.getHeight() - 2;
                                final int x = AppConfig.screenWidth - width;
                                final int y = yBounds[0] + 1;
                                g.setColor(1966080);
                                if (!forecast) {
                                    OptionRenderer.fillTranslucent(g, x, y, width, height, 208);
                                }
                                if (pageType == 70 || bottomPane.getType() == 67) {
                                    final int height2 = bottomImage.getHeight() - 2;
                                    final int y2 = yBounds[2] + 1;
                                    OptionRenderer.fillTranslucent(g, x, y2, width, height2, 208);
                                    g.setColor(11842740);
                                    int cx = x + width / 2;
                                    int cy = y2 + (height2 / 2 - 2);
                                    g.drawString("付费后", cx, cy, Graphics.BOTTOM | Graphics.HCENTER);
                                    cy += 2;
                                    g.drawString("可见", cx, cy, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                        }
                        if (displayMode == 0) {
                            //画K线图文字
                            if (Pane.count > 0 && currentStock != null && currentStock.data != null) {
                                long[][] data = currentStock.data;
                                final int cursor = getCursorX();
                                topPane.setFormat(4, currentStock.decimals);
                                final Font prev = g.getFont();
                                final Font f = AppConfig.getFont();
                                g.setFont(f);
                                int lockX = AppConfig.screenWidth - AppConfig.screenWidth / 3;
                                boolean hideBottom = canEditInput() && currentStock.locked &&
                                        pageType == 70 && cursor >= lockX;
                                for (int row = 0; row < 2; row++) {
                                    int x = xBounds[0];
                                    boolean hideValues = false;
                                    Pane pane;
                                    int y;
                                    if (row == 0) {
                                        pane = topPane;
                                        y = yBounds[0];
                                    }
                                    else {
                                        pane = bottomPane;
                                        y = yBounds[2];
                                        if (pageType >= 40 && pageType < 52) {
                                            hideValues = compareData != null && compareData.indicatorData != null;
                                        }
                                    }
                                    int point;
                                    if ((point = Pane.cursor) < Pane.start || point >= Pane.count) {
                                        point = Pane.count - 1;
                                    }
                                    boolean first = true;
                                    if (pane.values != null && pane.values.length == pane.lineCount) {
                                        for (int j = 0; j < pane.lineCount; j++) {
                                            long[] lineValues = pane.values[j];
                                            String title = pane.titles[j];
                                            if (lineValues == null || title == null || "".equals(title)) {
                                                break;
                                            }
                                            String valueStr = "";
                                            if (!hideValues && (!hideBottom || row != 1)) {
                                                if (pane.type != 67 && pane.type != 70) {
                                                    title = title + ":";
                                                    if (pane.type == 1) {
                                                        long value;
                                                        if (first) {
                                                            --j;
                                                            value = data[point][0];
                                                            if (point > 0 && data[point][2] > data[point - 1][2]) {
                                                                g.setColor(16711680);
                                                            }
                                                            else {
                                                                g.setColor(65280);
                                                            }
                                                            title = "V:";
                                                            first = false;
                                                        }
                                                        else {
                                                            value = lineValues[point];
                                                            g.setColor(pane.colors[j]);
                                                        }
                                                        if (value == Pane.NONE) {
                                                            break;
                                                        }
                                                        valueStr = formatVolume(value / 100L, pane.digits, pane.decimals) + "手";
                                                    }
                                                    else if (pane.type == 45) {
                                                        if (pane.linePeriods[j] <= 0) {
                                                            continue;
                                                        }
                                                        long value;
                                                        if ((value = lineValues[point]) == Pane.NONE) {
                                                            break;
                                                        }
                                                        g.setColor(pane.colors[j]);
                                                        valueStr = StringUtil.format(value, 4, 0);
                                                    }
                                                    else if (row == 1 && (pane.type == 40 || pane.type == 44 ||
                                                            pane.type == 41 || pane.type == 47 || pane.type == 43)) {
                                                        if (pane.linePeriods[j] <= 0) {
                                                            continue;
                                                        }
                                                        int shift = 4;
                                                        int decimals = 1;
                                                        g.setColor(pane.colors[j]);
                                                        if (pane.type == 44) {
                                                            shift = 4;
                                                        }
                                                        if (pane.type == 40 || pane.type == 41 || pane.type == 47) {
                                                            shift = 6;
                                                        }
                                                        long value;
                                                        if ((value = lineValues[point]) == Pane.NONE) {
                                                            break;
                                                        }
                                                        if (pane.type == 41 || pane.type == 47) {
                                                            decimals = 2;
                                                            pane.decimals = 2;
                                                            if (row == 1 && j == 0) {
                                                                if (value >= 0L) {
                                                                    g.setColor(16711680);
                                                                }
                                                                else {
                                                                    g.setColor(65280);
                                                                }
                                                            }
                                                        }
                                                        if (value < 0L) {
                                                            value = Math.abs(value);
                                                            valueStr = "-";
                                                        }
                                                        if (j == 1 && pane.type == 40) {
                                                            valueStr = valueStr + StringUtil.format(value, 3, 1) + "%";
                                                        }
                                                        else if (value > StringUtil.powers[13]) {
                                                            valueStr = valueStr + StringUtil.format(value, shift + 8, decimals) + "亿";
                                                        }
                                                        else if (value > StringUtil.powers[12]) {
                                                            valueStr = valueStr + StringUtil.format(value, shift + 8, 2) + "亿";
                                                        }
                                                        else if (value > StringUtil.powers[10]) {
                                                            if (pane.type == 41) {
                                                                valueStr = valueStr + StringUtil.format(value, shift + 4, decimals) + "亿";
                                                            }
                                                            else {
                                                                valueStr = valueStr + StringUtil.format(value, shift + 4, decimals) + "万";
                                                            }
                                                        }
                                                        else if (value > StringUtil.powers[9]) {
                                                            if (pane.type == 41) {
                                                                valueStr = valueStr + StringUtil.format(value, shift + 4, decimals) + "亿";
                                                            }
                                                            else {
                                                                valueStr = valueStr + StringUtil.format(value, shift + 4, decimals) + "万";
                                                            }
                                                        }
                                                        else if (pane.type == 47) {
                                                            valueStr = valueStr + StringUtil.format(value, pane.digits + 5, pane.decimals);
                                                        }
                                                        else {
                                                            valueStr = valueStr + StringUtil.format(value, shift + 2, pane.decimals);
                                                        }
                                                    }
                                                    else {
                                                        if (pane.linePeriods[j] <= 0) {
                                                            continue;
                                                        }
                                                        long value;
                                                        if ((value = lineValues[point]) == Pane.NONE) {
                                                            break;
                                                        }
                                                        g.setColor(pane.colors[j]);
                                                        valueStr = formatVolume(value, pane.digits, pane.decimals);
                                                    }
                                                }
                                                else {
                                                    g.setColor(pane.colors[j]);
                                                }
                                            }
                                            else {
                                                valueStr = !hideValues ? "" : ":--";
                                                if (!hideValues) {
                                                    g.setColor(pane.colors[j]);
                                                }
                                            }
                                            if (valueStr != null) {
                                                title = title + valueStr;
                                            }
                                            int w = g.getFont().stringWidth(title);
                                            if (x + w < AppConfig.screenWidth) {
                                                g.drawString(title, x, y, Graphics.BOTTOM | Graphics.LEFT);
                                            }
                                            x += w + 2;
                                            if (pane.type == 4 || pane.type == 7 || pane.type == 12) {
                                                break;
                                            }
                                        }
                                    }
                                }
                                g.setColor(16711680);
                                String startLabel;
                                if ((startLabel = String.valueOf(data[getVisibleStart()][1])).length() > 8) {
                                    startLabel = startLabel.substring(startLabel.length() - 8, startLabel.length());
                                }
                                g.drawString(startLabel, xBounds[0], yBounds[3], Graphics.TOP | Graphics.LEFT);
                                String endLabel;
                                if ((endLabel = String.valueOf(data[Pane.count - 1][1])).length() > 8) {
                                    endLabel = endLabel.substring(endLabel.length() - 8, endLabel.length());
                                }
                                g.drawString(endLabel, xBounds[1], yBounds[3], Graphics.TOP | Graphics.RIGHT);
                                if (cursorActive && Pane.cursor >= 0 && cursor > 0) {
                                    final int digitWidth = f.charWidth('8');
                                    final int lineHeight = f.getHeight();
                                    final long prevClose = (Pane.cursor > 0) ? data[Pane.cursor - 1][2] : data[Pane.cursor][2];
                                    final int decimals = currentStock.decimals;
                                    tipWidth = Math.max(f.stringWidth("新 +7654.32"), digitWidth << 3) + 2;
                                    if (!getCurrentNode().isIndex() && getCurrentNode().index != 686) {
                                        tipHeight = lineHeight * 6;
                                    }
                                    else {
                                        tipHeight = lineHeight * 5;
                                    }
                                    long last;
                                    String pct;
                                    if ((last = data[Pane.cursor][2]) > 0L &&
                                            Integer.parseInt((pct = StringUtil.format((last - prevClose) * 1000000L / prevClose, 4, 2))
                                                    .substring(0, pct.indexOf("."))) <= -100) {
                                        tipWidth += digitWidth;
                                    }
                                    if (prevClose > 0L) {
                                        int w = g.getFont().stringWidth(StringUtil.format(prevClose, 4, decimals)) + digitWidth * 2 + 2;
                                        tipWidth = Math.max(tipWidth, w);
                                    }
                                    int y = tipY;
                                    int x;
                                    if (cursor < AppConfig.screenWidth / 2) {
                                        x = xBounds[1] - tipWidth - 2;
                                    }
                                    else {
                                        x = xBounds[0];
                                    }
                                    final int right = x + tipWidth;
                                    tipX = x;
                                    g.setColor(16711680);
                                    g.drawRect(x + 1, y + 1, tipWidth, tipHeight);
                                    g.setColor(0);
                                    if (!AppConfig.alphaSupported) {
                                        g.setColor(0);
                                        g.fillRect(x + 2, y + 2, tipWidth - 1, tipHeight - 1);
                                    }
                                    else {
                                        OptionRenderer.fillTranslucent(g, x + 2, y + 2, tipWidth - 1, tipHeight - 1, 208);
                                    }
                                    paintCrossLine(g, cursor + Pane.barWidths[Pane.scale] / 2);
                                    x += 2;
                                    y += 2;
                                    g.setColor(16777215);
                                    g.drawString("开", x, y, Graphics.TOP | Graphics.LEFT);
                                    if (data[Pane.cursor].length <= 5) {
                                        break;
                                    }
                                    long open;
                                    String openText;
                                    if ((open = data[Pane.cursor][5]) != 0L) {
                                        openText = StringUtil.format(open, 4, decimals);
                                        g.setColor(open > prevClose ? 16711680 : 65280);
                                    }
                                    else {
                                        openText = "-";
                                        g.setColor(13158600);
                                    }
                                    g.drawString(openText, right, y, Graphics.TOP | Graphics.RIGHT);
                                    y += lineHeight;
                                    g.setColor(16777215);
                                    g.drawString("高", x, y, Graphics.TOP | Graphics.LEFT);
                                    long high;
                                    String highText;
                                    if ((high = data[Pane.cursor][3]) != 0L) {
                                        highText = StringUtil.format(high, 4, decimals);
                                        g.setColor(high > prevClose ? 16711680 : 65280);
                                    }
                                    else {
                                        highText = "-";
                                        g.setColor(13158600);
                                    }
                                    g.drawString(highText, right, y, Graphics.TOP | Graphics.RIGHT);
                                    y += lineHeight;
                                    g.setColor(16777215);
                                    g.drawString("低", x, y, Graphics.TOP | Graphics.LEFT);
                                    long low;
                                    String lowText;
                                    if ((low = data[Pane.cursor][4]) != 0L) {
                                        lowText = StringUtil.format(low, 4, decimals);
                                        g.setColor(low > prevClose ? 16711680 : 65280);
                                    }
                                    else {
                                        lowText = "-";
                                        g.setColor(13158600);
                                    }
                                    g.drawString(lowText, right, y, Graphics.TOP | Graphics.RIGHT);
                                    y += lineHeight;
                                    g.setColor(16777215);
                                    g.drawString("收", x, y, Graphics.TOP | Graphics.LEFT);
                                    long close;
                                    String closeText;
                                    if ((close = data[Pane.cursor][2]) != 0L) {
                                        closeText = StringUtil.format(close, 4, decimals);
                                        g.setColor(close > prevClose ? 16711680 : 65280);
                                    }
                                    else {
                                        closeText = "-";
                                        g.setColor(13158600);
                                    }
                                    g.drawString(closeText, right, y, Graphics.TOP | Graphics.RIGHT);
                                    y += lineHeight;
                                    g.setColor(16777215);
                                    g.drawString("幅", x, y, Graphics.TOP | Graphics.LEFT);
                                    String pctText;
                                    if (close != 0L) {
                                        pctText = StringUtil.format((close - prevClose) * 1000000L / prevClose, 4, 2) + "%";
                                        if (close >= prevClose) {
                                            pctText = "+" + pctText;
                                        }
                                        if (close == prevClose) {
                                            g.setColor(16777215);
                                        }
                                        else {
                                            g.setColor(close > prevClose ? 16711680 : 65280);
                                        }
                                    }
                                    else {
                                        pctText = "-";
                                        g.setColor(13158600);
                                    }
                                    g.drawString(pctText, right, y, Graphics.TOP | Graphics.RIGHT);
                                    y += lineHeight;
                                    if (!getCurrentNode().isIndex() && getCurrentNode().index != 686) {
                                        //换手率
                                        g.setColor(16777215);
                                        g.drawString("换", x, y, Graphics.TOP | Graphics.LEFT);
                                        g.setColor(16777215);
                                        if (data[Pane.cursor][6] > 0L) {
                                            final String rate = StringUtil.format(data[Pane.cursor][0] * 100L /
                                                    (data[Pane.cursor][6] / 10000L), 4, 2);
                                            g.drawString(rate + "%", right, y, Graphics.TOP | Graphics.RIGHT);
                                        }
                                        else {
                                            g.drawString("--", right, y, Graphics.TOP | Graphics.RIGHT);
                                        }
                                    }
                                }
                                if (cursorActive) {
                                    String time;
                                    if ((time = String.valueOf(data[Pane.cursor][1])).length() > 8) {
                                        time = time.substring(time.length() - 8, time.length());
                                    }
                                    paintLabelBox(g, cursor, time);
                                }
                                g.setFont(prev);
                            }
                            break;
                        }
                        if (displayMode == 131072) {
                            paintIntradayText(g);
                            break;
                        }
                        if (displayMode != 262144 && displayMode != 393216) {
                            break;
                        }
                        if (Pane.count > 0) {
                            final long[][] data = currentStock.data;
                            final int cursor = getCursorX();
                            topPane.setFormat(4, currentStock.decimals);
                            final Font prev = g.getFont();
                            final Font f = AppConfig.getFont();
                            g.setFont(f);
                            final int titleX = xBounds[0];
                            final int titleY = yBounds[0];
                            final int labelY = yBounds[3];
                            int point;
                            if ((point = Pane.cursor) < Pane.start || point >= Pane.count) {
                                point = Pane.count - 1;
                            }
                            if (topPane.titles[0] != null && !topPane.titles[0].equals("")) {
                                if (topPane.type == 19) {
                                    long value = data[point][0];
                                    String text = topPane.titles[0] + ":" +
                                            StringUtil.format(value, topPane.digits, topPane.decimals);
                                    g.setColor(topPane.colors[0]);
                                    g.drawString(text, titleX, titleY, Graphics.BOTTOM | Graphics.LEFT);
                                }
                                else if (topPane.type == 20) {
                                    long value = data[point][0];
                                    String firstText = topPane.titles[0] + ":" +
                                            StringUtil.format(value, topPane.digits, topPane.decimals);
                                    g.setColor(topPane.colors[0]);
                                    g.drawString(firstText, titleX, titleY, Graphics.BOTTOM | Graphics.LEFT);
                                    final int secondX = titleX + (g.getFont().stringWidth(firstText) + 4);
                                    long secondValue = data[point][2];
                                    String secondStr = StringUtil.format(secondValue, topPane.digits, topPane.decimals);
                                    String secondText = topPane.secondTitle + ":" + secondStr.substring(0, secondStr.indexOf('.'));
                                    g.setColor(topPane.colors[1]);
                                    g.drawString(secondText, secondX, titleY, Graphics.BOTTOM | Graphics.LEFT);
                                }
                                g.setColor(16711680);
                                g.drawString("" + data[getVisibleStart()][1], xBounds[0], labelY, Graphics.TOP | Graphics.LEFT);
                                g.drawString("" + data[Pane.count - 1][1], xBounds[1], labelY, Graphics.TOP | Graphics.RIGHT);
                                if (cursorActive && Pane.cursor >= 0 && cursor > 0) {
                                    final int digitWidth = f.charWidth('8');
                                    final int lineHeight = f.getHeight();
                                    final long prevValue = (Pane.cursor > 0) ? data[Pane.cursor - 1][0] : data[Pane.cursor][0];
                                    tipWidth = Math.max(f.stringWidth("新7654.32"), digitWidth << 3) + 2;
                                    tipHeight = lineHeight << 2;
                                    long cur;
                                    String pct;
                                    if ((cur = data[Pane.cursor][0]) > 0L &&
                                            Integer.parseInt((pct = StringUtil.format((cur - prevValue) * 1000000L / prevValue, 4, 2))
                                                    .substring(0, pct.indexOf("."))) <= -100) {
                                        tipWidth += digitWidth;
                                    }
                                    int y = tipY;
                                    final int decimals = currentStock.decimals;
                                    int x;
                                    if (cursor < AppConfig.screenWidth / 2) {
                                        x = xBounds[1] - tipWidth - 2;
                                    }
                                    else {
                                        x = xBounds[0];
                                    }
                                    final int right = x + tipWidth;
                                    tipX = x;
                                    g.setColor(16711680);
                                    g.drawRect(x + 1, y + 1, tipWidth, tipHeight);
                                    g.setColor(0);
                                    OptionRenderer.fillTranslucent(g, x + 2, y + 2, tipWidth - 1, tipHeight - 1, 208);
                                    x += 2;
                                    y += 2;
                                    g.setColor(16777215);
                                    g.drawString("值", x, y, Graphics.TOP | Graphics.LEFT);
                                    long value;
                                    String valueText;
                                    if ((value = data[Pane.cursor][0]) != 0L) {
                                        valueText = StringUtil.format(value, 4, decimals);
                                        g.setColor(value > prevValue ? 16711680 : 65280);
                                    }
                                    else {
                                        valueText = "-";
                                        g.setColor(13158600);
                                    }
                                    g.drawString(valueText, right, y, Graphics.TOP | Graphics.RIGHT);
                                    y += lineHeight;
                                    g.setColor(16777215);
                                    g.drawString("昨", x, y, Graphics.TOP | Graphics.LEFT);
                                    String prevText;
                                    if (value != 0L) {
                                        prevText = StringUtil.format(prevValue, 4, decimals);
                                    }
                                    else {
                                        prevText = "-";
                                        g.setColor(13158600);
                                    }
                                    g.drawString(prevText, right, y, Graphics.TOP | Graphics.RIGHT);
                                    y += lineHeight;
                                    g.setColor(16777215);
                                    g.drawString("增", x, y, Graphics.TOP | Graphics.LEFT);
                                    String changeText;
                                    if (value != 0L) {
                                        changeText = StringUtil.format(value - prevValue, 4, decimals);
                                        g.setColor(value > prevValue ? 16711680 : 65280);
                                    }
                                    else {
                                        changeText = "-";
                                        g.setColor(13158600);
                                    }
                                    g.drawString(changeText, right, y, Graphics.TOP | Graphics.RIGHT);
                                    y += lineHeight;
                                    g.setColor(16777215);
                                    g.drawString("幅", x, y, Graphics.TOP | Graphics.LEFT);
                                    String pctText;
                                    if (value != 0L) {
                                        pctText = StringUtil.format((value - prevValue) * 1000000L / prevValue, 4, 2) + "%";
                                        g.setColor(value > prevValue ? 16711680 : 65280);
                                    }
                                    else {
                                        pctText = "-";
                                        g.setColor(13158600);
                                    }
                                    g.drawString(pctText, right, y, Graphics.TOP | Graphics.RIGHT);
                                }
                                if (cursorActive) {
                                    paintCrossLine(g, cursor);
                                    paintLabelBox(g, cursor, "" + data[point][1]);
                                }
                                g.setFont(prev);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            break;
        }
        default:
            super.paintPage(g);
            break;
        }

        //标题栏上的刷新按钮
        String buttonText = null;
        if (titleButton == null) {
            titleButton = new Button(0, 0, 0, 0);
        }
        titleButton.setActionId(0);
        titleButton.setVisible(true);
        Record node;
        if ((node = getCurrentNode()) != null) {
            if ((0x3f & node.options) == 7) {
                buttonText = "#刷新";
                titleButton.setActionId(16);
            }
            else if ((0x3f & node.options) == 10) {
                titleButton.setActionId(19);
            }
            else {
                titleButton.setVisible(false);
            }
        }
        else {
            titleButton.setVisible(false);
        }
        titleButton.setText(buttonText);
        if (titleButton.isVisible() && buttonText != null) {
            final int[] size;
            final int width = (size = titleButton.measure(0))[0];
            final int height = size[1];
            final int x = AppConfig.screenWidth - width - 2;
            final int y = (AppConfig.getTitleHeight() - height) / 2;
            titleButton.setBounds(x, y, width, height);
        }
        titleButton.paint(g);
    }

    /**
     * 构造函数，读取指标参数并初始化画图区域
     */
    public MainCanvas(Display d) {
        super(d);
        loadParams();
        initClipRect();
    }

    /**
     * 重写父类处理行情数据包的方法，增加分时、K线数据的处理
     */
    public final synchronized void applyPageData(int curPageIndex, char pid,
                                                 RecordTable package_) {
        if (package_.getDataType() != 2) {
            super.applyPageData(curPageIndex, pid, package_);
            int step = 0;
            try {
                if (package_.getDataType() != 1) {
                    return;
                }
                RecordCurrent page = (RecordCurrent) package_;
                contentView.setRows(page.rows);
                contentView.rowCount = page.rowCount;
                step = 1;
                if (page.getTitle() != null) {
                    step = 2;
                    contentView.setTitleVisible(true);
                    contentView.setTitle(page.getTitle());
                }
                else {
                    contentView.setTitleVisible(false);
                }
                step = 3;
                if (contentView instanceof unnamed.TableView) {
                    step = 4;
                    unnamed.TableView table = (unnamed.TableView) contentView;
                    step = 5;
                    table.setTable(page.headers, page.cells, page.columnColors, page.columnFlags);
                    step = 6;
                    table.refresh();
                }
                else if (contentView instanceof unnamed.ListView) {
                    step = 7;
                    unnamed.ListView list = (unnamed.ListView) contentView;
                    step = 8;
                    list.refresh();
                }
                else {
                    if (!(contentView instanceof unnamed.TextView)) {
                        if (contentView instanceof unnamed.DetailView) {
                            step = 10;
                            ((unnamed.DetailView) contentView).setScroll(page.scrollX, page.scrollY);
                            ((unnamed.DetailView) contentView).loadRows(page.rows);
                        }
                        return;
                    }
                    step = 9;
                    ((unnamed.TextView) contentView).setBody(page.getBody());
                }
            } catch (Exception e) {
                showConfirm("异常9-" + step, "数据处理出错,请退出程序重试！" + e.toString());
            }
            return;
        }
        //分时、K线数据包
        dataReceived = true;
        this.currentPageIndex = curPageIndex;
        RecordCurrent newPage = (RecordCurrent) package_;
        if (pid != pageId) {
            showPage(pid, false);
        }
        boolean updated = false;
        boolean compareLoaded = false;
        try {
            if (newPage.position != 0L) {
                Math.abs((int) newPage.position);
            }
            final boolean overlayChanged = currentStock != null &&
                                    currentStock.isOverlay != newPage.isOverlay &&
                                    (currentStock.isOverlay || newPage.isOverlay);
            final boolean compareChanged = currentStock != null &&
                                       currentStock.isCompare != newPage.isCompare &&
                                       (currentStock.isCompare || newPage.isCompare);
            boolean reloadAll = false;
            if (currentStock != null && !compareChanged && !overlayChanged &&
                    (HexinMidlet.GetMidlet().getLastPackageID() == -1 ||
                     currentDataId == newPage.dataId && currentDataId != -1L)) {
                //处理更新数据
                updated = true;
                if (displayMode == 131072) {
                    currentStock.appendRange(newPage, newPage.getStartRow(), newPage.getCount());
                }
                else if (displayMode == 0) {
                    currentStock.append(newPage);
                }
                if (Pane.cursor == Pane.count - 1 || !cursorActive) {
                    Pane.cursor = currentStock.getCount() - 1;
                }
            }
            else if (newPage.isCompare) {
                compareLoaded = true;
                waitingTech = false;
                if (pageType == 51 || pageType == 50) {
                    currentStock = newPage;
                }
                updateCompareData(newPage);
                currentStock.pendingCount--;
                if (displayMode != 131072) {
                    topPane.calculate(currentStock);
                    topPane.updateRange(currentStock);
                    repaintPending = true;
                    redrawCharts();
                    return;
                }
            }
            else {
                if (newPage.isOverlay) {
                    //叠加指标数据
                    showOverlay = false;
                    updateOverlayData(newPage);
                    redrawCharts();
                    return;
                }
                //正常加载
                Pane.reset();
                currentStock = newPage;
                currentDataId = currentStock.dataId;
                applyPriceFactor(currentStock.data, 0,
                        currentStock.getCount(), currentStock.factorsA, 0, adjustModeA);
                applyPriceFactorB(currentStock.data, 0,
                        currentStock.getCount(), currentStock.factorsB, 0, adjustModeB);
                reloadAll = true;
                if (skipNextReload) {
                    skipNextReload = false;
                }
                else {
                    Pane.cursor = currentStock.getCount() - 1;
                    if (displayMode == 131072) {
                        Pane.start = 0;
                    }
                    else {
                        compareData = null;
                        Pane.start = Pane.cursor;
                    }
                    cursorActive = false;
                    tipX = xBounds[0];
                    tipY = yBounds[0];
                }
            }
            final int rowCount = currentStock.getCount();
            if (Pane.count != rowCount) {
                Pane.capacity = Math.max(currentStock.capacity, rowCount);
                computeXPositions();
                topPane.setCount(rowCount);
                bottomPane.setCount(rowCount);
            }
            Pane.count = rowCount;
            if (topPane != null) {
                Pane.count = rowCount;
                topPane.setCount(rowCount);
                topPane.calculate(currentStock);
                topPane.updateRange(currentStock);
                if (displayMode == 131072) {
                    final long preClose = currentStock.preClose;
                    final long maxDelta = Math.max(topPane.maxValue - preClose, preClose - topPane.minValue);
                    topPane.maxValue = preClose + maxDelta;
                    topPane.minValue = preClose - maxDelta;
                    titleText = currentStock.name + "" + currentStock.code;
                    highValue = newPage.high > 0L ? newPage.high : topPane.maxValue;
                    lowValue = newPage.low > 0L ? newPage.low : topPane.minValue;
                }
                else if (displayMode == 0) {
                    titleText = currentStock.name;
                    titleText = titleText + "-" + periodLabels[(int) currentStock.period];
                }
                else if (displayMode == 262144 || displayMode == 393216) {
                    titleText = currentStock.name + " " + currentStock.code;
                }
            }
            if (bottomPane != null) {
                if (pageType >= 40 && pageType <= 52 && !updated && !compareLoaded) {
                    //技术指标需要重新请求
                    setTechMode(pageType);
                }
                if (pageType < 40 || pageType > 47 || !updated) {
                    bottomPane.setCount(rowCount);
                    bottomPane.calculate(currentStock);
                    bottomPane.updateRange(currentStock);
                }
            }
            if (!showOverlay && (pageType != 67 || tipPending) || waitingTech && !compareLoaded) {
                if (tipPending && pageType != 70) {
                    tipPending = false;
                    requestForecastTech(true);
                }
            }
            else {
                showOverlay = false;
                if (getCurrentNode().isIndex() && displayMode == 0) {
                    requestForecastTech(false);
                }
            }
            if (currentStock.single) {
                if (displayMode == 0) {
                    setTechMode(2);
                    layoutDirty = true;
                }
                else if (displayMode == 131072) {
                    layoutDirty = true;
                }
            }
            else {
                layoutDirty = true;
            }
            if (displayMode == 0 && reloadAll && AppConfig.firstKline) {
                //第一次需要绘制K线指标
                AppConfig.firstKline = false;
                applyAdjustMenu(273);
            }
            isSingle = currentStock.single || displayMode == 262144 || displayMode == 393216;
            repaintPending = true;
            redrawCharts();
        } catch (Exception ex) {
            showConfirm("异常9", "数据处理出错,请退出程序重试！" + ex.toString());
        }
    }

    /**
     * 请求QKX指标数据
     */
    private void requestForecastTech(final boolean mask) {
        this.pageType = 67;
        final String techName = getTechName(67);
        String params = "tech=" + techName;
        if (mask) {
            params = params + "\r\nmask=1\r\n";
        }
        this.sendRequest(HexinMidlet.REQUEST_COMMAND_REALTIME | HexinMidlet.REQUEST_COMMAND | this.getPageIndex(), params, true);
    }

    /**
     * 更新与A股数据对应的B股数据{与A数据的日期对齐}
     * @param data RecordCurrent B指标数据
     */
    private void updateCompareData(RecordCurrent data) {
        compareData = data;
        if (currentStock == null || currentStock.data == null ||
            currentStock.data.length <= 0) {
            return;
        }
        final int aLen = currentStock.data.length;
        if (compareData == null || compareData.data == null ||
            compareData.data.length <= 0) {
            return;
        }
        final int bLen = compareData.data[0].length;
        if (currentStock != compareData) {
            final long[][] tmpA = new long[aLen][bLen];
            for (int i = 0; i < aLen; ++i) {
                boolean matched = false;
                for (int j = 0; j < compareData.data.length; ++j) {
                    if (currentStock.data[i][1] == compareData.data[j][1]) {
                        System.arraycopy(compareData.data[j], 0, tmpA[i], 0, bLen);
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    for (int k = 0; k < bLen; ++k) {
                        if (k == 1) {
                            tmpA[i][k] = currentStock.data[i][k];
                        }
                        else {
                            tmpA[i][k] = Integer.MIN_VALUE;
                        }
                    }
                }
            }
            compareData.data = tmpA;
            compareData.rowCount = aLen;
        }
        bottomPane.setCount(currentStock.getCount());
        bottomPane.calculate(compareData);
        bottomPane.updateRange(compareData);
    }

    /**
     * 更新与A股数据对应的叠加指标数据{与A数据的日期对齐}
     * @param data RecordCurrent 叠加指标数据
     */
    private void updateOverlayData(RecordCurrent data) {
        overlayData = data;
        if (currentStock == null || currentStock.overlay == overlayData) {
            return;
        }
        final int aLen = currentStock.data.length;
        final int cLen = overlayData.data.length;
        final int subLen = aLen - cLen;
        if (subLen > 0) {
            final long[][] tmp = new long[aLen][overlayData.getColumnCount()];
            for (int i = 0; i < subLen; ++i) {
                tmp[i][0] = 0L;
                tmp[i][1] = currentStock.data[i][1];
            }
            System.arraycopy(overlayData.data, 0, tmp, subLen, cLen);
            overlayData.data = tmp;
        }
        else if (subLen < 0) {
            final long[][] tmp = new long[aLen][overlayData.getColumnCount()];
            System.arraycopy(overlayData.data, -subLen, tmp, 0, aLen);
            overlayData.data = tmp;
        }
        long date, overlayDate;
        for (int i = 0; i < aLen; ++i) {
            date = currentStock.data[i][1];
            overlayDate = overlayData.data[i][1];
            if (overlayDate != date) {
                overlayData.data[i][0] = 0L;
                overlayData.data[i][1] = date;
            }
        }
        currentStock.overlay = overlayData;
        topPane.overlay = true;
        if (bottomPane.type != 67) {
            bottomPane.setType(67);
            bottomPane.setCount(Pane.count);
        }
    }

    private int changeScale(final int scale, final boolean b) {
        Pane.scale = 1;
        if (Pane.scale >= Pane.barWidths.length) {
            Pane.scale = Pane.barWidths.length - 1;
        }
        this.computeXPositions();
        return Pane.visibleCount;
    }

    //计算各数据点的横坐标
    private void computeXPositions() {
        final int width = this.xBounds[1] - this.xBounds[0];
        final int left = this.xBounds[0];
        final int right = this.xBounds[1];
        if (displayMode == 131072) {
            if (Pane.capacity <= 0) {
                return;
            }
            final int pointCount;
            Pane.xPositions = new int[pointCount = Math.max(Pane.capacity, currentStock.getCount())];
            final int scaledStep = 100 * (width - 2) / (pointCount - 1);
            int scaledX = (left + 1) * 100;
            for (int i = 0; i < pointCount; ++i) {
                Pane.xPositions[i] = (scaledX + 50) / 100;
                if (Pane.xPositions[i] >= right) {
                    Pane.xPositions[i] = right;
                }
                scaledX += scaledStep;
            }
            return;
        }
        if (displayMode == 0 || displayMode == 262144 || displayMode == 393216) {
            if ((Pane.visibleCount = (width - 2) / Pane.barSpacings[Pane.scale]) <= 0) {
                return;
            }
            (Pane.xPositions = new int[Pane.visibleCount + 1])[0] = left + Pane.barWidths[Pane.scale] / 2 + 2;
            for (int j = 1; j < Pane.visibleCount; ++j) {
                Pane.xPositions[j] = Pane.xPositions[j - 1] + Pane.barSpacings[Pane.scale];
            }
            Pane.xPositions[Pane.visibleCount] = right;
        }
    }

    protected final void onNodeChanged(Record currentNode) {
        final int oldChartType = displayMode;
        displayMode = currentNode.attributes & 393216;
        titleText = "";
        currentDataId = -1L;
        appliedAdjustA = 0;
        adjustModeA = (useAdjustA ? 0 : 10);
        appliedAdjustB = 0;
        adjustModeB = (useAdjustB ? 0 : 10);
        techIndexList = null;
        rootId = getPageIndex(); //指标列表取自当前图表页的菜单
        compareData = null;
        this.layoutChartArea();
        if (oldChartType != 131072 && oldChartType != 0) {
            if (oldChartType == 262144 || oldChartType == 393216) {
                if (displayMode != 131072 && displayMode != 0) {
                    this.layoutDirty = false;
                }
                else {
                    this.layoutDirty = true;
                }
            }
        }
        else if (displayMode != 262144 && displayMode != 393216) {
            this.layoutDirty = false;
        }
        else {
            this.layoutDirty = true;
        }
        switch (displayMode) {
        case 0: {
            boolean hasChart = false;
            if (techIndexList == null) {
                buildTechIndexList();
            }
            if (techIndexList != null && techIndexList.size() > 0) {
                for (int i = 0; i < techIndexList.size(); ++i) {
                    int techType;
                    if ((techType = techIndexList.get(i)) >= 40 && techType <= 52) {
                        hasChart = true;
                        break;
                    }
                    if (techType == -1) {
                        break;
                    }
                }
            }
            if (!hasChart && pageType >= 40 && pageType <= 47) {
                techChanged = false;
            }
            if (!techChanged) {
                if (dataReceived) {
                    if (pageType < 40 || pageType > 47) {
                        if (currentNode.index == 379) {
                            pageType = 40;
                        }
                        else if (intradayMode) {
                            pageType = 30;
                        }
                        else if (canEditInput()) {
                            pageType = 70;
                        }
                        else if (showOverlay && currentNode.isIndex()) {
                            pageType = 67;
                        }
                        else if (pageType <= 0 || pageType >= 13) {
                            pageType = 1;
                        }
                    }
                    else if (currentNode.index == 46) {
                        if (pageType != 41) {
                            pageType = 1;
                        }
                    }
                    else if (currentNode.index == 48 && pageType == 41) {
                        pageType = 47;
                    }
                    else if (currentNode.index != 48 && currentNode.index != 46) {
                        pageType = 1;
                    }
                }
                else if (canEditInput()) {
                    pageType = 70;
                }
                else {
                    pageType = 1;
                }
            }
            //趋势线(70)只保留到它这次的页面设置,之后打开的K线按自己的页面选指标
            techChanged = false;
            topPane = new Pane(this, new int[] {
                0, 0, this.xBounds[1] - this.xBounds[0],
                this.yBounds[1] - this.yBounds[0]});
            bottomPane = new Pane(this, new int[] {
                0, 0, this.xBounds[1] - this.xBounds[0],
                this.yBounds[3] - this.yBounds[2]});
            topPane.setType(17);
            bottomPane.setType(pageType);
            this.changeScale(1, true);
            return;
        }
        case 131072:
            if (dataReceived) {
                if (pageType != 50 && pageType != 51) {
                    pageType = 14;
                }
                else if (currentNode.index == 47) {
                    pageType = 51;
                }
                else if (currentNode.index == 45) {
                    pageType = 50;
                }
                else if (currentNode.index != 47 && currentNode.index != 45) {
                    pageType = 14;
                }
            }
            else {
                pageType = 14;
            }
            topPane = new Pane(this, new int[] {
                0, 0, this.xBounds[1] - this.xBounds[0],
                this.yBounds[1] - this.yBounds[0]});
            bottomPane = new Pane(this, new int[] {
                0, 0, this.xBounds[1] - this.xBounds[0],
                this.yBounds[3] - this.yBounds[2]});
            if ((currentNode.attributes & 0x10000) == 65536) {
                topPane.setType(16);
            }
            else {
                topPane.setType(15);
            }
            bottomPane.setType(pageType);
            return;
        case 262144:
            pageType = 19;
            topPane = new Pane(this, new int[] {
                0, 0, this.xBounds[1] - this.xBounds[0],
                this.yBounds[3] - this.yBounds[0]});
            bottomPane = new Pane(this, new int[] {
                0, 0, this.xBounds[1] - this.xBounds[0],
                this.yBounds[3] - this.yBounds[2]});
            topPane.setType(19);
            this.changeScale(1, true);
            return;
        case 393216:
            pageType = 20;
            topPane = new Pane(this, new int[] {
                0, 0, this.xBounds[1] - this.xBounds[0],
                this.yBounds[3] - this.yBounds[0]});
            bottomPane = new Pane(this, new int[] {
                0, 0, this.xBounds[1] - this.xBounds[0],
                this.yBounds[3] - this.yBounds[2]});
            topPane.setType(20);
            this.changeScale(1, true);
            break;
        default:
            break;
        }
    }

    protected final void sizeChanged(final int w, final int h) {
        super.sizeChanged(w, h);
        if (displayMode == 0 || displayMode == 131072 ||
                displayMode == 262144 || displayMode == 393216) {
            initClipRect();
            relayout();
            if (topPane != null) {
                topPane.updateRange(currentStock);
            }
            if (bottomPane != null) {
                if (bottomPane.type >= 40 && bottomPane.type < 50 && compareData != null) {
                    bottomPane.updateRange(compareData);
                    return;
                }
                bottomPane.updateRange(currentStock);
            }
        }
    }

    /**
     * 复权计算
     */
    private void applyPriceFactor(final long[][] data, final int from, final int to,
                                  final long[][] factors, final int current, final int target) {
        if (data == null || factors == null) {
            return;
        }
        final int factorCount = factors[0].length;
        switch (target - current) {
        case -10: {
            final boolean onExDate = currentStock.adjustOnExDate();
            for (int i = 0; i < factorCount; ++i) {
                final long exDate = factors[0][i];
                for (int j = to - 1; j >= from; --j) {
                    long date = data[j][1];
                    if (date > 100000000L) {
                        date = date / 10000L + 19900000L;
                    }
                    boolean adjust = date < exDate;
                    boolean exDateInGap = false;
                    if (onExDate) {
                        long prevDate = (j > 0) ? data[j - 1][1] : date;
                        if (prevDate > 100000000L) {
                            prevDate = prevDate / 10000L + 19900000L;
                        }
                        exDateInGap = (prevDate < exDate && exDate < date);
                        adjust |= (exDateInGap || date == exDate);
                    }
                    if (adjust) {
                        data[j][5] = data[j][5] * (10000L + factors[4][i] + factors[3][i]) / 10000L + (factors[2][i] - factors[1][i] * factors[3][i] / 10000L);
                        data[j][3] = data[j][3] * (10000L + factors[4][i] + factors[3][i]) / 10000L + (factors[2][i] - factors[1][i] * factors[3][i] / 10000L);
                        data[j][4] = data[j][4] * (10000L + factors[4][i] + factors[3][i]) / 10000L + (factors[2][i] - factors[1][i] * factors[3][i] / 10000L);
                        if (!exDateInGap || !onExDate) {
                            data[j][2] = data[j][2] * (10000L + factors[4][i] + factors[3][i]) / 10000L + (factors[2][i] - factors[1][i] * factors[3][i] / 10000L);
                        }
                    }
                }
            }
            break;
        }
        case -9:
            this.applyPriceFactor(data, from, to, factors, 10, 0);
            this.applyPriceFactor(data, from, to, factors, 0, 1);
            break;
        case 1:
            for (int k = factorCount - 1; k >= 0; --k) {
                final long exDate = factors[0][k];
                for (int l = from; l < to; ++l) {
                    long date = data[l][1];
                    if (date > 100000000L) {
                        date = date / 10000L + 19900000L;
                    }
                    if (date >= exDate) {
                        data[l][5] = ((data[l][5] * (10000L + factors[4][k] + factors[3][k]) - factors[1][k] * factors[3][k] / 10000L) + factors[2][k]) / 10000L;
                        data[l][3] = ((data[l][3] * (10000L + factors[4][k] + factors[3][k]) - factors[1][k] * factors[3][k] / 10000L) + factors[2][k]) / 10000L;
                        data[l][4] = ((data[l][4] * (10000L + factors[4][k] + factors[3][k]) - factors[1][k] * factors[3][k] / 10000L) + factors[2][k]) / 10000L;
                        data[l][2] = ((data[l][2] * (10000L + factors[4][k] + factors[3][k]) - factors[1][k] * factors[3][k] / 10000L) + factors[2][k]) / 10000L;
                    }
                }
            }
            break;
        case 9:
            this.applyPriceFactor(data, from, to, factors, 1, 0);
            this.applyPriceFactor(data, from, to, factors, 0, 10);
            break;
        case 10: {
            final boolean onExDate = currentStock.adjustOnExDate();
            for (int i = factorCount - 1; i >= 0; --i) {
                final long exDate = factors[0][i];
                for (int j = to - 1; j >= from; --j) {
                    long date = data[j][1];
                    if (date > 100000000L) {
                        date = date / 10000L + 19900000L;
                    }
                    boolean adjust = date < exDate;
                    boolean exDateInGap = false;
                    if (onExDate) {
                        long prevDate = (j > 0) ? data[j - 1][1] : date;
                        if (prevDate > 100000000L) {
                            prevDate = prevDate / 10000L + 19900000L;
                        }
                        exDateInGap = (prevDate < exDate && exDate < date);
                        adjust |= (exDateInGap || date == exDate);
                    }
                    if (adjust) {
                        data[j][5] = (data[j][5] + factors[1][i] * factors[3][i] / 10000L - factors[2][i]) * 10000L / (10000L + factors[4][i] + factors[3][i]);
                        data[j][3] = (data[j][3] + factors[1][i] * factors[3][i] / 10000L - factors[2][i]) * 10000L / (10000L + factors[4][i] + factors[3][i]);
                        data[j][4] = (data[j][4] + factors[1][i] * factors[3][i] / 10000L - factors[2][i]) * 10000L / (10000L + factors[4][i] + factors[3][i]);
                        if (!exDateInGap || !onExDate) {
                            data[j][2] = (data[j][2] + factors[1][i] * factors[3][i] / 10000L - factors[2][i]) * 10000L / (10000L + factors[4][i] + factors[3][i]);
                        }
                    }
                }
            }
            break;
        }
        default:
            break;
        }
        appliedAdjustA = target;
    }

    private static void applyPriceFactorB(final long[][] data, final int from, final int rowCount,
                                          final long[][] factors, final int current, final int target) {
        if (data == null || factors == null) {
            return;
        }
        final int factorCount = factors[0].length;
        switch (target - current) {
        case -10:
            for (int k = 0; k < factorCount; ++k) {
                final long exDate = factors[0][k];
                for (int l = 0; l < rowCount; ++l) {
                    long date = data[l][1];
                    if (date > 100000000L) {
                        date = date / 10000L + 19900000L;
                    }
                    if (exDate > date) {
                        data[l][5] = data[l][5] * (10000L + factors[2][k]) / 10000L + factors[1][k];
                        data[l][3] = data[l][3] * (10000L + factors[2][k]) / 10000L + factors[1][k];
                        data[l][4] = data[l][4] * (10000L + factors[2][k]) / 10000L + factors[1][k];
                        data[l][2] = data[l][2] * (10000L + factors[2][k]) / 10000L + factors[1][k];
                    }
                }
            }
            break;
        case 10:
            for (int i = factorCount - 1; i >= 0; --i) {
                final long exDate = factors[0][i];
                for (int j = rowCount - 1; j >= 0; --j) {
                    long date = data[j][1];
                    if (date > 100000000L) {
                        date = date / 10000L + 19900000L;
                    }
                    if (exDate > date) {
                        data[j][5] = (data[j][5] - factors[1][i]) * 10000L / (10000L + factors[2][i]);
                        data[j][3] = (data[j][3] - factors[1][i]) * 10000L / (10000L + factors[2][i]);
                        data[j][4] = (data[j][4] - factors[1][i]) * 10000L / (10000L + factors[2][i]);
                        data[j][2] = (data[j][2] - factors[1][i]) * 10000L / (10000L + factors[2][i]);
                    }
                }
            }
            break;
        default:
            break;
        }
        appliedAdjustB = target;
    }

    /**
     * 处理复权菜单
     */
    private void applyAdjustMenu(int key) {
        switch (key) {
        case 272:
            adjustModeA = 0;
            useAdjustA = true;
            applyPriceFactor(currentStock.data, 0, currentStock.getCount(), currentStock.factorsA, appliedAdjustA, adjustModeA);
            break;
        case 273:
            adjustModeA = 10;
            useAdjustA = false;
            applyPriceFactor(currentStock.data, 0, currentStock.getCount(), currentStock.factorsA, appliedAdjustA, adjustModeA);
            break;
        case 276:
            adjustModeB = 0;
            useAdjustB = true;
            applyPriceFactorB(currentStock.data, 0, currentStock.getCount(), currentStock.factorsB, appliedAdjustB, adjustModeB);
            break;
        case 277:
            adjustModeB = 10;
            useAdjustB = false;
            applyPriceFactorB(currentStock.data, 0, currentStock.getCount(), currentStock.factorsB, appliedAdjustB, adjustModeB);
            break;
        default:
            break;
        }
        topPane.calculate(currentStock);
        topPane.updateRange(currentStock);
        if (!(this.pageType >= 40 && this.pageType <= 52)) {
            bottomPane.calculate(currentStock);
            bottomPane.updateRange(currentStock);
        }
        repaintPending = true;
        redrawCharts();
    }

    protected final void paintChartGrid(final Graphics g, final int nAreaNum) {
        if (displayMode != 262144 && displayMode != 393216) {
            g.setColor(16711680);
            g.setStrokeStyle(Graphics.SOLID);
            final Record currentNode = getCurrentNode();
            final boolean dayChart = (currentNode.attributes & 393216) == 0;
            final int rows = (nAreaNum == 0) ? (dayChart ? 4 : 2) : 2;
            final int cols = (nAreaNum == 0) ? (dayChart ? 1 : 4) : (dayChart ? 1 : 4);
            final int left = xBounds[0];
            final int top = yBounds[nAreaNum << 1];
            final int right = xBounds[1];
            final int bottom = yBounds[(nAreaNum << 1) + 1];
            final int width = right - left;
            final int height = bottom - top;
            g.drawRect(left, top, width, height);
            g.setStrokeStyle((dayChart ? Graphics.DOTTED : Graphics.SOLID));
            final int rowHeight = height / rows;
            int y = top + rowHeight;
            for (int i = 0; i < rows - 1; ++i) {
                g.drawLine(left, y, right, y);
                y += rowHeight;
            }
            final int colWidth = width / cols;
            int x = left + colWidth;
            for (int j = 0; j < cols - 1; ++j) {
                g.setStrokeStyle((j % 2 != 0) ? Graphics.SOLID : Graphics.DOTTED);
                g.drawLine(x, top + 1, x, bottom);
                x += colWidth;
            }
            g.setStrokeStyle(Graphics.SOLID);
            return;
        }
        if (nAreaNum == 1) {
            paintScale(g, 1);
        }
    }

    /**
     * 画下方指标区的边框和网格
     */
    private void paintBottomGrid(final Graphics g, final int nAreaNum) {
        final Record currentNode = getCurrentNode();
        final boolean dayChart = (currentNode.attributes & 393216) == 0;
        final int cols = dayChart ? 1 : 4;
        final int left = xBounds[0];
        final int right = xBounds[1];
        final int height = yBounds[3] - yBounds[2];
        final int width = right - left;
        g.setColor(16711680);
        g.setStrokeStyle(Graphics.SOLID);
        g.drawRect(left, 0, width, height);
        g.setStrokeStyle((dayChart ? Graphics.DOTTED : Graphics.SOLID));
        final int midY = height / 2 + 0;
        for (int i = 0; i <= 0; ++i) {
            g.drawLine(left, midY, right, midY);
        }
        final int colWidth = width / cols;
        int x = left + colWidth;
        for (int k = 0; k < cols - 1; ++k) {
            g.setStrokeStyle((k % 2 != 0) ? Graphics.SOLID : Graphics.DOTTED);
            g.drawLine(x, 1, x, height);
            x += colWidth;
        }
        g.setStrokeStyle(Graphics.SOLID);
    }

    /**
     * 画上方区域的刻度
     */
    private void paintScale(final Graphics g, final int mode) {
        final int xLeft = xBounds[0];
        final int clipY = mode == 1 ? yBounds[0] : g.getClipY();
        final int xRight = xBounds[1];
        final int bottom = mode == 1 ? yBounds[3] : clipY + g.getClipHeight();
        final int height = bottom - clipY;
        final int step = height / 3;
        int y = clipY;
        long valueStep = 0L;
        long value = 0L;
        long base = 0L;
        if (topPane != null && !topPane.isRangeEmpty()) {
            value = topPane.maxValue;
            valueStep = (topPane.maxValue - topPane.minValue) / 3L;
        }
        final long[][] values;
        if ((values = topPane.getValues()) == null) {
            return;
        }
        if (displayMode == 393216 && mode > 1) {
            base = values[0][getVisibleStart()];
        }
        final Font font = g.getFont();
        g.setFont(AppConfig.getFont());
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor(16711680);
        for (int i = 0; i <= 3; ++i) {
            String label;
            if (displayMode == 393216) {
                label = StringUtil.format((value - base) * 100L, topPane.digits, 2) + '%';
            }
            else {
                label = StringUtil.format(value, topPane.digits, topPane.decimals);
            }
            if (mode > 1) {
                g.setColor(value == base ? 16777215 : (value < base ? 43520 : 11141120));
                int offset = 0;
                if (i == 0) {
                    offset = 0;
                }
                if (i == 3) {
                    offset = AppConfig.lineHeight;
                }
                g.drawString(label, xLeft, y - offset, Graphics.TOP | Graphics.LEFT);
                g.setColor(16711680);
            }
            if (i == 3) {
                break;
            }
            g.drawLine(xLeft, y, xRight, y);
            y += step;
            value -= valueStep;
        }
        g.setColor(16711680);
        g.setStrokeStyle(Graphics.SOLID);
        g.drawRect(xBounds[0], clipY, xBounds[1] - xBounds[0], height);
        g.setFont(font);
    }

    /**
     * 重画缓存的图表图像
     */
    private void redrawCharts() {
        synchronized (this.currentStock) {
            if (this.layoutDirty) {
                this.initClipRect();
                if (this.isSingle && this.displayMode == 131072) {
                    if (this.topPane != null) {
                        this.topPane.setBounds(0, 0, this.yBounds[3] - this.yBounds[0], this.xBounds[1] - this.xBounds[0]);
                    }
                }
                else if (this.topPane != null) {
                    this.topPane.setBounds(0, 0, this.yBounds[1] - this.yBounds[0], this.xBounds[1] - this.xBounds[0]);
                }
                this.layoutDirty = false;
            }
            int from = 0;
            int to;
            if (this.displayMode == 131072) {
                to = Pane.count;
            }
            else {
                if ((to = Pane.start + Pane.visibleCount) > Pane.count) {
                    to = Pane.count;
                }
                if ((from = Pane.start) < 0) {
                    from = 0;
                }
            }
            if (this.repaintPending) {
                boolean paintedBoth = false;
                boolean paintedSingle = false;
                if (this.displayMode != 0 && this.displayMode != 131072) {
                    if (this.displayMode == 262144 || this.displayMode == 393216) {
                        final Graphics graphics;
                        (graphics = this.topImage.getGraphics()).setColor(0);
                        graphics.fillRect(0, 0, this.topImage.getWidth(), this.topImage.getHeight());
                        this.paintScale(graphics, 2);
                        topPane.paint(graphics, currentStock, from, to);
                        paintedSingle = true;
                    }
                }
                else {
                    final Graphics graphics = this.topImage.getGraphics();
                    final Graphics bottomGraphics = this.bottomImage.getGraphics();
                    graphics.setColor(0);
                    bottomGraphics.setColor(0);
                    graphics.fillRect(0, 0, this.topImage.getWidth(), this.topImage.getHeight());
                    bottomGraphics.fillRect(0, 0, this.bottomImage.getWidth(), this.bottomImage.getHeight());
                    //画上方网格及刻度
                    final Record node = getCurrentNode();
                    final boolean dayChart = (node.attributes & 393216) == 0;
                    final int rows = dayChart ? 3 : 2;
                    final int cols = dayChart ? 1 : 4;
                    final int left = this.xBounds[0] + 2;
                    final int clipY = graphics.getClipY();
                    final int right = this.xBounds[1];
                    final int bottom = clipY + graphics.getClipHeight();
                    final int width = right - left;
                    final int height = bottom - clipY;
                    final int rowHeight = height / rows;
                    int y = clipY;
                    long valueStep = 0L;
                    long value = 0L;
                    long base = 0L;
                    if (this.topPane != null && !this.topPane.isRangeEmpty()) {
                        value = this.topPane.maxValue;
                        valueStep = (this.topPane.maxValue - this.topPane.minValue) / rows;
                    }
                    if (this.topPane != null && this.currentStock != null &&
                            this.currentStock.decimals != this.topPane.decimals) {
                        this.topPane.setFormat(this.topPane.digits, this.currentStock.decimals);
                    }
                    final long[][] values = this.topPane.getValues();
                    if (this.displayMode == 393216) {
                        base = values[0][getVisibleStart()];
                    }
                    else if (this.displayMode == 0) {
                        base = 0L;
                    }
                    else if (this.displayMode == 131072) {
                        base = this.currentStock.preClose;
                    }
                    final Font font = graphics.getFont();
                    graphics.setFont(AppConfig.getFont());
                    graphics.setStrokeStyle(Graphics.DOTTED);
                    graphics.setColor(16711680);
                    for (int i = 0; i <= rows; ++i) {
                        String label;
                        if (this.displayMode == 393216) {
                            label = StringUtil.format((value - base) * 100L, this.topPane.digits, 2) + '%';
                        }
                        else {
                            label = StringUtil.format(value, this.topPane.digits, this.topPane.decimals);
                        }
                        graphics.setColor(value == base ? 16777215 : (value < base ? 43520 : 11141120));
                        int offset = 0;
                        if (i == rows && !dayChart) {
                            offset = graphics.getFont().getHeight();
                        }
                        graphics.drawString(label, left + 1, y - offset, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(16711680);
                        if (i < rows) {
                            graphics.drawLine(left, y, right, y);
                        }
                        y += rowHeight;
                        value -= valueStep;
                    }
                    final int colWidth = width / cols;
                    int x = left + colWidth;
                    for (int j = 0; j < cols - 1; ++j) {
                        graphics.setStrokeStyle((j % 2 != 0) ? Graphics.SOLID : Graphics.DOTTED);
                        graphics.drawLine(x, clipY, x, bottom);
                        x += colWidth;
                    }
                    graphics.setColor(16711680);
                    graphics.setStrokeStyle(Graphics.SOLID);
                    graphics.drawRect(this.xBounds[0], clipY, this.xBounds[1] - this.xBounds[0], height);
                    graphics.setFont(font);
                    this.paintBottomGrid(bottomGraphics, 1);
                    if (displayMode == 0) {
                        topPane.paintCandles(graphics, currentStock, from, to);
                        if (bottomPane.type != 1 && bottomPane.type != 66) {
                            if (bottomPane.type == 40) {
                                bottomPane.paintIndicator(bottomGraphics, compareData, from);
                            }
                            else if (bottomPane.type != 41 && bottomPane.type != 47) {
                                if (bottomPane.type == 45) {
                                    if (compareData != null && compareData.indicatorData != null) {
                                        bottomPane.paintOverlay(bottomGraphics, compareData);
                                    }
                                    else {
                                        bottomPane.paintBars(bottomGraphics, currentStock, from, to, 65280, 16711935);
                                    }
                                }
                            }
                            else if (compareData != null && compareData.indicatorData != null) {
                                bottomPane.paintOverlay(bottomGraphics, compareData);
                            }
                            else {
                                bottomPane.paintBars(bottomGraphics, currentStock, from, to, 16711680, 65280);
                            }
                        }
                        else {
                            bottomPane.paintVolume(bottomGraphics, currentStock, from, to);
                        }
                    }
                    topPane.paint(graphics, currentStock, from, to);
                    if (compareData != null && compareData.indicatorData != null) {
                        bottomPane.paintOverlay(bottomGraphics, compareData);
                    }
                    else {
                        bottomPane.paint(bottomGraphics, currentStock, from, to);
                    }
                    this.paintMarks(graphics);
                    paintedBoth = true;
                }
                this.repaintPending = !paintedSingle || !paintedBoth;
            }
            else if (this.repaintBottomOnly) {
                final Graphics bottomGraphics;
                (bottomGraphics = this.bottomImage.getGraphics()).setColor(0);
                bottomGraphics.fillRect(0, 0, this.bottomImage.getWidth(), this.bottomImage.getHeight());
                this.paintBottomGrid(bottomGraphics, 1);
                if (bottomPane.type == 1 || bottomPane.type == 66) {
                    this.bottomPane.paintVolume(bottomGraphics, this.currentStock, from, to);
                }
                this.bottomPane.paint(bottomGraphics, this.currentStock, from, to);
                this.repaintBottomOnly = false;
            }
        }
    }

    /**
     * 查找光标所在日期对应的标记索引
     */
    private int findMarkIndex() {
        final long cursorDate = currentStock.data[Pane.cursor][1];
        final long[] markDates;
        if ((markDates = this.currentStock.markDates) == null || markDates.length == 0) {
            return -1;
        }
        for (int i = 0; i < markDates.length; ++i) {
            if (markDates[i] == cursorDate) {
                return i;
            }
        }
        if (cursorDate > markDates[0]) {
            return 0;
        }
        if (cursorDate < markDates[markDates.length - 1]) {
            return markDates.length - 1;
        }
        for (int j = 1; j < markDates.length; ++j) {
            if (cursorDate > markDates[j] && cursorDate < markDates[j - 1]) {
                return j;
            }
        }
        return -1;
    }

    /**
     * 在K线上方画标记
     */
    private void paintMarks(final Graphics graphics) {
        final RecordCurrent mainchart = currentStock;
        final long[] markDates = currentStock.markDates;
        int[] markRows;
        if (markDates != null && markDates.length != 0) {
            final int markCount;
            HexinMidlet.landmineItemCount = markCount = markDates.length;
            HexinMidlet.currentLandmineItem = markCount;
            if (mainchart != null && mainchart.data != null) {
                final int[] found = new int[markCount];
                final int rowCount = mainchart.data.length;
                int i = 0;
                int slot = 0;
                while (i < markCount) {
                    final long markDate = markDates[i];
                    for (int j = 0; j < rowCount; ++j) {
                        if (markDate <= mainchart.data[0][1]) {
                            found[slot] = 0;
                            break;
                        }
                        if (markDate >= mainchart.data[rowCount - 1][1]) {
                            found[slot] = rowCount - 1;
                            break;
                        }
                        if (markDate == mainchart.data[j][1] && slot < markCount) {
                            found[slot] = j;
                            break;
                        }
                    }
                    ++i;
                    ++slot;
                }
                markRows = found;
            }
            else {
                markRows = null;
            }
        }
        else {
            markRows = null;
        }
        if (markRows == null) {
            return;
        }
        for (int k = 0; k < markRows.length; ++k) {
            final int row = markRows[k];
            int x;
            if (row < 0 || row >= Pane.count || Pane.count <= 0) {
                x = -1;
            }
            else if (Pane.xPositions != null && row < Pane.start) {
                x = Pane.xPositions[0];
            }
            else if (Pane.xPositions != null && row - Pane.start >= Pane.xPositions.length) {
                x = Pane.xPositions[Pane.xPositions.length - 1];
            }
            else if (Pane.xPositions != null) {
                x = Pane.xPositions[row - Pane.start];
            }
            else {
                x = -1;
            }
            int barOffset = 0;
            if (this.displayMode == 0) {
                barOffset = 0 + Pane.barWidths[Pane.scale] / 2;
            }
            graphics.setColor(9562094);
            graphics.drawString("*", x + barOffset, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 画十字光标线
     *
     * @param g
     *            Graphics
     * @param x
     *            十字光标位置
     */
    private void paintCrossLine(final Graphics g, final int x) {
        int col = g.getColor();
        g.setColor(16777215);
        if (isSingle &&
            (displayMode == 131072 ||
             displayMode == 262144 ||
             displayMode == 393216)) {
            g.drawLine(x, yBounds[0], x, yBounds[3]);
        }
        else {
            g.drawLine(x, yBounds[0], x, yBounds[1]);
            g.drawLine(x, yBounds[2], x, yBounds[3]);
        }
        g.setColor(col);
    }

    /**
     * 画底栏上十字光标位置的标签
     *
     * @param g
     *            Graphics
     * @param x
     *            线位置
     * @param text
     *            要写入底栏的字符串
     */
    private void paintLabelBox(final Graphics g, final int x,
                               final String text) {
        int down = yBounds[3];
        int width = g.getFont().stringWidth(text) + 2;
        int tmpX = x - width / 2;
        if (tmpX + width > AppConfig.screenWidth - 2) {
            tmpX = AppConfig.screenWidth - width - 2;
        }
        if (tmpX < 0) {
            tmpX = 0;
        }
        int col = g.getColor();
        g.setColor(0);
        g.fillRect(tmpX, yBounds[3], width, AppConfig.lineHeight);
        g.setColor(16777215);
        g.drawRect(tmpX, yBounds[3], width, AppConfig.lineHeight);
        g.drawString(text, tmpX + 1, down, Graphics.TOP | Graphics.LEFT);
        g.setColor(col);
    }

    /**
     * 画分时画面的文字
     *
     * @param g
     *            Graphics
     */
    private void paintIntradayText(final Graphics g) {
        if (Pane.count <= 0 || currentStock == null || currentStock.data == null) {
            return;
        }
        long[][] data = currentStock.data;
        int visual = getCursorX();
        if (visual == -1) {
            return;
        }
        topPane.setFormat(4, currentStock.decimals);
        Font font = g.getFont();
        Font textFont = AppConfig.getFont();
        g.setFont(textFont);
        for (int paneIndex = 0; paneIndex < 2; paneIndex++) { //画两行
            int x = xBounds[0];
            int y;
            Pane pane;
            if (paneIndex == 0) {
                y = yBounds[0];
                pane = topPane;
            }
            else {
                if (isSingle) {
                    break;
                }
                y = yBounds[2];
                pane = bottomPane;
            }
            int point = Pane.cursor;
            if (point < Pane.start || point >= Pane.count) {
                point = Pane.count - 1;
            }
            //画技术指标数据
            for (int line = 0; line < pane.lineCount; line++) {
                if (line > 0 && paneIndex == 0 && !currentStock.multiLine && pane.type == 16) {
                    break;
                }
                long[] vals = pane.values[line];
                if (vals == null || pane.titles[line] == null || pane.titles[line].equals("")) {
                    break;
                }
                String label = pane.titles[line] + ":";
                long value;
                if ((value = vals[point]) == Pane.NONE) {
                    break;
                }
                g.setColor(pane.colors[line]);
                String valueStr;
                if (pane.type == 14) {
                    valueStr = formatVolume(value / 100L, pane.digits, pane.decimals) + "手";
                }
                else {
                    valueStr = formatVolume(value, pane.digits, pane.decimals);
                }
                String text = label + valueStr;
                int w = g.getFont().stringWidth(text);
                if (x + w < AppConfig.screenWidth) {
                    g.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
                }
                x += w + 2;
                if (pane.type == 4 || pane.type == 7 || pane.type == 12) {
                    break;
                }
            }
        }
        //画首尾时间
        String timeText = "";
        g.setColor(16711680);
        int minuteOfDay;
        if ((minuteOfDay = currentStock.minutes[0]) >= 0) {
            timeText = minuteOfDay / 60 + ":";
            timeText += minuteOfDay % 60 < 10 ? "0" + minuteOfDay % 60 : "" + minuteOfDay % 60;
        }
        g.drawString(timeText, xBounds[0], yBounds[3], Graphics.TOP | Graphics.LEFT);
        // the session's last minute is the one before its end (15:01 shows 15:00, 15:00 shows 14:59)
        if ((minuteOfDay = currentStock.minutes[currentStock.minutes.length - 1] - 1) >= 0) {
            timeText = minuteOfDay / 60 + ":";
            timeText += minuteOfDay % 60 < 10 ? "0" + minuteOfDay % 60 : "" + minuteOfDay % 60;
        }
        g.drawString(timeText, xBounds[1], yBounds[3], Graphics.TOP | Graphics.RIGHT);
        if (cursorActive && Pane.cursor >= 0 && visual > 0) {
            int digitWidth = textFont.charWidth('8');
            int lineHeight = textFont.getHeight();
            long close = currentStock.preClose;
            int decimals = currentStock.decimals;
            tipWidth = Math.max(textFont.stringWidth("新 +7654.32"), digitWidth << 3) + 2;
            tipHeight = lineHeight * 6;
            long last;
            String percent;
            if ((last = data[Pane.cursor][2]) > 0L &&
                    Integer.parseInt((percent = StringUtil.format((last - close) * 1000000L / close, 4, 2))
                            .substring(0, percent.indexOf("."))) <= -100) {
                tipWidth += digitWidth;
            }
            if (close > 0L) {
                int textWidth = g.getFont().stringWidth(StringUtil.format(close, 4, decimals)) + digitWidth * 2 + 2;
                tipWidth = Math.max(tipWidth, textWidth);
            }
            int y = tipY;
            int x;
            if (visual < AppConfig.screenWidth / 2) {
                x = xBounds[1] - tipWidth - 2;
            }
            else {
                x = xBounds[0];
            }
            int right = x + tipWidth;
            tipX = x;
            g.setColor(16711680);
            g.drawRect(x + 1, y + 1, tipWidth, tipHeight);
            g.setColor(0);
            if (!AppConfig.alphaSupported) {
                g.setColor(0);
                g.fillRect(x + 2, y + 2, tipWidth - 1, tipHeight - 1);
            }
            else {
                OptionRenderer.fillTranslucent(g, x + 2, y + 2, tipWidth - 1, tipHeight - 1, 208);
            }
            paintCrossLine(g, visual);
            x += 2;
            y += 2;
            g.setColor(16777215);
            g.drawString("新", x, y, Graphics.TOP | Graphics.LEFT);
            String text;
            long price;
            if ((price = data[Pane.cursor][2]) != 0L) {
                text = StringUtil.format(price, 4, decimals);
                g.setColor(price > close ? 16711680 : 65280);
            }
            else {
                text = "-";
                g.setColor(13158600);
            }
            g.drawString(text, right, y, Graphics.TOP | Graphics.RIGHT);
            y += lineHeight;
            g.setColor(16777215);
            g.drawString("昨", x, y, Graphics.TOP | Graphics.LEFT);
            if (close != 0L) {
                text = StringUtil.format(close, 4, decimals);
            }
            else {
                text = "-";
                g.setColor(13158600);
            }
            g.drawString(text, right, y, Graphics.TOP | Graphics.RIGHT);
            y += lineHeight;
            g.setColor(16777215);
            g.drawString("高", x, y, Graphics.TOP | Graphics.LEFT);
            if (close != 0L) {
                long high = highValue;
                text = StringUtil.format(high, 4, decimals);
                g.setColor(high > close ? 16711680 : 65280);
            }
            else {
                text = "-";
                g.setColor(13158600);
            }
            g.drawString(text, right, y, Graphics.TOP | Graphics.RIGHT);
            y += lineHeight;
            g.setColor(16777215);
            g.drawString("低", x, y, Graphics.TOP | Graphics.LEFT);
            long low;
            if ((low = lowValue) != 0L) {
                text = StringUtil.format(low, 4, decimals);
                g.setColor(low > close ? 16711680 : 65280);
            }
            else {
                text = "-";
                g.setColor(13158600);
            }
            g.drawString(text, right, y, Graphics.TOP | Graphics.RIGHT);
            y += lineHeight;
            g.setColor(16777215);
            g.drawString("涨", x, y, Graphics.TOP | Graphics.LEFT);
            long latest;
            if ((latest = data[Pane.cursor][2]) != 0L) {
                text = StringUtil.format(latest - close, 4, 2);
                if (latest >= close) {
                    text = "+" + text;
                }
                if (latest == close) {
                    g.setColor(16777215);
                }
                else {
                    g.setColor(latest > close ? 16711680 : 65280);
                }
            }
            else {
                text = "-";
                g.setColor(13158600);
            }
            g.drawString(text, right, y, Graphics.TOP | Graphics.RIGHT);
            y += lineHeight;
            g.setColor(16777215);
            g.drawString("幅", x, y, Graphics.TOP | Graphics.LEFT);
            long current;
            if ((current = data[Pane.cursor][2]) != 0L) {
                text = StringUtil.format((current - close) * 1000000L / close, 4, 2) + "%";
                if (current >= close) {
                    text = "+" + text;
                }
                if (current == close) {
                    g.setColor(16777215);
                }
                else {
                    g.setColor(current > close ? 16711680 : 65280);
                }
            }
            else {
                text = "-";
                g.setColor(13158600);
            }
            g.drawString(text, right, y, Graphics.TOP | Graphics.RIGHT);
        }
        if (cursorActive) {
            //时间格式为 时:分
            String timeStr = String.valueOf(data[Pane.cursor][1]);
            if (timeStr.length() > 4) {
                String hhmm = timeStr.substring(timeStr.length() - 4, timeStr.length());
                timeStr = hhmm.substring(0, hhmm.length() - 2) +
                          ":" + hhmm.substring(2, hhmm.length());
            }
            paintLabelBox(g, visual, timeStr);
        }
        g.setFont(font);
    }

    public final boolean canEditInput() {
        Record currentNode;
        if ((currentNode = getCurrentNode()) != null && currentNode.index == 648) {
            return true;
        }
        return false;
    }

    private void relayout() {
        if (this.currentStock == null) {
            return;
        }
        this.computeXPositions(); //更新可见的画面数据
        Pane.start = Math.max(Pane.count - Pane.visibleCount, 0);
        if (Pane.cursor < Pane.start) {
            Pane.start = Pane.cursor;
        }
        this.topPane.updateRange(this.currentStock);
        if (this.pageType >= 40 && this.pageType <= 52) {
            this.bottomPane.updateRange(this.compareData);
        }
        else {
            this.bottomPane.updateRange(this.currentStock);
        }
        this.repaintPending = true;
        this.redrawCharts();
        this.repaint();
    }

    /**
     * 改变一屏显示数
     */
    private void stepScale(final boolean zoomIn) {
        if (zoomIn) {
            if (Pane.scale < 3) {
                ++Pane.scale;
                this.relayout();
            }
        }
        else if (Pane.scale > 0) {
            --Pane.scale;
            this.relayout();
        }
    }

    /**
     * 设置可见区起始点
     */
    private void setVisibleStart(final int start) {
        final Record currentNode = this.getCurrentNode();
        final int mode;
        if ((mode = currentNode.attributes & 393216) != 0 && mode != 262144 && mode != 393216) {
            return;
        }
        Pane.start = start;
        if (start < 0) {
            Pane.start = 0;
        }
        if (Pane.start >= Pane.capacity) {
            Pane.start = Pane.capacity - 1;
        }
        if (this.currentStock != null) {
            this.topPane.updateRange(this.currentStock);
            this.bottomPane.updateRange(this.currentStock);
            this.layoutDirty = true;
            this.repaintPending = true;
            this.repaintBottomOnly = true;
            this.redrawCharts();
        }
    }

    /**
     * 返回当前可见区起始点的索引值
     *
     * @return 日期点索引
     */
    protected static int getVisibleStart() {
        if (Pane.start > Pane.count - Pane.visibleCount) {
            Pane.start = Pane.count - Pane.visibleCount;
        }
        if (Pane.start < 0) {
            Pane.start = 0;
        }
        return Pane.start;
    }

    /**
     * 返回当前可见区结束点的索引值
     */
    protected final int getVisibleEnd() {
        int end;
        if (this.displayMode == 131072) {
            end = Pane.count;
        }
        else if ((end = Pane.start + Pane.visibleCount) > Pane.count) {
            end = Pane.count;
        }
        return end;
    }

    private static int getCursorX() {
        if (Pane.cursor < Pane.count && Pane.count > 0) {
            if (Pane.xPositions != null && Pane.cursor < Pane.start) {
                return Pane.xPositions[0];
            }
            if (Pane.xPositions != null && Pane.cursor - Pane.start >= Pane.xPositions.length) {
                return Pane.xPositions[Pane.xPositions.length - 1];
            }
            if (Pane.xPositions != null) {
                return Pane.xPositions[Pane.cursor - Pane.start];
            }
            return -1;
        }
        return -1;
    }

    /**
     * 返回向服务器发送的额外字符串
     *
     * @return 额外字符串
     */
    protected final String getRequestParams() {
        if (pageType != 51 && pageType != 50) {
            return "curdataid=" + currentDataId + "\r\n";
        }
        return "curdataid=" + currentDataId + "\r\n" + "tech=BBD\r\n";
    }

    /**
     * 返回均线参数中的最大周期
     */
    private static int getMaxMaPeriod() {
        return Math.max(Math.max(techParams[0][2], techParams[0][3]),
                        techParams[0][4]);
    }

    /**
     * 处理按键释放事件
     */
    protected final void keyReleased(int key) {
        while (true) {
            if (repeatTimer != null) {
                repeatTimer.cancel();
                repeatTimer = null;
            }
            stepSize = 1;
            if (confirmBox != null) {
                //确认框盖住页面时按键只给它
                trackKey(key, false);
                super.keyReleased(key);
                return;
            }
            dispatchKey(buttonBar, key, false);
            trackKey(key, false);
            if (dropdownOpen && dropdown != null) {
                dropdown.onKeyReleased(key);
                return;
            }
            if (queryMode && queryPage != null && queryPage.getView() != null) {
                dispatchKey(queryPage.getView(), key, false);
            }
            if (HexinMidlet.GetMidlet().isShowLandmine && HexinMidlet.GetMidlet().grailInfoBox != null &&
                    HexinMidlet.GetMidlet().grailInfoBox.getList() != null) {
                dispatchBoxKey(HexinMidlet.GetMidlet().grailInfoBox.getList(), key, false);
            }
            if (key == AppConfig.keySwitch && titleButton != null && titleButton.isVisible() &&
                titleButton.getActionId() == 16) {
                sendRequest(HexinMidlet.REQUEST_KEYDOWN | pageId, "keydown=refresh\r\n", true);
                return;
            }
            if (HexinMidlet.receiveExemplarData) {
                if (key == AppConfig.keySoftLeft || key == AppConfig.keySelect) {
                    char pageId2 = AppConfig.pages[HexinMidlet.reqPageID].data[0];
                    sendRequest(0x10000 | AppConfig.pages[pageId2].data[0],
                            "CMD=" + HexinMidlet.permissinPageType, false);
                    waitingExemplar = true;
                    repaint();
                    return;
                }
                if (key != AppConfig.keySoftRight && key != AppConfig.clearKey) {
                    if (key != AppConfig.keyUp && key != AppConfig.keyDown) {
                        return;
                    }
                    if (picker != null) {
                        picker.onKeyReleased(key);
                    }
                    return;
                }
                HexinMidlet.receiveExemplarData = false;
                if (HexinMidlet.permissinPageType < 0) {
                    repaint();
                    return;
                }
            }
            if (recordPending) {
                handleDialogKey(key);
                return;
            }
            if (popupOpen && handlePopupKey(key)) {
                return;
            }
            if (viewMode == 1 && AppConfig.keyAction(key) == AppConfig.keyMark) {
                int idx;
                if ((idx = findMarkIndex()) == -1) {
                    return;
                }
                HexinMidlet.currentLandmineItem = HexinMidlet.landmineItemCount - idx;
                showLandmine(idx);
                return;
            }
            if (key != AppConfig.keySelect || hasFlag(status, 2) || queryMode ||
                HexinMidlet.GetMidlet().isShowLandmine || HexinMidlet.GetMidlet().isShowGral) {
                break;
            }
            int nodeId = AppConfig.pages[pageId].index;
            boolean isSpecial = nodeId == 333 || nodeId == 334;
            if (isSpecial) {
                break;
            }
            if (viewMode == 1 && displayMode == 131072) {
                sendRequest(HexinMidlet.REQUEST_HOTKEY | pageId, "hotkey=05\r\ntp=stock\r\n", true);
                return;
            }
            if (viewMode == 1 && displayMode == 0) {
                sendRequest(HexinMidlet.REQUEST_HOTKEY | pageId, "hotkey=07\r\ntp=stock\r\n", true);
                return;
            }
            if (nodeId != 1 && nodeId != 5 && nodeId != 659 && nodeId != 660 && nodeId != 650 &&
                nodeId != 451 && nodeId != 689 && nodeId != 673 && nodeId != 414 && nodeId != 415) {
                break;
            }
            //按返回键处理
            key = AppConfig.clearKey;
        }
        if (viewMode == 1 && !hasFlag(status, 2)) {
            if (key == AppConfig.clearKey && cursorActive) {
                cursorActive = false;
                repaint();
                return;
            }
            if (!queryMode && !HexinMidlet.GetMidlet().isShowLandmine && !HexinMidlet.GetMidlet().isShowGral &&
                    handleChartKey(key)) {
                return;
            }
        }
        if (keyLocked && keyLockPending) {
            //强制解锁
            keyLocked = false;
            keyLockPending = false;
            refreshPage();
            return;
        }
        super.keyReleased(key);
    }

    protected final void keyPressed(int key) {
        //左右方向键按住时连续移动光标
        if (1 == viewMode && (key == AppConfig.keyLeft || key == AppConfig.keyRight)) {
            stepSize = 1;
            repeatKey = key;
            if (repeatTimer == null) {
                repeatTimer = new Timer();
            }
            repeatTimer.schedule(new KeyRepeatTask(this), 300L, 50L);
        }
        dispatchKey(buttonBar, key, true);
        trackKey(key, true);
        if (queryMode && queryPage != null && queryPage.getView() != null) {
            dispatchKey(queryPage.getView(), key, true);
            return;
        }
        if (dropdownOpen && dropdown != null) {
            dropdown.onKeyPressed(key);
            return;
        }
        if (HexinMidlet.GetMidlet().isShowLandmine && HexinMidlet.GetMidlet().grailInfoBox != null &&
                HexinMidlet.GetMidlet().grailInfoBox.getList() != null) {
            dispatchBoxKey(HexinMidlet.GetMidlet().grailInfoBox.getList(), key, true);
        }
        switch (viewMode) {
        case 4: {
            boolean menuShown = popupOpen && actionMenu != null;
            boolean softKey = key == AppConfig.keySoftLeft || key == AppConfig.keySoftRight;
            if (formPanel != null && !menuShown && !softKey) {
                formPanel.onKeyDown(key);
            }
            break;
        }
        default:
            break;
        }
        super.keyPressed(key);
    }

    /**
     * 处理画面上的按键：切换指标、缩放、移动光标
     */
    protected final boolean handleChartKey(final int key) {
        if (this.displayMode == 131072 && AppConfig.keyAction(key) == AppConfig.keySwitch) {
            MainCanvas.fastCursor = !MainCanvas.fastCursor;
            if (AppConfig.keyAction(key) == AppConfig.keySwitch) {
                switchTechMode();
                repaint();
                this.serviceRepaints();
                return true;
            }
            return true;
        }
        if (this.displayMode == 0) {
            if (key == AppConfig.keyUp || key == AppConfig.keyUpAlt) {
                stepScale(true);
                return true;
            }
            if (key == AppConfig.keyDown || key == AppConfig.keyDownAlt) {
                stepScale(false);
                return true;
            }
            if (AppConfig.keyAction(key) == AppConfig.keySwitch) {
                switchTechMode();
                repaint();
                this.serviceRepaints();
                return true;
            }
            final char page;
            if (AppConfig.keyAction(key) == AppConfig.keyMark &&
                this.displayMode == 0 &&
                ((page = this.getPageIndex()) == AppConfig.pageIdFor(48) || page == AppConfig.pageIdFor(46))) {
                this.selectedKeyFlag = true;
                this.showPage(this.selectedKey, true);
                return true;
            }
        }
        if (key != AppConfig.keyLeft && key != AppConfig.keyRight) {
            return false;
        }
        this.cursorActive = true;
        this.repaintPending = false;
        this.repaintBottomOnly = false;
        if (key == AppConfig.keyLeft) {
            Pane.cursor -= this.stepSize;
        }
        else if (key == AppConfig.keyRight) {
            Pane.cursor += this.stepSize;
        }
        if (this.displayMode == 131072) {
            if (MainCanvas.fastCursor) {
                if (key == AppConfig.keyLeft) {
                    Pane.cursor -= 6;
                }
                else if (key == AppConfig.keyRight) {
                    Pane.cursor += 6;
                }
            }
            if (Pane.cursor >= Pane.count) {
                Pane.cursor = Pane.count - 1;
            }
            else if (Pane.cursor < Pane.start) {
                Pane.cursor = Pane.start;
            }
        }
        else {
            if (Pane.cursor >= Pane.count) {
                Pane.cursor = Pane.count - 1;
            }
            else if (Pane.cursor < 0) {
                Pane.cursor = 0;
            }
            if (Pane.cursor <= Pane.start) {
                this.setVisibleStart(Pane.cursor);
            }
            else if (Pane.cursor >= Pane.start + Pane.visibleCount) {
                this.setVisibleStart(Pane.start + 1);
                if (Pane.cursor >= Pane.start + Pane.visibleCount) {
                    Pane.cursor = Pane.start + Pane.visibleCount;
                }
            }
        }
        this.repaint();
        return true;
    }

    /**
     * K线画面上切换键不做重复处理
     */
    protected final int handleRepeat(final int key) {
        if (AppConfig.keyAction(key) == AppConfig.keySwitch &&
            this.viewMode == 1 && this.displayMode == 0 &&
            !hasFlag(this.status, 2)) {
            return 0;
        }
        return super.handleRepeat(key);
    }

    protected final void keyRepeated(int key) {
        if (hasFlag(status, 1)) {
            switch (viewMode) {
            case 1:
                return;
            default:
                super.keyRepeated(key);
                break;
            }
        }
    }

    /**
     * 从菜单中收集可切换的技术指标
     */
    private boolean buildTechIndexList() {
        boolean added = false;
        boolean hasNetProfit = false;
        if (techIndexList == null) {
            techIndexList = new IntList();
            Record rootNode;
            if ((rootNode = AppConfig.findRecord(rootId)) != null) {
                int count = rootNode.getLength();
                for (int j = 0; j < count; ++j) {
                    final Record subNode;
                    if ((subNode = AppConfig.findRecord(rootNode.data[j])) != null &&
                          subNode.getType() == 4 && subNode.data != null) {
                        int subCount = subNode.getLength();
                        for (int k = 0; k < subCount; ++k) {
                            final Record node = AppConfig.findRecord(subNode.data[k]);
                            if ((node.attributes & 134217728) == 134217728) {
                                if ((node.attributes & 16711680) == 327680) {
                                    int nodeID;
                                    if ((nodeID = node.attributes & 65535) > 0 && nodeID <= 35 ||
                                        nodeID >= 40 && nodeID <= 52 || nodeID == 65 || nodeID == 66) {
                                        techIndexList.add(nodeID);
                                        added = true;
                                    }
                                    continue;
                                }
                            }
                            if (node.index == 2034) {
                                if (getCurrentNode().index == 685) {
                                    techIndexList.add(65);
                                }
                                else if (getCurrentNode().index == 686) {
                                    techIndexList.add(66);
                                }
                            }
                        }
                    }
                    else if (subNode != null && subNode.getType() == 7) {
                        if ((subNode.attributes & 65535) == 65) {
                            hasNetProfit = true;
                        }
                        int nodeID;
                        if ((nodeID = subNode.attributes & 65535) > 0 && nodeID <= 35 ||
                            nodeID >= 40 && nodeID <= 52 || nodeID == 65 || nodeID == 66) {
                            techIndexList.add(nodeID);
                            added = true;
                        }
                    }
                }
                if (!hasNetProfit && getCurrentNode().index == 685) {
                    techIndexList.add(65);
                    added = true;
                }
            }
        }
        else {
            added = false;
        }
        return added;
    }

    /**
     * 根据传入的指标代码求下一个指标,用于快键切换
     */
    private int nextTech(int tech) {
        if (tech != 70 && tech != 67) {
            int result = -1;
            if (techIndexList != null && techIndexList.size() > 0) {
                int index;
                if ((index = techIndexList.indexOf(tech, 0)) >= 0 && index <
                    techIndexList.size() - 1) {
                    int next;
                    if ((next = techIndexList.get(index + 1)) == 1) {
                        if (canEditInput()) {
                            return 70;
                        }
                        if (topPane.overlay || getCurrentNode().index == 46) {
                            return 67;
                        }
                    }
                    if (techIndexList.indexOf(next, 0) >= 0 &&
                        (next > 0 && next <= 35 || next >= 40 && next <= 52) || next == 65 || next == 66) {
                        result = next;
                    }
                    else {
                        result = -1;
                    }
                }
                if (result == -1) {
                    result = techIndexList.get(0);
                }
                return result;
            }
            return -1;
        }
        return 1;
    }

    /**
     * 切换到下一个技术指标
     */
    private synchronized void switchTechMode() {
        buildTechIndexList();
        int current = pageType;
        if (displayMode == 0) {
            if (47 == current) {
                current = 41;
            }
            int next;
            if ((next = nextTech(current)) == -1) {
                next = 1;
            }
            if (!getCurrentNode().isIndex() && 41 == next) {
                next = 47;
            }
            if (1 == next && this.isSingle) {
                next = 2;
            }
            setTechMode(next);
            return;
        }
        if (displayMode == 131072) {
            if (51 == current) {
                current = 50;
            }
            int next = nextTech(current);
            if (!getCurrentNode().isIndex() && 50 == next) {
                next = 51;
            }
            if (next == -1 && !isSingle) {
                next = 14;
            }
            setTechMode(next);
        }
    }

    protected final boolean hasOverlayData() {
        RecordCurrent overlay;
        if (this.topPane != null && this.currentStock != null &&
                (overlay = this.currentStock.overlay) != null && overlay.isOverlay) {
            return true;
        }
        return false;
    }

    /**
     * 设置技术指标
     */
    private synchronized void setTechMode(int techMode) {
        if (techMode == 67) {
            pageType = techMode;
            final boolean hasOverlay = this.hasOverlayData();
            repaintPending = true;
            if (!hasOverlay) {
                this.requestForecastTech(false);
                return;
            }
            topPane.overlay = true;
            bottomPane.setType(67);
            bottomPane.setCount(Pane.count);
            redrawCharts();
            return;
        }
        if (techMode == 68) {
            pageType = 1;
            repaintPending = true;
            bottomPane.setType(1);
            bottomPane.setCount(Pane.count);
            bottomPane.calculate(currentStock);
            bottomPane.updateRange(currentStock);
            redrawCharts();
            return;
        }
        waitingTech = false;
        pageType = techMode;
        if (techMode >= 40 && techMode < 52) {
            //指标需要向服务器请求
            waitingTech = true;
            bottomPane.setType(pageType);
            String techName = getTechName(techMode);
            String commandStr = "tech=" + techName;
            bottomPane.values = null;
            sendRequest(HexinMidlet.REQUEST_COMMAND_REALTIME | HexinMidlet.REQUEST_COMMAND | getPageIndex(), commandStr, true);
            bottomPane.maxValue = 0L;
            bottomPane.minValue = 0L;
            return;
        }
        if (currentStock.isCompare && techMode == 14 ||
            bottomPane.type == 67 && techMode == 1) {
            bottomPane.setType(pageType);
            skipNextReload = true;
            sendRequest(HexinMidlet.REQUEST_COMMAND_REALTIME | HexinMidlet.REQUEST_COMMAND | getPageIndex(), null, true);
            bottomPane.maxValue = 0L;
            bottomPane.minValue = 0L;
            return;
        }
        bottomPane.setType(pageType);
        bottomPane.setCount(Pane.count);
        bottomPane.calculate(currentStock);
        bottomPane.updateRange(currentStock);
        repaintBottomOnly = true;
        repaintPending = false;
        redrawCharts();
    }

    /**
     * 根据类型索引取相应的技术指标名称
     *
     * @param techMode
     *            索引
     * @return 指标名称
     */
    private static String getTechName(final int techMode) {
        String techName;
        switch (techMode) {
        case 21:
            techName = "CCBH";
            break;
        case 22:
            techName = "JGCC";
            break;
        case 23:
            techName = "SHCC";
            break;
        case 24:
            techName = "ZHSL";
            break;
        case 25:
            techName = "ZSNWP";
            break;
        case 26:
            techName = "XWMM";
            break;
        case 27:
        case 28:
        case 29:
            techName = "ZHXZ";
            break;
        case 30:
            techName = "KPD";
            break;
        case 40:
            techName = "ZLMM";
            break;
        case 41:
        case 47:
        case 50:
        case 51:
            techName = "BBD";
            break;
        case 42:
            techName = "JBCJ";
            break;
        case 43:
            techName = "DDJE";
            break;
        case 44:
            techName = "ZJLX";
            break;
        case 45:
            techName = "SHSL";
            break;
        case 67:
            techName = "QKX";
            break;
        default:
            techName = "CCBH";
            break;
        }
        return techName;
    }

    /**
     * 创建菜单
     */
    private void createMenu() {
        if (selectedMenuIndex >= 0 || selectedCodes != null) {
            actionMenu = new PopupMenu(this, AppConfig.pages, selectedMenuIndex);
        }
    }

    /**
     * 显示指标参数设置页面
     */
    private void showParamPage() {
        int paramCnt;
        boolean[] needClearFlag = new boolean[(paramCnt = techParams[periodIndex][paramStart]) + 1];
        title = "指标参数设置";
        itemCount = (byte) (paramCnt + 1);
        itemFocus = 0;
        itemFlags = new int[itemCount];
        itemRects = new char[itemCount][4];
        itemTexts = new String[itemCount];
        itemKeys = new char[itemCount];

        itemFlags[0] = 0x18000000 | periodIndex;
        itemRects[0][0] = 10;
        itemRects[0][1] = (char) (AppConfig.lineHeight + 5);
        itemRects[0][2] = (char) (AppConfig.screenWidth - 20);
        itemRects[0][3] = (char) (AppConfig.lineHeight);
        itemTexts[0] = indicatorText;
        itemKeys[0] = 1;
        needClearFlag[0] = true;

        int width = AppConfig.screenWidth;
        int height = AppConfig.lineHeight;
        for (int i = 1; i <= paramCnt; ++i) {
            itemFlags[i] = 671088899;
            itemRects[i][0] = 10;
            itemRects[i][1] = (char) (itemRects[0][1] + (i + 1) * (AppConfig.lineHeight + 1) + i * 5);
            itemRects[i][2] = (char) (width - 20);
            itemRects[i][3] = (char) height;

            itemTexts[i] = "指标参数" + i + ": " + "\n" +
                    String.valueOf(techParams[periodIndex][i + paramStart]) + "\n" + " 日" + "\n";
            itemKeys[i] = 1;
            needClearFlag[i] = true;
        }
        this.itemImages = null;
        this.status |= 1;
        this.viewMode = 4;
        boolean isFullScreen;
        int panelBottom = AppConfig.getPanelHeight(isFullScreen =
                getCurrentNode() != null && getCurrentNode().isSelectable());
        this.formPanel = new FormPanel(0, 0, panelBottom, AppConfig.screenWidth);
        this.formPanel.buildItems(this.itemCount, this.itemFocus,
                          this.itemFlags, this.itemRects, this.itemTexts);
        selectedPage = findPageIndex(AppConfig.pages[AppConfig.pages.length - 1]);
        showPageSoftKeys();
    }

    /**
     * 读取文本框上的输入值
     */
    private void readParamValues() {
        int val = 0;
        for (int i = 1; i <= techParams[periodIndex][paramStart]; ++i) {
            try {
                unnamed.VisualComponent comp;
                if ((comp = formPanel.getItem(i)) instanceof unnamed.TextInput) {
                    unnamed.TextInput input = (unnamed.TextInput) comp;
                    val = Integer.parseInt(input.getLabel());
                }
            } catch (Exception ex) {
                continue;
            }
            if (val >= 0 && val < 1000) {
                techParams[periodIndex][paramStart + i] = val;
            }
        }
    }

    /**
     * 读取RMS中保存的指标参数
     */
    private void loadParams() {
        try {
            final byte[] data;
            if ((data = DataPacket.loadRecord("tech")) == null) {
                saveParams();
                return;
            }
            int ofs = 0;
            for (int i = 0; i < techParams.length; ++i) {
                int j = 0;
                while (j < techParams[0].length) {
                    techParams[i][j] = DataPacket.readInt(data, ofs, 4);
                    j++;
                    ofs += 4;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 保存指标设置到RMS
     */
    private static void saveParams() {
        try {
            final byte[] data = new byte[(techParams.length *
                                          techParams[0].length) << 2];
            int ofs = 0;
            for (int i = 0; i < techParams.length; ++i) {
                int j = 0;
                while (j < techParams[0].length) {
                    DataPacket.writeInt(techParams[i][j], data, ofs, 4);
                    j++;
                    ofs += 4;
                }
            }
            DataPacket.saveRecord("tech", data, 0, data.length);
        } catch (Exception ex) {
        }
    }

    protected final boolean handleSelectionKey(final int key) {
        final boolean handled = super.handleSelectionKey(key);
        if ((key == AppConfig.keyLeft || key == AppConfig.keyRight) && this.paramMode) {
            this.readParamValues();
            if (key == AppConfig.keyRight && ++this.periodIndex >= techParams.length) {
                this.periodIndex = 0;
            }
            if (key == AppConfig.keyLeft && --this.periodIndex < 0) {
                this.periodIndex = techParams.length - 1;
            }
            this.showParamPage();
            this.repaint();
        }
        return handled;
    }

    /**
     * 格式化数值,大数以万、亿为单位
     */
    private static String formatVolume(long value, int shift, int decimals) {
        StringBuffer result = new StringBuffer();
        if (value < 0L) {
            value = Math.abs(value);
            result.append("-");
        }
        if (value >= 100000000000000L) {
            result.append((value + 500000000000L) / 1000000000000L);
            result.append("亿");
        }
        else if (value >= 1000000000000L) {
            long rounded = value + 50000000000L;
            result.append(rounded / 1000000000000L);
            long tenths;
            if ((tenths = rounded % 1000000000000L / 100000000000L) > 0L) {
                result.append(".");
                result.append(tenths);
            }
            result.append("亿");
        }
        else if (value >= 10000000000L) {
            result.append((value + 50000000L) / 100000000L);
            result.append("万");
        }
        else if (value >= 1000000000L) {
            long rounded = value + 5000000L;
            result.append(rounded / 100000000L);
            long tenths;
            if ((tenths = rounded % 100000000L / 10000000L) > 0L) {
                result.append(".");
                result.append(tenths);
            }
            result.append("万");
        }
        else {
            result.append(StringUtil.format(value, shift, decimals));
        }
        return result.toString();
    }

}
