/*
 * Builds a scrollable list of form widgets from parallel per-record arrays (flag words, cell
 * bounds, texts), sends key and pointer input to that list, paints it, and turns widget actions
 * into page requests. buildItems creates at most one child per record, chosen by the top four bits
 * of its flag word, and stacks the children vertically. updateItems walks the same records in the
 * same order to refresh those children, so the two methods must agree on which kinds produce a
 * child. The mode field, set through setMode, picks an extra index-based layout (100, or 102/103)
 * and also steers painting, onAction and submit.
 */
package app;

import javax.microedition.lcdui.Graphics;

import unnamed.Button;
import unnamed.Cell;
import unnamed.CaptionBar;
import unnamed.ItemModel;
import unnamed.ActionListener;
import unnamed.LayoutHelper;
import unnamed.CheckItem;
import unnamed.ModelItem;
import unnamed.NumericTextInput;
import unnamed.OptionSelector;
import unnamed.ScrollText;
import unnamed.ScrollableList;
import unnamed.TextFieldItem;
import unnamed.TextInput;
import unnamed.VisualComponent;

/**
 * UI panel assembling the component tree for the current page.
 *
 * This class builds a {@link ScrollableList} child tree, manages
 * caption bars, text inputs, option selectors, grid item models and
 * submit buttons, and services scrolling and pointer/key input for
 * the active page.
 */
public final class FormPanel extends ComponentHolder
        implements ActionListener {
    /**
     * The one container that owns every child built here and receives all forwarded input;
     * buildItems and updateItems hold its monitor while they fill or re-lay it.
     */
    private ScrollableList list = null;
    /**
     * Starts at -1. onAction case 3 forwards the selection key only while it is negative, 100 and
     * 102/103 select extra layouts, and 38, 39 and 774 enable the compact text-input setup in
     * buildItems.
     */
    private int mode = -1;
    /**
     * Left inset of every child; it is subtracted twice from the content width to get each child's
     * width.
     */
    private int padding = 3;
    /**
     * Vertical gap between stacked children. layoutMode102Or103 overwrites it with 1, and that
     * value stays for later builds, updates and guide drawing on this panel.
     */
    private int itemSpacing = 5;
    /**
     * Lower bound for every child's row height in buildItems and updateItems.
     */
    private static final int minItemHeight = Theme.rowHeight;
    private int pendingFocus = 0;

    public FormPanel(int top, int left, int bottom, int right) {
        // The superclass bounds start at 0,0. The list sits below AppConfig's top offset and is
        // sized to the non-selectable panel height minus that offset.
        super(0, 0, bottom, right);
        list = new ScrollableList();
        list.setBounds(x, y + AppConfig.getTopOffset(),
                getWidth(), AppConfig.getPanelHeight(false) - AppConfig.getTopOffset());
    }

    /**
     * Set the current mode for the panel.
     *
     * @param newMode panel mode
     */
    public final void setMode(int newMode) {
        // Only stores the value; it takes effect on the next build, update, paint or action.
        this.mode = newMode;
    }

    @Override
    public final boolean onKeyDown(int keyCode) {
        // The list's return value tells the caller whether the key was consumed.
        return list.handleKeyPress(keyCode);
    }

    @Override
    public final boolean onKeyUp(int keyCode) {
        return list.handleKeyRelease(keyCode);
    }

    /**
     * Paint the panel and optional input overlay into a clipped region.
     *
     * @param graphics target graphics
     */
    public final void paint(Graphics graphics) {
        // A selectable current node changes the panel height, which is used for both the clip and
        // the list's paint height.
        boolean selectable = HexinMidlet.GetUI().getCurrentNode().isSelectable();
        // Drawing happens only when clipTo returns true.
        if (Cell.clipTo(graphics, x, y, getWidth(),
                AppConfig.getPanelHeight(selectable))) {
            // The background fill reaches past the panel height by the footer height.
            graphics.setColor(AppConfig.theme.getBackgroundColor());
            graphics.fillRect(x, y, getWidth(),
                    getHeight() + AppConfig.getFooterHeight());

            // Guides are drawn before the list, so list content paints over them.
            drawModeGuides(graphics);

            list.paintAt(graphics, HexinMidlet.GetUI(), AppConfig.theme,
                    x, y + AppConfig.getTopOffset(),
                    getWidth(),
                    AppConfig.getPanelHeight(selectable) - AppConfig.getTopOffset(),
                    true);
            // The input overlay is painted last so that it lies on top of the list.
            PageCanvas.paintInput(graphics, HexinMidlet.GetUI().inputVisible);
        }
    }

    public final void onSwipe(int direction) {
        super.onSwipe(direction);
    }

    @Override
    public final boolean onPointerDragged(int pointX, int pointY) {
        // Unlike press and release, a drag has no containment check: it always reaches the list in
        // list-local coordinates and is always reported as consumed, even after the pointer leaves
        // the list.
        int localX = pointX - list.getX();
        int localY = pointY - list.getY();
        list.handlePointerDrag(localX, localY);
        return true;
    }

    @Override
    public final boolean onPointerPressed(int pointX, int pointY) {
        // A press outside the list returns false so that the caller can route it elsewhere.
        if (!list.containsPoint(pointX, pointY))
            return false;

        int localX = pointX - list.getX();
        int localY = pointY - list.getY();
        list.handlePointerPress(localX, localY);

        // The focused child is read only after the list has handled the press, because the press
        // may have moved the focus.
        VisualComponent focused = list.getChild(list.getFocusIndex());
        if (focused instanceof TextInput) {
            TextInput input = (TextInput) focused;
            input.containsPoint(localX, localY);
        }
        return true;
    }

    @Override
    public final boolean onPointerReleased(int pointX, int pointY) {
        if (!list.containsPoint(pointX, pointY))
            return false;

        // The release point is turned into list-local coordinates, the same space the focused
        // child's containsPoint test uses below.
        int localX = pointX - list.getX();
        int localY = pointY - list.getY();
        list.handlePointerRelease(localX, localY);

        VisualComponent focused = list.getChild(list.getFocusIndex());
        if (focused instanceof TextInput) {
            TextInput input = (TextInput) focused;
            // The keypad opens only when the release lands inside the focused text input. This
            // panel is passed along with the input to showKeypad.
            if (input.containsPoint(localX, localY)) {
                HexinMidlet.GetUI().showKeypad(input, this);
            }
        }
        return true;
    }

    /**
     * Parse a model grid from a compact string format.
     *
     * The expected encoding is a header with hexadecimal row and column
     * counts on separate lines, followed for each cell by a text line and
     * a tab-terminated hexadecimal color.
     *
     * @param text serialized model string
     * @return an {@link ItemModel} built from the encoded content
     */
    private ItemModel parseGrid(String text) {
        // Worked example: "2\n3\n" followed by six text/colour pairs gives rows 2 and cols 3, so
        // six cells are filled in row-major order. Index 0 to 2 fill row 0 and index 3 to 5 fill
        // row 1.
        String newline = "\n";
        String tab = "\t";
        String nullText = "null";
        int rows = 0;
        int cols = 0;
        int pos = 0;

        // The fallback is one row of four empty cells sharing one colour. It is returned for null
        // or very short text, a bad header, or dimensions out of range.
        String[][] emptyTexts = { { "", "", "", "" } };
        int[][] emptyColors = { { 16777215, 16777215, 16777215, 16777215 } };
        ItemModel fallback = new ItemModel(emptyTexts, emptyColors, null);
        // A string of two characters or fewer cannot hold both header lines.
        if (text == null || text.length() <= 2)
            return fallback;

        int nl;
        // The test is > 0, not >= 0, so a newline at position 0 leaves rows at 0 and the fallback
        // is returned. A header that is not hex also leaves 0 because the exception is swallowed.
        if ((nl = text.indexOf(newline, 0)) > 0) {
            String token = text.substring(0, nl).trim();
            try {
                rows = Integer.parseInt(token, 16);
            } catch (Exception ex) {
            }
            pos = nl + 1;
        }

        // cols is read from just past the first header line, so a missing first newline makes this
        // the first line of the string.
        if ((nl = text.indexOf(newline, pos)) > 0) {
            String token = text.substring(pos, nl).trim();
            try {
                cols = Integer.parseInt(token, 16);
            } catch (Exception ex) {
            }
            pos = nl + 1;
        }

        // Each dimension must lie between 1 and 50, so at most 2,500 cells are read.
        if (rows <= 0 || cols <= 0
                || rows > 50
                || cols > 50)
            return fallback;

        int count = rows * cols;
        int col = 0;
        int row = 0;
        String[][] gridTexts = new String[rows][cols];
        int[][] gridColors = new int[rows][cols];

        for (int idx = 0; idx < count; idx++) {
            String token;
            // Each cell consumes a text token up to the next newline, then a colour up to the next
            // tab. If a delimiter is missing, pos stays put, the cell keeps its default (null text
            // or colour 0), and later cells read from the same position.
            if ((nl = text.indexOf(newline, pos)) > 0
                    && (token = text.substring(pos, nl).trim()) != null) {
                // The literal token "null" is shown as a single space rather than as that word.
                if (nullText.equals(token))
                    token = " ";
                gridTexts[row][col] = token;
                pos = nl + 1;
            }
            if ((nl = text.indexOf(tab, pos)) > 0) {
                String colorText = text.substring(pos, nl).trim();
                try {
                    // Example of the byte swap below: "FF0000" parses to 0xFF0000, which becomes
                    // 0x0000FF, while the middle byte is kept. A value that does not parse as hex
                    // leaves the colour at 0.
                    gridColors[row][col] = Integer.parseInt(colorText, 16);
                    int v = gridColors[row][col];
                    // swap the red and blue bytes
                    gridColors[row][col] = ((0xff & v) << 16) | (0xff00 & v) | ((0xff0000 & v) >> 16);
                } catch (Exception ex) {
                }
                pos = nl + 1;
            }
            // The next cell position comes from idx + 1. With cols 3, idx 2 moves to row 1, col 0.
            col = (idx + 1) % cols;
            row = (idx + 1) / cols;
        }
        return new ItemModel(gridTexts, gridColors, null);
    }

    /**
     * Build child components from a serialized description.
     *
     * @param count number of item records
     * @param focus initial focus index
     * @param flags per item flag bitfields
     * @param cells bounds information for buttons and grids
     * @param texts label or payload strings
     */
    final void buildItems(byte count, byte focus, int[] flags, char[][] cells,
            String[] texts) {
        // Used only as the height hint when each child is measured.
        boolean selectable = HexinMidlet.GetUI().getCurrentNode().isSelectable();
        // The list is invalidated even when count is zero and the method returns without building
        // anything.
        list.invalidate();
        if (count <= 0)
            return;

        boolean lockInputs = false;
        PageCanvas page;
        Record record;
        // lockInputs is set only when the current node's record index is 24 or 303. It then
        // affects every text input in this build.
        if ((page = HexinMidlet.GetUI()) != null && (record = page.getCurrentNode()) != null) {
            switch (record.index) {
                case 24:
                case 303:
                    lockInputs = true;
                    break;
            }
        }

        // Holding the list's monitor keeps other code that locks the list from running during the
        // add-and-layout sequence.
        synchronized (list) {
            // Before each record, rowTop grows by the previous row height plus the spacing. With
            // spacing 5 and rows of 20, the first child is at 10 and the second at 35. A record
            // that adds no child sets the height to 0, but one spacing is still added.
            int rowTop = itemSpacing;
            int rowHeight = 0;
            // Lets only the first qualifying text input receive the compact setup.
            boolean compactPending = true;

            for (int idx = 0; idx < count; idx++) {
                VisualComponent comp = null;
                rowTop += rowHeight + itemSpacing;
                int innerWidth = contentBounds.getWidth() - 2 * padding;

                // The top four bits give the kind: 0x0 scroll text, 0x1 option selector, 0x2 text
                // input, 0x4 caption bar, 0x5 check item, 0x7 grid, 0xB button. Kinds 0x3, 0x6 and
                // 0x8, and any kind not listed, add no child.
                switch (flags[idx] & 0xf0000000) {
                    case -2147483648: {
                        comp = null;
                        break;
                    }
                    case 0: {
                        if (texts[idx] != null) {
                            // One leading and one trailing newline are removed, and the trimmed
                            // text is written back into the caller's texts array.
                            if (texts[idx].startsWith("\n")) {
                                texts[idx] = texts[idx].substring(1);
                            }
                            if (texts[idx].endsWith("\n")) {
                                texts[idx] = texts[idx].substring(0, texts[idx].length() - 1);
                            }
                        }
                        ScrollText scroll = new ScrollText(texts[idx]);
                        comp = scroll;
                        // Scroll text starts hidden.
                        scroll.setVisible(false);
                        break;
                    }
                    case 805306368: {
                        comp = null;
                        break;
                    }
                    case 1610612736: {
                        comp = null;
                        break;
                    }
                    case 268435456: {
                        OptionSelector option = new OptionSelector();
                        option.setHint(texts[idx]);
                        // The low byte of the flag word is the initial selected index.
                        option.setSelectedIndex(flags[idx] & 0xff);
                        comp = option;
                        break;
                    }
                    case 536870912: {
                        TextInput input;
                        // Bit 0x1000 selects the numeric input, and bits 16 to 19 give its decimal
                        // places. Example: 0x20031008 makes a numeric input with 3 decimals and,
                        // below, a maximum length of 8.
                        if ((flags[idx] & 0x1000) == 4096) {
                            NumericTextInput numeric = new NumericTextInput();
                            numeric.setDecimalPlaces((flags[idx] & 0xf0000) >> 16);
                            input = numeric;
                        } else {
                            input = new TextInput();
                        }
                        input.setHint(texts[idx]);
                        // Bit 0x800 turns on edit tracking, bit 0x08000000 sets visibility, and
                        // the low byte sets the maximum length.
                        input.setTrackEdits(PageCanvas.hasFlag(flags[idx], 2048));
                        input.setVisible(PageCanvas.hasFlag(flags[idx], 134217728));
                        input.setMaxLength(flags[idx] & 0xff);
                        input.setMode(1);
                        // Precedence: 0x8000 wins over 0x200, and 0x200 wins over 0x100. With none
                        // of them set, the input is locked. In the 0x200 and 0x100 branches,
                        // submit-ready copies the lock state as the input reports it right after
                        // it was set.
                        if ((flags[idx] & 0x8000) == 32768) {
                            input.setMode(4);
                            input.setInputLocked(false);
                            input.setLabel(AppConfig.placeholderLabel);
                            input.setSubmitReady(true);
                        } else if ((flags[idx] & 0x200) == 512) {
                            input.enableDecimal(true);
                            input.setInputLocked(false);
                            input.setSubmitReady(input.isInputLocked());
                        } else if ((flags[idx] & 0x100) == 256) {
                            input.setInputLocked(false);
                            input.setSubmitReady(input.isInputLocked());
                        } else {
                            input.setInputLocked(true);
                            input.setSubmitReady(input.isInputLocked());
                        }
                        // In compact mode, only the first text input in modes 38, 774 or 39 gets
                        // the same setup as the 0x8000 branch, whatever its own bits say.
                        if (AppConfig.compactMode && compactPending
                                && (mode == 38 || mode == 774 || mode == 39)) {
                            compactPending = false;
                            input.setMode(4);
                            input.setInputLocked(false);
                            input.setLabel(AppConfig.placeholderLabel);
                            input.setSubmitReady(true);
                        }
                        comp = input;
                        // On records 24 and 303, bit 0x400 is set in the caller's flags array
                        // itself, after the input is built. The caller sees this change, and the
                        // component gets the new value through setFlags below.
                        if (lockInputs) {
                            flags[idx] |= 0x400;
                        }
                        break;
                    }
                    case -1342177280: {
                        // Button, grid and caption records read four values from cells[idx] as the
                        // bounds, so those rows must have at least four entries.
                        Cell bounds = new Cell(cells[idx][0], cells[idx][1],
                                cells[idx][2], cells[idx][3]);
                        Button button = new Button(bounds, 14);
                        // Only the part before the first newline becomes the button label.
                        button.setText(StringUtil.split(texts[idx], String.valueOf('\n'))[0]);
                        comp = button;
                        break;
                    }
                    case 1879048192: {
                        Cell bounds = new Cell(cells[idx][0], cells[idx][1],
                                cells[idx][2], cells[idx][3]);
                        // The grid starts hidden. layoutMode102Or103 makes child 6 visible again.
                        ModelItem model = new ModelItem(bounds, "");
                        comp = model;
                        model.setModel(parseGrid(texts[idx]));
                        model.setVisible(false);
                        break;
                    }
                    case 1073741824: {
                        Cell bounds = new Cell(cells[idx][0], cells[idx][1],
                                cells[idx][2], cells[idx][3]);
                        CaptionBar caption = new CaptionBar(bounds, 14);
                        caption.setText(StringUtil.split(texts[idx], String.valueOf('\n'))[0]);
                        comp = caption;
                        break;
                    }
                    case 1342177280: {
                        CheckItem item = new CheckItem();
                        item.setLabel(texts[idx]);
                        // The mask 0xffe drops bit 0 and everything above bit 11. Kind 2 mirrors
                        // useCodeFilter and kind 4 mirrors useNameFilter, and onAction case 23
                        // writes the check state back to those same settings.
                        int kind = flags[idx] & 0xffe;
                        if (kind == 2) {
                            item.setChecked(AppConfig.useCodeFilter);
                        } else if (kind == 4) {
                            item.setChecked(AppConfig.useNameFilter);
                        }
                        comp = item;
                        break;
                    }
                }
                if (comp != null) {
                    // Element 1 of the preferred size is taken as the height, raised to at least
                    // minItemHeight. The width is always innerWidth.
                    rowHeight = Math.max(
                            comp.getPrefContentSize(AppConfig.theme, innerWidth,
                                    AppConfig.getPanelHeight(selectable))[1],
                            minItemHeight);
                    comp.setBounds(padding, rowTop, innerWidth, rowHeight);
                    // The whole flag word is stored on the component. Later code reads bits from
                    // it, for example in onAction through getFlags.
                    comp.setFlags(flags[idx]);
                    // With this panel as listener, every child's commands reach onAction.
                    comp.setActionListener(this);
                    list.addChild(comp);
                } else {
                    rowHeight = 0;
                }
            }
            // The mode layouts address children by index, so they run only after all children are
            // added.
            if (isMode100()) {
                layoutMode100();
            } else if (isMode102Or103()) {
                layoutMode102Or103();
            }
            // Focus is set last, after any layout has moved children.
            list.setFocusIndex(focus);
        }
    }

    /**
     * Update existing items from new flags, texts and an optional change mask.
     *
     * @param count number of updated records
     * @param focus desired focus index
     * @param flags updated flag bitfields
     * @param texts updated labels
     * @param changed optional per-item mask indicating which entries changed
     */
    final void updateItems(byte count, byte focus, int[] flags,
            String[] texts, boolean[] changed) {
        // The selectable state feeds the measuring height, as in buildItems.
        boolean selectable = HexinMidlet.GetUI().getCurrentNode().isSelectable();
        // Nothing happens until buildItems has added children, since updateItems only reuses
        // existing ones.
        if (count <= 0 || list.getChildCount() <= 0)
            return;

        synchronized (list) {
            // Geometry is rebuilt with the same stacking arithmetic as buildItems, so every
            // child's bounds are reset before any mode layout runs again.
            int rowTop = itemSpacing;
            int prevHeight = 0;
            int child = 0;
            for (int idx = 0; idx < count; idx++) {
                rowTop += prevHeight + itemSpacing;
                int innerWidth = contentBounds.getWidth() - 2 * padding;

                // Children are matched to records in the record order of buildItems. Only the kinds
                // that added a child in buildItems take the next child; the others have none.
                VisualComponent comp = null;
                switch (flags[idx] & 0xf0000000) {
                    case 0:
                    case 268435456:
                    case 536870912:
                    case -1342177280:
                    case 1879048192:
                    case 1073741824:
                    case 1342177280:
                        // The child counter advances for every child-bearing kind, whether or not
                        // the record changed, so the mapping to children stays aligned.
                        comp = list.getChild(child++);
                        break;
                }
                // apply stays true except for a changed text input. Every other child gets the new
                // flag word whether or not its record changed.
                boolean apply = true;
                // With a null mask, no content is refreshed; only geometry and flags are updated.
                if (changed != null && changed[idx]) {
                    switch (flags[idx] & 0xf0000000) {
                        case -2147483648: {
                            comp = null;
                            break;
                        }
                        case 0: {
                            // The same single leading and trailing newline trimming as in
                            // buildItems is applied before the text is set.
                            if (comp instanceof ScrollText) {
                                if (texts[idx] != null) {
                                    if (texts[idx].startsWith("\n")) {
                                        texts[idx] = texts[idx].substring(1);
                                    }
                                    if (texts[idx].endsWith("\n")) {
                                        texts[idx] = texts[idx].substring(0, texts[idx].length() - 1);
                                    }
                                }
                                ((ScrollText) comp).setText(texts[idx]);
                            }
                            break;
                        }
                        case 805306368: {
                            comp = null;
                            break;
                        }
                        case 1610612736: {
                            comp = null;
                            break;
                        }
                        case 268435456: {
                            if (comp instanceof OptionSelector) {
                                OptionSelector option = (OptionSelector) comp;
                                option.setHint(texts[idx]);
                                option.setSelectedIndex(flags[idx] & 0xff);
                            }
                            break;
                        }
                        case 536870912: {
                            if (comp instanceof TextInput) {
                                TextInput input = (TextInput) comp;
                                input.setHint(texts[idx]);
                                // A changed text input gets only its hint. Its old flag word is
                                // kept, so lock, mode and length settings from the build stay in
                                // force.
                                apply = false;
                            }
                            break;
                        }
                        case -1342177280: {
                            if (comp instanceof Button) {
                                ((Button) comp).setText(StringUtil.split(texts[idx], String.valueOf('\n'))[0]);
                            }
                            break;
                        }
                        case 1073741824: {
                            if (comp instanceof CaptionBar) {
                                ((Button) comp).setText(StringUtil.split(texts[idx], String.valueOf('\n'))[0]);
                            }
                            break;
                        }
                        case 1879048192: {
                            // A changed grid is re-parsed and then given settings that buildItems
                            // never sets: theme row height, 1 to 4 rows, editable and unlocked.
                            if (comp instanceof ModelItem) {
                                ModelItem model = (ModelItem) comp;
                                model.setModel(parseGrid(texts[idx]));
                                model.setRowHeight(Theme.rowHeight);
                                model.setMaxRows(4);
                                model.setMinRows(1);
                                model.setEditable(true);
                                model.setLocked(false);
                            }
                            break;
                        }
                        case 1342177280: {
                            if (comp instanceof CheckItem) {
                                CheckItem item = (CheckItem) comp;
                                item.setLabel(texts[idx]);
                            }
                            break;
                        }
                    }
                }
                // Children are re-measured with the same height rule as in buildItems, so new text
                // can change a row's height.
                if (comp != null) {
                    prevHeight = Math.max(
                            comp.getPrefContentSize(AppConfig.theme, innerWidth,
                                    AppConfig.getPanelHeight(selectable))[1],
                            minItemHeight);
                    comp.setBounds(padding, rowTop, innerWidth, prevHeight);
                    if (apply) {
                        comp.setFlags(flags[idx]);
                    }
                } else {
                    prevHeight = 0;
                }
            }
            // In mode 100, the items currently shown by selectors 0 and 1 form a key into
            // QueryCache. The stored values, or empty strings when there is no entry, overwrite
            // text inputs 2 and 4 on every update. submit saves these entries.
            if (isMode100()) {
                String firstKey = null;
                String secondKey = null;
                String firstValue = "";
                String secondValue = "";
                VisualComponent comp;
                if ((comp = getItem(0)) != null && comp instanceof OptionSelector) {
                    OptionSelector option = (OptionSelector) comp;
                    firstKey = option.getCurrentItem();
                }
                if ((comp = getItem(1)) != null && comp instanceof OptionSelector) {
                    OptionSelector option = (OptionSelector) comp;
                    secondKey = option.getCurrentItem();
                }
                QueryEntry query;
                if ((query = QueryCache.getInstance().find(firstKey, secondKey)) != null) {
                    firstValue = query.firstValue;
                    secondValue = query.secondValue;
                }
                if ((comp = getItem(2)) != null && comp instanceof TextInput) {
                    ((TextInput) comp).setText(firstValue);
                }
                if ((comp = getItem(4)) != null && comp instanceof TextInput) {
                    ((TextInput) comp).setText(secondValue);
                }
            }
            if (isMode100()) {
                layoutMode100();
            } else if (isMode102Or103()) {
                layoutMode102Or103();
            }
            // The list is invalidated after layout and before focus, so the new bounds take effect
            // first.
            list.invalidate();
            list.setFocusIndex(focus);
        }
    }

    /**
     * Check if the panel is currently displaying mode 100.
     *
     * @return true when mode is 100
     */
    private boolean isMode100() {
        // Checks only for mode 100.
        return mode == 100;
    }

    /**
     * Check if the panel is currently displaying mode 102 or 103.
     *
     * @return true for modes 102 and 103
     */
    private boolean isMode102Or103() {
        // Checks for mode 102 or 103.
        return mode == 102 || mode == 103;
    }

    /**
     * Layout of the list children in mode 100.
     */
    private void layoutMode100() {
        HexinMidlet.GetUI();
        // Only children 5 to 10 are repositioned. Children 0 to 4 keep their stacked bounds, and
        // any beyond 10 are left untouched.
        int count = list.getChildCount();
        // A fresh LayoutHelper is installed on each call.
        list.setLayout(new LayoutHelper());
        int fromBottom = 0;
        int child5Width = 0;

        for (int index = 0; index < count; index++) {
            VisualComponent comp = null;
            if (index >= 5) {
                if (index == 5) {
                    comp = list.getChild(index);
                    // child5Width is the preferred width of child 5 plus one font height. Children 5
                    // and 6 use it to share a row.
                    child5Width = comp.getPrefContentSize(AppConfig.theme, comp.getWidth(), comp.getHeight())[0] + AppConfig.theme.getFontHeight();
                    // Example: a preferred width of 40 and a font height of 12 give child5Width
                    // 52, so with spacing 5 child 5 starts at x 57.
                    comp.bounds.setX(child5Width + itemSpacing);

                } else if (index == 6) {
                    comp = list.getChild(index);
                    // cell is the same object as comp.bounds, so each getter below reads values
                    // the setters before it have already changed.
                    Cell cell = comp.bounds;
                    // Example: width 200, child5Width 52, spacing 5. x becomes 143, then the width
                    // becomes 52 + 5 + 143 = 200, so the width ends up as it was.
                    comp.bounds.setX(cell.getWidth() - child5Width - itemSpacing);
                    comp.bounds.setWidth(child5Width + itemSpacing + cell.getX());
                    comp.bounds.setY(cell.getBottom() - cell.getHeight() - itemSpacing);
                    // fromBottom adds up how far children 6 and 9 take from the bottom, so children 7
                    // to 10 are placed above them.
                    fromBottom = cell.getHeight() + itemSpacing;
                } else if (index == 7) {
                    comp = list.getChild(index);
                    Cell cell = comp.bounds;
                    // Children 7 and 8 move up by fromBottom, which at this point holds child 6's
                    // height plus the spacing.
                    comp.bounds.setY(cell.getBottom() - fromBottom);
                } else if (index == 8) {
                    comp = list.getChild(index);
                    Cell cell = comp.bounds;
                    // x is one third of child 8's own width, and its width is unchanged.
                    comp.bounds.setX(cell.getWidth() / 3);
                    comp.bounds.setY(cell.getBottom() - fromBottom);
                } else if (index == 9) {
                    comp = list.getChild(index);
                    Cell cell = comp.bounds;
                    // y is set first, then the width becomes a third. x is a third of that already
                    // reduced width: with width 180, the width becomes 60 and x becomes 20.
                    comp.bounds.setY(cell.getBottom() - cell.getHeight() - fromBottom - itemSpacing);
                    comp.bounds.setWidth(cell.getWidth() / 3);
                    comp.bounds.setX(cell.getWidth() / 3);
                    // After this, fromBottom covers both child 6 and child 9, which child 10's y
                    // uses.
                    fromBottom += cell.getHeight() + itemSpacing;
                } else if (index == 10) {
                    comp = list.getChild(index);
                    Cell cell = comp.bounds;
                    comp.bounds.setY(cell.getBottom() - cell.getHeight() - fromBottom - itemSpacing);
                    // With width 180, the width becomes 120 and x becomes a third of that, 40.
                    comp.bounds.setWidth(cell.getWidth() - cell.getWidth() / 3);
                    comp.bounds.setX(cell.getWidth() / 3);
                }

            }
        }
        list.invalidate();
    }

    /**
     * Layout of the list children in modes 102 and 103.
     */
    private void layoutMode102Or103() {
        boolean selectable = HexinMidlet.GetUI().getCurrentNode().isSelectable();
        // The spacing change is kept on the field, not held locally, so buildItems, updateItems
        // and drawModeGuides all see 1 from now on.
        itemSpacing = 1;
        int count = list.getChildCount();
        list.setLayout(new LayoutHelper());

        int rowTop = itemSpacing;
        int headerHeight = 0;

        for (int index = 0; index < count; index++) {
            VisualComponent comp = null;
            if (index == 0) {
                comp = list.getChild(index);
                // Child 0 is moved right by half its width. Its height becomes the row pitch used
                // to count visible grid rows for child 6.
                comp.bounds.setX(comp.bounds.getWidth() / 2);
                comp.bounds.setY(rowTop);
                headerHeight = comp.bounds.getHeight();

            } else if (index == 1) {
                comp = list.getChild(index);
                Cell cell = comp.bounds;
                // Aliasing again: with width 200, x becomes 100 and then the width becomes 300.
                comp.bounds.setX(cell.getWidth() / 2);
                comp.bounds.setWidth(cell.getWidth() + cell.getX());
                comp.bounds.setY(rowTop);
                comp.setVisible(false);
                // rowTop is reset rather than increased, so children 0 and 1 share the first row
                // and child 2 starts below child 1's height.
                rowTop = cell.getHeight() + itemSpacing;
            } else if (index == 2) {
                comp = list.getChild(index);
                comp.setAlignment(Graphics.HCENTER);
                Cell cell = comp.bounds;
                cell.setY(rowTop);
                rowTop += cell.getHeight() + itemSpacing;
            } else if (index == 3) {
                comp = list.getChild(index);
                Cell cell = comp.bounds;
                cell.setY(rowTop);
                // Child 3 is placed but hidden.
                comp.setVisible(false);
                rowTop += cell.getHeight() + itemSpacing;
            } else if (index == 4) {
                comp = list.getChild(index);
                Cell cell = comp.bounds;
                cell.setY(rowTop);
                rowTop += cell.getHeight() + itemSpacing;
                // A plain text input at index 4 is replaced in the list by a TextFieldItem
                // wrapping it. On later layouts child 4 is already a TextFieldItem, so it is not
                // wrapped again. onAction case 16 handles this wrapper.
                if (comp instanceof TextInput && !(comp instanceof TextFieldItem)) {
                    TextInput input = (TextInput) comp;
                    TextFieldItem field = new TextFieldItem(input);
                    field.setActionListener(this);
                    list.setChildAt(field, index);
                }

            } else if (index == 5) {
                comp = list.getChild(index);
                comp.setAlignment(Graphics.HCENTER);
                Cell cell = comp.bounds;
                cell.setY(rowTop);
                rowTop += cell.getHeight() + itemSpacing;
            } else if (index == 6) {
                comp = list.getChild(index);
                Cell cell = comp.bounds;
                cell.setY(rowTop);
                // Child 6 fills whatever height is left below rowTop within the panel, minus the
                // top offset.
                cell.setHeight(AppConfig.getPanelHeight(selectable) - rowTop - AppConfig.getTopOffset());
                if (comp instanceof ModelItem) {
                    ModelItem model = (ModelItem) comp;
                    ItemModel oldModel = model.getModel();
                    int cellHeight = cell.getHeight();
                    ItemModel keepModel = oldModel;
                    // keep an even number of rows around the middle of the model
                    if (oldModel != null && oldModel.getRowCount() > 0) {
                        int modelRows = oldModel.getRowCount();
                        int modelCols = oldModel.getColumnCount();
                        // Example: cell height 100 and header height 15 give 6 visible rows, which
                        // is already even. With 10 model rows, rows 2 to 7 are kept. With 7
                        // visible rows, 6 are kept.
                        int visibleRows = cellHeight / headerHeight;
                        int evenRows = visibleRows % 2 == 0 ? visibleRows
                                : visibleRows - 1;
                        // When no even count fits, or the model has fewer rows than the even
                        // count, the grid gets an empty ItemModel. A null or empty model is kept
                        // as it is.
                        if (evenRows > 0 && modelRows >= evenRows) {
                            String[][] sliceTexts = new String[evenRows][oldModel.getColumnCount()];
                            int[][] sliceColors = new int[evenRows][oldModel.getColumnCount()];
                            int sliceRow = 0;
                            for (int r = 0; r < modelRows; r++) {
                                if (r >= modelRows / 2 - evenRows / 2
                                        && r < modelRows / 2 + evenRows / 2) {
                                    for (int c = 0; c < modelCols; c++) {
                                        // getCell and getColor take the column first and the row
                                        // second.
                                        sliceTexts[sliceRow][c] = oldModel.getCell(c, r).toString();
                                        sliceColors[sliceRow][c] = oldModel.getColor(c, r);
                                    }
                                    sliceRow++;
                                }
                            }
                            keepModel = new ItemModel(sliceTexts, sliceColors,
                                    null);
                        } else {
                            keepModel = new ItemModel();
                        }
                    }
                    model.setModel(keepModel);
                }
                // Child 6 is made visible whatever its type, and its listener is set again.
                comp.setVisible(true);
                comp.setActionListener(this);
                rowTop += cell.getHeight() + itemSpacing;
            }

        }
        list.invalidate();
    }

    /**
     * Handle widget command messages emitted by components.
     *
     * @param comp widget that produced the command
     * @param code command code constant
     * @return true when the panel handled the command
     */
    public final boolean onAction(VisualComponent comp, int code) {
        boolean handled = false;
        switch (code) {
            // For any KeypadScreen, code 5 is marked handled. Input style 2 sends a control
            // request only when the text reaches exactly the submit length. Style 1 starts the
            // control timer for the focused child.
            case 5: {
                if (comp instanceof KeypadScreen) {
                    KeypadScreen keypad = (KeypadScreen) comp;
                    TextInput input = keypad.getTextField();
                    boolean requestSent = false;
                    if (input.getInputStyle() == 2
                            && input.getTextLength() == input.getSubmitLength()) {
                        PageCanvas page = HexinMidlet.GetUI();
                        // A control request carries the page index in the low bits.
                        int request = HexinMidlet.REQUEST_CTRL
                                | HexinMidlet.GetUI().getPageIndex();
                        // The focused child's index goes with the request.
                        page.sendCtrlRequest(request,
                                list.getFocusIndex());
                        requestSent = true;
                    } else if (input.getInputStyle() == 1) {
                        HexinMidlet.SetCtrlTimer(list.getFocusIndex());
                    }
                    if (!requestSent) {
                        HexinMidlet.GetUI();
                    }
                    handled = true;
                }
                break;
            }
            // Code 4 from a keypad is consumed without any other effect.
            case 4: {
                if (comp instanceof KeypadScreen) {
                    handled = true;
                }
                break;
            }
            // Code 1 uses the same length rule as code 5, but the screen is repainted and those
            // repaints are serviced before the request is sent.
            case 1: {
                if (comp instanceof TextInput) {
                    TextInput input = (TextInput) comp;
                    if (input.getInputStyle() == 2
                            && input.getTextLength() == input.getSubmitLength()) {
                        HexinMidlet.GetUI().repaint();
                        HexinMidlet.GetUI().serviceRepaints();
                        PageCanvas page = HexinMidlet.GetUI();
                        int request = HexinMidlet.REQUEST_CTRL
                                | HexinMidlet.GetUI().getPageIndex();
                        page.sendCtrlRequest(request,
                                list.getFocusIndex());
                    }
                    handled = true;
                }
                break;
            }
            case 26: {
                // Code 26 is never reported as handled.
                if (comp instanceof TextInput) {
                    HexinMidlet.GetUI();
                }
                break;
            }
            case 2: {
                if (comp instanceof TextInput) {
                    TextInput input = (TextInput) comp;
                    // Code 2 starts the control timer only for style-1 inputs whose trimmed label
                    // is not empty.
                    if (input.getInputStyle() == 1) {
                        String text;
                        if ((text = input.getLabel().trim()) != null && text.length() > 0) {
                            HexinMidlet.SetCtrlTimer(list.getFocusIndex());
                        }
                    }
                    handled = true;
                }
                break;
            }
            case 3: {
                if (comp instanceof OptionSelector) {
                    OptionSelector option = (OptionSelector) comp;
                    // Option flag 256 sends a control request with the focused index. When mode is
                    // still negative, the selector's last key is also passed on.
                    if (PageCanvas.hasFlag(option.getFlags(), 256)) {
                        PageCanvas page = HexinMidlet.GetUI();
                        int request = HexinMidlet.REQUEST_CTRL
                                | HexinMidlet.GetUI().getPageIndex();
                        page.sendCtrlRequest(request,
                                list.getFocusIndex());
                    }
                    if (mode < 0) {
                        HexinMidlet.GetUI().handleSelectionKey(
                                option.getLastKey());
                    }
                    handled = true;
                }
                break;
            }
            case 24: {
                if (comp instanceof TextInput) {
                    Record rec;
                    // On node 774, the first CaptionBar after the focused input is scrolled into
                    // view and pressed by a simulated select key. The repaints are serviced
                    // between key down and key up. Both returns give false, because handled is not
                    // set in this case.
                    if ((rec = HexinMidlet.GetUI().getCurrentNode()).index == 774) {
                        TextInput input = (TextInput) comp;
                        input.resetClearPending(false);
                        int next = list.getFocusIndex() + 1;
                        int count = list.getChildCount();
                        // press the first caption bar after the focused input
                        for (int idx = next; idx < count; idx++) {
                            VisualComponent view = list.getChild(idx);
                            if (view instanceof CaptionBar) {
                                list.scrollToChild(idx);
                                onKeyDown(AppConfig.keySelect);
                                HexinMidlet.GetUI().serviceRepaints();
                                onKeyUp(AppConfig.keySelect);
                                return handled;
                            }
                        }
                        return handled;
                    } else {
                        // On node 152 the address book is shown instead.
                        if (rec.index == 152) {
                            HexinMidlet.GetUI().showAddressBook();
                        }
                    }
                }
                break;
            }
            case 9: {
                break;
            }
            case 14: {
                if (comp instanceof CaptionBar) {
                    HexinMidlet.GetUI();
                    // Example: flags 0x1023 give command type 0x1000 and target 0x023, which is
                    // 35.
                    int command = ((CaptionBar) comp).getFlags();
                    // high bits select the command kind, low bits its target
                    int commandType = command & 0xf000;
                    int target = command & 0xfff;
                    switch (commandType) {
                        case 0:
                            // Type 0 opens the page that AppConfig maps the target to.
                            HexinMidlet.GetUI().showPage((char) AppConfig.pageIdFor(target), true);
                            break;
                        case 4096: {
                            Record rec;
                            // Type 4096 opens the product page when the target's record index is
                            // 9999. Otherwise it sends a command request built from the target.
                            if ((rec = AppConfig.findRecord(target)) != null && rec.index == 9999) {
                                HexinMidlet.GetUI().showProductPage();
                                break;
                            }
                            HexinMidlet.GetUI().sendRequest(HexinMidlet.REQUEST_COMMAND | target, null, true);
                            break;
                        }
                        case 8192: {
                            // submit runs first, so mode-100 filter values are saved before any
                            // navigation. On node 774, with focus at submitFocusIndex, the target
                            // is stored as the pending page and the main page is shown instead of
                            // sending a request.
                            submit();
                            if (list.getFocusIndex() == AppConfig.submitFocusIndex
                                    && HexinMidlet.GetUI().getCurrentNode().index == 774) {
                                HexinMidlet.GetUI().setPendingPage(target);
                                HexinMidlet.GetUI().showPage((char) HexinMidlet.PGID_MAIN, false);
                                break;
                            }
                            HexinMidlet.GetUI().sendCtrlRequest(HexinMidlet.REQUEST_COMMAND | target, -1);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 19: {
                // Code 19 only acts in modes 102 and 103. A pick in grid child 3 or 6 copies a
                // cell into text input 2, and the grid that was picked is unlocked.
                if (comp instanceof ModelItem && isMode102Or103()) {
                    VisualComponent view;
                    String text = null;
                    if (list.getChild(3) == comp) {
                        ModelItem model = (ModelItem) comp;
                        // Grid 3 reads row 0: column 3 when its selected index is 2 or more,
                        // otherwise column 1.
                        int selected = model.getModel().getSelectedIndex();
                        if (selected >= 2) {
                            text = model.getModel().getCell(3, 0).toString();
                        } else {
                            text = model.getModel().getCell(1, 0).toString();
                        }
                        model.setLocked(false);
                    } else if (list.getChild(6) == comp) {
                        ModelItem model = (ModelItem) comp;
                        // Grid 6 reads column 1 of the selected row. No text is copied when no row
                        // is selected.
                        int row = model.getModel().getSelectedRow();
                        if (row >= 0) {
                            text = model.getModel().getCell(1, row).toString();
                        }
                        model.setLocked(false);
                    }
                    // Empty or missing text leaves child 2 unchanged and does not scroll the list.
                    if ((view = list.getChild(2)) != null && text != null
                            && text.length() > 0) {
                        list.scrollToChild(2);
                        if (view instanceof TextInput) {
                            TextInput input = (TextInput) view;
                            input.setContent(text);
                        }
                    }
                }
                break;
            }
            case 23: {
                if (comp instanceof CheckItem) {
                    CheckItem item = (CheckItem) comp;
                    boolean checked = item.isChecked();
                    // Same kind mask as buildItems, so the check item updates the same setting it
                    // was built from.
                    int kind = (item.getFlags() & 0xffe);
                    if (kind == 2) {
                        AppConfig.useCodeFilter = checked;
                    } else if (kind == 4) {
                        AppConfig.useNameFilter = checked;
                    }
                    handled = true;
                }
                break;
            }
            case 16: {
                if (comp instanceof TextFieldItem) {
                    VisualComponent view;
                    // Code 16 in modes 102/103 copies the wrapper's label into child 5, when that
                    // child is a text input, and repaints.
                    if (isMode102Or103() && (view = list.getChild(5)) != null) {
                        list.scrollToChild(5);
                        if (view instanceof TextInput) {
                            ((TextInput) view)
                                    .setText(((TextFieldItem) comp).getLabel());
                            repaint();
                        }
                    }
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled;
    }

    /**
     * Return the index of the currently focused item.
     *
     * @return focus index
     */
    final int getFocusIndex() {
        // Reads the list's focus index directly.
        return list.getFocusIndex();
    }

    /**
     * Get a child component by index.
     *
     * @param index child index
     * @return the component or null
     */
    final VisualComponent getItem(int index) {
        // Delegates to the list, so index checks are the list's own.
        return list.getChild(index);
    }

    /**
     * Submit the current panel contents by collecting stored values.
     */
    public final void submit() {
        // Saving happens only in mode 100 with at least one filter on. Keys come from selectors 0
        // and 1, and a value is stored only for each filter that is enabled.
        if (isMode100() && (AppConfig.useCodeFilter || AppConfig.useNameFilter)) {
            QueryEntry query = new QueryEntry();
            VisualComponent comp;
            if ((comp = getItem(0)) != null && comp instanceof OptionSelector) {
                OptionSelector option = (OptionSelector) comp;
                query.firstKey = option.getCurrentItem();
            }
            if ((comp = getItem(1)) != null && comp instanceof OptionSelector) {
                OptionSelector option = (OptionSelector) comp;
                query.secondKey = option.getCurrentItem();
            }
            if (AppConfig.useCodeFilter && (comp = getItem(2)) != null
                    && comp instanceof TextInput) {
                TextInput input = (TextInput) comp;
                query.firstValue = input.getLabel();
            }
            if (AppConfig.useNameFilter && (comp = getItem(4)) != null
                    && comp instanceof TextInput) {
                TextInput input = (TextInput) comp;
                query.secondValue = input.getLabel();
            }
            // The entry is stored in QueryCache, where updateItems looks it up again by the same
            // two keys, and the settings are then saved.
            QueryCache.getInstance().save(query);
            AppConfig.saveSettings();
        }
    }

    /**
     * Set text for the first text input found and request the matching
     * record page.
     *
     * @param text replacement text
     */
    public final void setInputText(String text) {
        // Only the first text input in list order receives the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            VisualComponent comp;
            if ((comp = list.getChild(i)) instanceof TextInput) {
                TextInput input = (TextInput) comp;
                input.setText(text);
                break;
            }
        }
        // The request below depends only on the current node, whether or not a text input was
        // found.
        Record record = HexinMidlet.GetUI().getCurrentNode();
        HexinMidlet.GetUI();
        int index;
        // The request goes out only when the landmine index lies inside AppConfig.pages.
        if ((index = PageCanvas
                .findLandmineIndex(record)) >= 0
                && index < AppConfig.pages.length) {
            Record rec = AppConfig.pages[index];
            // The page record's first data value is combined with the command request flag, and -1
            // is sent as the focus index.
            HexinMidlet.GetUI().sendCtrlRequest(
                    HexinMidlet.REQUEST_COMMAND | rec.data[0], -1);
        }
    }

    /**
     * Draw the guide lines shown behind the list in modes 102 and 103.
     *
     * @param graphics target graphics
     */
    private void drawModeGuides(Graphics graphics) {
        // Guides are drawn only in modes 102 and 103, and the caller's stroke style is restored at
        // the end.
        if (!isMode102Or103())
            return;
        int strokeStyle = graphics.getStrokeStyle();
        graphics.setStrokeStyle(Graphics.SOLID);
        int left = padding;
        int lineY = AppConfig.getTopOffset();
        int right = contentBounds.getWidth();
        // Child 0's height is the row pitch for every guide line, so child 0 must exist in these
        // modes.
        int rowHeight = list.getChild(0).getHeight();
        // x position just past the "code" column label
        int codeColumnX = left + graphics.getFont().stringWidth("\u4ee3\u7801 ");
        // Half of the content's right edge; the second column's lines start from here.
        int middle = (contentBounds.getX() + contentBounds.getWidth()) / 2;
        graphics.setColor(2302755);
        graphics.drawLine(codeColumnX, lineY, codeColumnX, contentBounds.getBottom());
        // The middle and second-column segments span the second and third rows, at pitch rowHeight
        // plus spacing.
        graphics.drawLine(middle, lineY + rowHeight * 2 + 2 * itemSpacing,
                middle, lineY + rowHeight * 3 + 3 * itemSpacing);
        graphics.drawLine(middle + codeColumnX, lineY,
                middle + codeColumnX, lineY + rowHeight + itemSpacing);
        graphics.drawLine(middle + codeColumnX, lineY + rowHeight * 2 + 2 * itemSpacing,
                middle + codeColumnX, lineY + rowHeight * 3 + 3 * itemSpacing);
        // Five horizontal lines, plus one per grid row when child 6 is a grid.
        int lineCount = 5;
        int gridRows = 0;
        VisualComponent grid = list.getChild(6);
        if (grid instanceof ModelItem) {
            gridRows = ((ModelItem) grid).getModel().getRowCount();
            lineCount = gridRows + 5;
        }
        for (int line = 1; line <= lineCount; line++) {
            // Each line moves down by one pitch. With rowHeight 20, spacing 1 and top offset 0,
            // the lines fall at 21, 42 and so on.
            lineY += rowHeight + itemSpacing;
            // the line through the middle of the grid is drawn lighter
            if (line == lineCount - gridRows / 2) {
                graphics.setColor(10066329);
            } else {
                graphics.setColor(2302755);
            }
            graphics.drawLine(0, lineY, right, lineY);
        }
        graphics.setStrokeStyle(strokeStyle);
    }

}
