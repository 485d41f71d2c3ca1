/*
 * Implements a one-line text field for keypad and QWERTY input. handleKeyRelease does all the
 * editing. On a keypad, repeated taps of one digit key cycle through that key's character table,
 * overwriting the character under the cursor until advanceCursor moves on. Each insertion
 * schedules a CommitTask to run after one second, and the other edits cancel it. Edits, clears and
 * commit changes are reported to listeners through numbered fireAction codes. In mode 4, typing is
 * handed to the midlet's shared InputBox. The low byte of flags sets the length that triggers
 * event 1, and two flag bits choose which change events are sent.
 */
package unnamed;

import app.AppConfig;
import app.HexinMidlet;
import app.OptionRenderer;
import app.PageCanvas;
import app.StringUtil;
import app.Theme;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * 文本输入组件，与文本输入框逻辑类
 */
public class TextInput extends VisualComponent {
    // 小写字母映射表
    private static char[][] lowerKeyMap = new char[][]{{'0'}, {'1'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'}, {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
    // 大写字母映射表
    private static char[][] upperKeyMap = new char[][]{{'0'}, {'1'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
    // 数字映射表
    private static char[][] digitKeyMap = new char[][]{{'0'}, {'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}};

    /**
     * Created lazily on the first scheduled commit and then reused; commitTask is the single
     * pending task, or null.
     */
    private Timer timer;
    private TimerTask commitTask = null;

    /**
     * 输入模式，1=数字， 2=小写， 3=大写， 4=输入框
     */
    private int inputMode = 2;

    /**
     * 最大长度
     */
    private int maxLength;

    /**
     * When true, every keystroke sets editing and composing, and advanceCursor clears them again.
     */
    private boolean trackEdits;

    /**
     * composing is passed negated to the renderer, together with editing, pointerDown and
     * clearPending, to choose how the field is drawn.
     */
    protected boolean composing;
    protected boolean editing;

    protected String title;
    protected String hint;
    // internal state
    protected StringBuffer text;

    /**
     * 游标位置，指向将要输入的下一个字符位置
     */
    private int cursorPos;

    /**
     * 点次
     */
    private int tapIndex = 0;
    /**
     * 当前映射表
     */
    private char[][] activeMap;
    /**
     * 最后一次按键
     */
    private int lastKey = -1;

    protected boolean pointerDown = false;

    /**
     * 是否允许切换输入模式；为 false 时拒绝与当前模式不符的按键
     */
    private boolean inputLocked = true;
    /**
     * 是否允许输入小数
     */
    private boolean decimalAllowed = false;

    /**
     * Set when a delete in mode 4 empties the text or clears it; while set, paintContent shows the
     * mode indicator.
     */
    private boolean submitReady = false;
    private String label;
    /**
     * Set by the clear key. The text stays visible until the next character, dot or delete key
     * empties it first; soft right cancels it.
     */
    private boolean clearPending = false;

    private boolean dragging = false;
    private int holdTicks = 0;

    private InputBox inputBox;

    /**
     * 构造TextInput
     */
    public TextInput() {
        // All bits set, so getSubmitLength returns 255 until the flags are changed.
        flags = -1;
        activeMap = lowerKeyMap;
        // Mode 0 matches no case of the mode-switch key, so switching does nothing until setMode
        // selects 1, 2 or 3; the lower-case table is still active for keypad taps.
        inputMode = 0;
        text = new StringBuffer();
        hint = null;
        title = null;
        cursorPos = 0;
        trackEdits = false;
        // The default limit is six characters; the key paths reject a character when length + 1
        // would exceed it.
        maxLength = 6;
        timer = null;
        commitTask = null;
        composing = false;
        editing = false;
    }

    public final void clear() {
        text.setLength(0);
        cursorPos = 0;
        composing = false;
        editing = false;
        // cancelCommit also fires event 27 even when no task is pending.
        cancelCommit();
    }

    /**
     * 设置文本内容。
     *
     * @param value 文本内容
     */
    public void setText(String value) {
        // Reuses the existing buffer, so a null value leaves the text empty rather than failing;
        // unlike setContent, no event is dispatched here. A pending commit is dropped and the cursor
        // goes to the end, as in setContent.
        text.setLength(0);
        if (value != null) {
            text.append(value);
        }
        cancelCommit();
        cursorPos = text.length();
    }

    /**
     * 设置文本内容，内容非空时派发事件 2。
     *
     * @param value 文本内容
     */
    public final void setContent(String value) {
        // Replaces the buffer object rather than clearing it, and dispatches event 2 only for a
        // non-null value. A pending commit is dropped and the cursor goes to the end of the new
        // text, so the next key appends a character after it.
        if (value != null) {
            text = new StringBuffer(value);
            fireAction(2);
        } else {
            text = new StringBuffer();
        }
        cancelCommit();
        cursorPos = text.length();
    }

    /**
     * 设置输入模式。
     *
     * @param mode 输入模式，1=数字， 2=小写， 3=大写， 4=输入框
     */
    public final void setMode(int mode) {
        inputMode = mode;
        switch (mode) {
            case 1:  // digitMap
                activeMap = digitKeyMap;
                break;
            case 2: // lowerMap
                activeMap = lowerKeyMap;
                break;
            case 3: //upperMap
                activeMap = upperKeyMap;
                break;
            case 4:  // none
            default:
                break;
        }
    }

    /**
     * 按行设置标题、文本内容与提示文本，值为 "null" 的行不设置（文本内容置空）。
     *
     * @param value 以换行分隔的文本
     */
    public void setHint(String value) {
        // Null or empty input changes nothing.
        if (value == null || value.length() <= 0) {
            return;
        }
        final String nil = "null";
        String[] hints;
        // Example: "Price\nnull\nunit" sets title "Price", empties the text through setText(""),
        // and sets hint "unit"; a "null" title or hint line keeps the previous value.
        if ((hints = StringUtil.split(value, "\n")) != null) {
            if (0 < hints.length && !nil.equals(hints[0])) {
                this.title = hints[0];
            }
            if (1 < hints.length) {
                this.setText(nil.equals(hints[1]) ? "" : hints[1]);
            }
            if (2 < hints.length && !nil.equals(hints[2])) {
                this.hint = hints[2];
            }
        }
    }

    /**
     * 返回文本内容。
     *
     * @return 文本内容
     */
    public String getLabel() {
        // An empty buffer yields a new empty string rather than the buffer's contents.
        if (text.length() <= 0) {
            return "";
        }
        return text.toString();
    }

    /**
     * 设置最大长度。
     *
     * @param maxLength 最大长度
     */
    public final void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * 设置是否跟踪编辑状态。
     *
     * @param trackEdits 是否跟踪
     */
    public final void setTrackEdits(boolean trackEdits) {
        this.trackEdits = trackEdits;
    }

    public final int getTextLength() {
        return text.length();
    }

    public final int getSubmitLength() {
        // Only the low eight bits of the flags are returned; the key handler compares the text length
        // against this value to decide when to dispatch event 1 in input style 2.
        return flags & 0x000000FF;
    }

    public final boolean isInputLocked() {
        return inputLocked;
    }

    /**
     * 设置是否允许切换输入模式。
     *
     * @param locked 是否允许切换
     */
    public final void setInputLocked(boolean locked) {
        inputLocked = locked;
    }

    /**
     * 设置数字键可用小数点。
     *
     * @param enable 是否启用小数
     */
    public final void enableDecimal(boolean enable) {
        decimalAllowed = true;
    }

    /**
     * 设置标签。
     *
     * @param label 标签
     */
    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * 是否提交就绪。
     */
    public final boolean isSubmitReady() {
        return submitReady;
    }

    /**
     * 设置提交就绪。
     *
     * @param ready 是否就绪
     */
    public final void setSubmitReady(boolean ready) {
        submitReady = ready;
    }

    public final void resetClearPending(boolean cancel) {
        clearPending = false;
    }

    public final boolean handlePointerDrag(int x, int y) {
        // Drags clear the dragging flag before the base class handles them.
        dragging = false;
        return super.handlePointerDrag(x, y);
    }

    public boolean handlePointerPress(int x, int y) {
        // Kept true until release; paintContent passes it to the renderer to draw the pressed
        // state.
        pointerDown = true;
        return super.handlePointerPress(x, y);
    }

    /**
     * 单击设备（触屏机型）的处理。
     *
     * @param x 水平坐标
     * @param y 垂直坐标
     * @return 单击事件是否已被处理
     */
    public boolean handlePointerRelease(int x, int y) {
        pointerDown = false;
        // In mode 4 a release opens the shared InputBox, filled with title, text and limit, with
        // position 0 and this as owner. pointerActive is cleared, false is returned, and the base
        // handler is skipped.
        if (inputMode == 4) {
            inputBox = HexinMidlet.GetMidlet().getInputBox();
            inputBox.setTitle(this.title);
            inputBox.setText(this.text.toString());
            inputBox.setMaxLength(this.maxLength);
            inputBox.setPosition(0);
            inputBox.setOwner(this);
            inputBox.show();
            HexinMidlet.GetUI().pointerActive = false;
            return false;
        }
        return super.handlePointerRelease(x, y);
    }

    public boolean handleKeyPress(int key) {
        return super.handleKeyPress(key);
    }

    public boolean handleKeyRelease(int key) {
        boolean handled = false;
        if (isVisible()) {
            // 输入框模式：字母与数字键转交输入框
            if (inputMode == 4 && ((key >= 65 && key <= 90) || (key >= 97 && key <= 122) || (key >= 48 && key <= 57))) {
                inputBox = HexinMidlet.GetMidlet().getInputBox();
                inputBox.setTitle(this.title);
                inputBox.setText(this.text.toString());
                inputBox.setMaxLength(this.maxLength);
                inputBox.setPosition(0);
                inputBox.setOwner(this);
                inputBox.show();
                return false;
            }
            // 启用英文
            if ((key >= 65 && key <= 90) || (key >= 97 && key <= 122)) {
                // The flag is global, so after any letter key every TextInput takes the
                // direct-character path below for letters and digits, and the mode indicator is no
                // longer drawn.
                AppConfig.qwertyInput = true;
            }
            if (AppConfig.qwertyInput && ((key >= 65 && key <= 90) || (key >= 97 && key <= 122) || (key >= 48 && key <= 57))) {
                if (clearPending) {
                    text.setLength(0);
                    cursorPos = 0;
                    clearPending = false;
                }
                // With inputLocked false, keys that do not match the current mode are refused:
                // letters in digit mode, digits in letter modes.
                if (!inputLocked && inputMode == 1 && ((key >= 65 && key <= 90) || (key >= 97 && key <= 122))) {
                    handled = false;
                } else if (!inputLocked && (inputMode == 2 || inputMode == 3) && (key >= 48 && key <= 57)) {
                    handled = false;
                } else if (text.length() + 1 > maxLength) {
                    handled = false;
                } else {
                    // Non-empty text drops the pending commit and moves the cursor to the end, so
                    // the typed character is always appended.
                    if (text.length() != 0) {
                        cancelCommit();
                        if (cursorPos < text.length()) {
                            cursorPos = text.length();
                        }
                    }
                    if (trackEdits) {
                        editing = true;
                        composing = true;
                    }
                    // The old value is captured so change events fire only when the text actually
                    // differs.
                    String oldValue = text.toString();
                    if (cursorPos >= text.length()) {
                        text.append((char) key);
                    } else {
                        text.setCharAt(cursorPos, (char) key);
                    }
                    // Each accepted character restarts the one-second commit timer.
                    scheduleCommit();
                    // Events fire only when the text really changed. Style 1 reports every edit;
                    // style 2 reports only when the length reaches getSubmitLength.
                    if (!text.toString().equals(oldValue)) {
                        switch (this.getInputStyle()) {
                            case 1:
                                fireAction(2);
                                break;
                            case 2:
                                if (text.length() == this.getSubmitLength()) {
                                    fireAction(1);
                                }
                                break;
                            case 0:
                            default:
                                break;
                        }
                    }
                    handled = true;
                }
            } else if (key >= 48 && key <= 57) {
                if (clearPending) {
                    text.setLength(0);
                    cursorPos = 0;
                    clearPending = false;
                }
                // At the length limit only a repeated tap of the same multi-character key, with
                // the cursor on an existing character, is accepted, so the last character can
                // still cycle; tapIndex wraps to 0 past the table end.
                if (text.length() + 1 > maxLength) {
                    if (lastKey == key && cursorPos <= text.length() - 1 && activeMap[key - 48].length != 1) {
                        if (lastKey == key && activeMap[key - 48].length > 1) {
                            if (tapIndex >= activeMap[key - 48].length) {
                                tapIndex = 0;
                            }
                            handled = true;
                        }
                    } else {
                        handled = false;
                    }
                } else {
                    // A single-character key (0, 1, or any digit table) is never cycled: cursorPos
                    // is set to the end so the character is appended, and the commit timer moves
                    // the cursor past it.
                    if (activeMap[key - 48].length == 1) {
                        // Cancelling first also fires event 27 before the append.
                        cancelCommit();
                        cursorPos = text.length();
                        tapIndex = 0;
                        lastKey = key;
                    } else {
                        // Wraps the tap index so, e.g., a fourth tap of key 2 in lower case
                        // returns to 'a'.
                        if (tapIndex >= activeMap[key - 48].length) {
                            tapIndex = 0;
                        }
                        if (text.length() != 0) {
                            cancelCommit();
                            // Example in lower case: the first key-2 tap appends 'a' at cursor 0
                            // with tapIndex 1; a second key-2 tap overwrites position 0 with 'b';
                            // after advanceCursor moves the cursor to 1, the next tap appends. A
                            // different key instead moves the cursor to the end and restarts at
                            // its first character.
                            if (lastKey == key) {
                                lastKey = key;
                                if (tapIndex >= activeMap[key - 48].length) {
                                    tapIndex = 0;
                                }
                            } else {
                                if (cursorPos < text.length()) {
                                    cursorPos = text.length();
                                }
                                tapIndex = 0;
                                lastKey = key;
                            }
                        } else {
                            lastKey = key;
                        }
                    }
                    handled = true;
                }
                if (handled) {
                    if (trackEdits) {
                        editing = true;
                        composing = true;
                    }
                    String oldValue = text.toString();
                    if (cursorPos >= text.length()) {
                        // tapIndex is advanced after use, so the next tap of the same key picks
                        // the following character.
                        text.append(activeMap[key - 48][tapIndex++]);
                    } else {
                        // In digit mode with decimals enabled, key 0 rewrites the character with
                        // the table's first entry and leaves tapIndex unchanged.
                        if (decimalAllowed && inputMode == 1 && key == 48) {
                            text.setCharAt(cursorPos, activeMap[key - 48][0]);
                        } else {
                            text.setCharAt(cursorPos, activeMap[key - 48][tapIndex++]);
                        }
                    }
                    scheduleCommit();
                    String value;
                    // Text that AppConfig.isSpecialInput recognises is erased at once. Event 10 is
                    // fired, and event 4 only if 10 is not handled; the method returns before the
                    // change events below.
                    if (AppConfig.isSpecialInput(value = text.toString())) {
                        text.delete(0, text.length());
                        cursorPos = 0;
                        cancelCommit();
                        if (!fireAction(10)) {
                            return fireAction(4);
                        }
                        return handled;
                    }
                    if (!value.equals(oldValue)) {
                        // Same dispatch as the direct-character path: style 1 reports every change
                        // as event 2; style 2 fires event 1 only when the length equals
                        // getSubmitLength.
                        switch (this.getInputStyle()) {
                            case 1:
                                fireAction(2);
                                break;
                            case 2:
                                if (text.length() == this.getSubmitLength()) {
                                    fireAction(1);
                                }
                                break;
                            case 0:
                            default:
                                break;
                        }
                    }
                    handled = true;
                }
            } else if (decimalAllowed && inputMode == 1 && (key == AppConfig.dotKey || AppConfig.keyAction(key) == AppConfig.keyMark)) {
                if (clearPending) {
                    text.setLength(0);
                    cursorPos = 0;
                    clearPending = false;
                }
                // A dot is accepted only after at least one character, below the length limit, and
                // when the text has no dot yet.
                if (text.length() < maxLength && text.length() > 0 && text.toString().indexOf('.') == -1) {
                    handled = true;
                    text.append('.');
                }
            } else if (key == AppConfig.deleteKey || key == AppConfig.backKey || key == AppConfig.eraseKey) { // 退格删除
                // A pending clear empties everything; otherwise the last character is removed,
                // whatever the cursor position. The cursor steps back but not below 0. On empty
                // text, delete fires event 10, then event 4 if 10 is unhandled, so the owner can
                // treat it as back.
                cancelCommit();
                if (text.length() > 0) {
                    if (clearPending) {
                        text.setLength(0);
                        cursorPos = 0;
                        clearPending = false;
                        if (inputMode == 4) {
                            submitReady = true;
                        }
                    } else {
                        text.setLength(text.length() - 1);
                        if (cursorPos > 0) {
                            --cursorPos;
                        } else {
                            cursorPos = 0;
                        }
                        if (inputMode == 4 && text.length() == 0) {
                            submitReady = true;
                        }
                    }
                    tapIndex = 0;
                    lastKey = -1;
                    fireAction(2);
                    handled = true;
                } else if (!(handled = fireAction(10))) {
                    handled = fireAction(4);
                }
            } else if (key == AppConfig.clearKey || key == AppConfig.altClearKey) { // 清除
                cancelCommit();
                // The clear key only marks the text for clearing and fires event 24; the text
                // itself stays until the next input.
                clearPending = true;
                tapIndex = 0;
                lastKey = -1;
                fireAction(24);
                handled = true;
            } else if (AppConfig.keyAction(key) == AppConfig.keySwitch) { // 切换输入模式
                // Modes cycle digit → lower → upper → digit only while inputLocked is true; the
                // key is consumed in every case.
                if (inputLocked) {
                    boolean switched = true;
                    switch (inputMode) {
                        case 1: // digit -> lower
                            inputMode = 2;
                            break;
                        case 2: // lower -> upper
                            inputMode = 3;
                            break;
                        case 3: // upper -> digit
                            inputMode = 1;
                            break;
                        default:
                            switched = false;
                            break;
                    }
                    if (switched) {
                        setMode(inputMode);
                        composing = false;
                        editing = false;
                        lastKey = -1;
                    }
                }
                handled = true;
            } else if (key == AppConfig.keySoftRight) {
                // Soft right is consumed only when it cancels a pending clear.
                if (clearPending) {
                    clearPending = false;
                    handled = true;
                }
            }
        }
        // Repaints only after a handled key, so ignored keys cost no redraw.
        if (handled) {
            repaint();
        }
        return handled;
    }

    /**
     * 绘制文本输入框。
     *
     * @param g       画布
     * @param theme   绘制主题
     * @param width   绘制宽度
     * @param height  绘制高度
     * @param focused 是否获得焦点
     */
    protected void paintContent(Graphics g, Theme theme, int width, int height, boolean focused) {
        // holdTicks counts consecutive focused paints and resets when focus is lost.
        changed = focused;
        if (!focused) {
            dragging = false;
            holdTicks = 0;
        } else {
            ++holdTicks;
        }
        String indicator = null;
        // The indicator is drawn only for keypad modes 1–3, while submitReady is set and QWERTY
        // input has not been seen.
        if (inputMode != 4 && submitReady && !AppConfig.qwertyInput) {
            switch (inputMode) {
                case 1:
                    indicator = "123(#)";
                    break;
                case 2:
                    indicator = "abc(#)";
                    break;
                case 3:
                    indicator = "ABC(#)";
                    break;
                default:
                    break;
            }
        }


        OptionRenderer.drawTextInput(g, 0, 0, width, height, this.title, this.hint, this.text, this.flags, getAlignment(), this.changed, this.editing, !composing, pointerDown, submitReady, label, indicator, clearPending);
    }

    /**
     * 计算文本输入框绘制区域。
     *
     * @param theme  绘制主题
     * @param width  宽度
     * @param height 高度
     * @return {宽度, 高度}
     */
    public final int[] measureContent(Theme theme, int width, int height) {
        // Height is the font height plus 4, but never less than the theme row height: a 16-pixel
        // font and a 24 row give 24. The width is returned unchanged.
        int textHeight = Theme.getFont().getHeight() + 4;
        int rowHeight = Math.max(theme.getRowHeight(), textHeight);
        return new int[]{width, rowHeight};
    }

    public boolean containsPoint(int x, int y) {
        Cell rect = new Cell(bounds);
        // The touch area excludes the title's width on the left and the hint's width on the right,
        // so only the text region reacts.
        if (title != null && title.length() > 0) {
            int titleWidth = AppConfig.getFont().stringWidth(title);
            rect.setX(rect.getX() + titleWidth);
            rect.setWidth(rect.getWidth() - titleWidth);
        }
        if (hint != null && hint.length() > 0) {
            int hintWidth = AppConfig.getFont().stringWidth(hint);
            rect.setWidth(rect.getWidth() - hintWidth);
        }
        return rect.contains(x, y);
    }

    /**
     * 根据标志位返回输入样式：1、2，或者 0。
     */
    public final int getInputStyle() {
        // Style 1 is tested first, so flags carrying both bits give style 1.
        if (PageCanvas.hasFlag(flags, 67108864)) {
            return 1;
        }
        if (PageCanvas.hasFlag(flags, 1024)) {
            return 2;
        }
        return 0;
    }

    /**
     * 安排提交任务。
     */
    private void scheduleCommit() {
        // Cancelling first keeps at most one pending task, and fires event 27 on every keystroke.
        cancelCommit();
        commitTask = new CommitTask(this);
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(commitTask, 1000);
    }

    /**
     * 取消提交任务。
     */
    private void cancelCommit() {
        if (commitTask != null) {
            commitTask.cancel();
            commitTask = null;
        }
        fireAction(27);
    }

    /**
     * 移动游标位置
     */
    public final void advanceCursor() {
        // Moving past the composed character and resetting tapIndex makes the next tap on the same
        // key append rather than cycle; with trackEdits set, the composing state is also cleared
        // and the field repainted.
        cursorPos++;
        tapIndex = 0;
        if (trackEdits) {
            composing = false;
            editing = false;
            this.repaint();
        }
    }

}
