/*
 * Shows one of several text options and cycles through them with the left and right keys or by
 * tapping near either edge. The options come from setHint as newline-separated text. Presses only
 * mark which arrow is held so OptionRenderer can draw it pressed. Releases move the selection with
 * wrap-around, record the key in lastKey and fire action 3.
 */
package unnamed;

import app.AppConfig;
import app.OptionRenderer;
import app.StringUtil;
import app.Theme;
import javax.microedition.lcdui.Graphics;

/**
 * 循环切换文本选项的组件.
 */
public final class OptionSelector extends VisualComponent {
	/**
	 * 框离隔离间距
	 */
	private int padding = 2;

	/**
	 * 所有的文本选项内容
	 */
	private String[] items;

	/**
	 * 当前所选择的选项
	 */
	private int selectedIndex;

	/**
	 * 是否按下左向箭头
	 */
	private boolean leftPressed = false;

	/**
	 * 是否按下右向箭头
	 */
	private boolean rightPressed = false;

	/**
	 * 最后一次切换选项所对应的按键
	 */
	private int lastKey = 0;

	/**
	 * Sets the inherited flags to 0xFFFFFF; the meaning of that value is defined in the parent
	 * class.
	 */
	public OptionSelector() {
		setVisible(true);
		changed = false;
		flags = 0xFFFFFF;
	}

	public final void setSelectedIndex(int index) {
		// Any index is stored as given; getCurrentItem returns null when the index falls outside
		// the items.
		selectedIndex = index;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final String getCurrentItem() {
		if (items != null && selectedIndex >= 0 && selectedIndex < items.length) {
			return items[selectedIndex];
		} else {
			return null;
		}
	}

	private int itemCount() {
		return (items != null) ? items.length : 0;
	}

	public final void setHint(String hint) {
		if (hint == null || hint.length() < 0) {
			return;
		}
		String[] options = StringUtil.split(hint, "\n");
		if (options != null && options.length > 0) {
			// The list is replaced only when the split yields options, and selectedIndex is kept
			// as it is.
			items = options;
		}
	}

	/**
	 * Left and right keys only set the pressed arrow state for drawing; the selection changes on
	 * release.
	 */
	public final boolean handleKeyPress(int key) {
		boolean handled = false;

		if (key == AppConfig.keyLeft) {
			handled = true;
			leftPressed = true;
		} else if (key == AppConfig.keyRight) {
			handled = true;
			rightPressed = true;
		}
		if (handled)
			repaint();
		// Keys other than left and right return false and cause no repaint.
		return handled;
	}

	public final boolean handleKeyRelease(int key) {
		// Both arrows are released on any key release, even an unhandled one.
		leftPressed = false;
		rightPressed = false;

		boolean handled = false;

		if (key == AppConfig.keyLeft) {
			moveSelection(true);
			handled = true;
		} else if (key == AppConfig.keyRight) {
			moveSelection(false);
			handled = true;
		}
		if (handled)
			repaint();
		return handled;
	}

	/**
	 * 左右切换文本选项，循环滚动
	 *
	 * @param previous true 表示切换到上一项
	 */
	private void moveSelection(boolean previous) {
		if (previous) {
			// With fewer than two items nothing changes, no action fires and lastKey keeps its
			// value. With 3 items, going back from index 0 wraps to 2.
			if (itemCount() > 1) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = itemCount() - 1;
				}
				lastKey = AppConfig.keyLeft;
				// Listeners can call getLastKey to tell which direction caused the action.
				fireAction(3);
				return;
			}
		} else {
			if (itemCount() > 1) {
				selectedIndex++;
				if (selectedIndex > itemCount() - 1) {
					selectedIndex = 0;
				}
				lastKey = AppConfig.keyRight;
				fireAction(3);
				return;
			}
		}
	}

	/**
	 * @return the lastKey
	 */
	public final int getLastKey() {
		return lastKey;
	}

	public final boolean handlePointerDrag(int x, int y) {
		return false;
	}

	public final boolean handlePointerPress(int x, int y) {
		leftPressed = false;
		rightPressed = false;
		// With zero or one item, taps are consumed without effect.
		if (!hasMultipleItems() && !isScrollable()) {
			return true;
		}
		/**
		 * 如果在横向设置的可点击区域内
		 */
		if (x < this.bounds.getX() + Metrics.touchMargin()) {
			leftPressed = true;
		} else if (x > this.bounds.getRight() - Metrics.touchMargin()) {
			rightPressed = true;
		}
		// A tap between the two edge margins only repaints, with both arrows released.
		repaint();
		return true;
	}

	public final boolean handlePointerRelease(int x, int y) {
		if (!hasMultipleItems() && !isScrollable()) {
			return true;
		}
		// The direction comes from the release position, whatever the press position was.
		if (x < this.bounds.getX() + Metrics.touchMargin()) {
			moveSelection(true);
		} else if (x > this.bounds.getRight() - Metrics.touchMargin()) {
			moveSelection(false);
		}
		leftPressed = false;
		rightPressed = false;
		repaint();
		return true;
	}

	private boolean hasMultipleItems() {
		boolean result = false;
		if (items != null && items.length > 1) {
			result = true;
		}
		return result;
	}

	private boolean isScrollable() {
		boolean result = false;
		if (this.items != null && this.items.length > 1) {
			result = true;
		}
		return result;
	}

	protected final void paintContent(Graphics g, Theme t, int width,
			int height, boolean focused) {
		String item = getCurrentItem();// 获取当前文本
		int itemCount = itemCount();// 获取文本选项个数
		OptionRenderer.drawSelector(g, t, 0, 0, width, height, item, itemCount,
				selectedIndex, focused, leftPressed, rightPressed);
	}

	protected final int[] measureContent(Theme t, int width, int height) {
		// The height is one font line plus padding above and below; a 16-pixel font gives 20.
		return new int[] { width, Theme.getFont().getHeight() + 2 * padding };
	}
}
