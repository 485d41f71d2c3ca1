package unnamed;

import app.StringUtil;
import app.Theme;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TradeRow extends VisualComponent {

	/**
	 * 是否绘制委买（否则为委卖）
	 */
	private boolean isBuy = false;

	private boolean active = false;

	private String countText = "笔";

	private String lotText = "手";

	/**
	 * 以冒号分隔显示的时间文本
	 */
	private String time = "";

	/**
	 * 显示的名称
	 */
	private String label = "";

	/**
	 * 委买委卖的手/笔比值
	 **/
	private String ratioText = "";

	/**
	 * 委买委卖的总手数
	 */
	private int lots;

	/**
	 * 主动买卖手数
	 */
	private int activeVolume;

	private final OrderQueuePanel owner;

	/**
	 * 委买委卖各项的数值
	 */
	private String[] rows;

	/**
	 * 用于计算列宽的样本文本
	 */
	private String sampleText = "9999";

	/**
	 * 文本之间的间距
	 **/
	private int padding = 6;

	/**
	 * 委买委卖项行间距
	 */
	private int lineSpacing = 3;

	/**
	 * 委买委卖行数（委买委卖笔数/一行所含的列数）
	 */
	private int rowCount;

	/**
	 * 一行所含的列数
	 */
	private int columnsPerRow;

	/**
	 * 列的宽度
	 */
	private int columnWidth;

	/**
	 * 选中行的索引
	 */
	private int selectedRow = -1;

	/**
	 * 一个界面所显示的最大行数
	 */
	private int maxRows;

	public TradeRow(OrderQueuePanel owner, boolean buy) {
		this.owner = owner;
		isBuy = buy;
	}

	/**
	 * 加载具体的数据项,并封装成一个行对象，加载完行数据之后，之前所有的列数就确定。可以为每一个列
	 * 计算出所占用的绘制空间。然后设置行所占用的空间
	 */
	public final void loadRows(int start, int count) {
		// Only loads when count is positive; a zero or negative count leaves every field, and
		// rows, at the previous values.
		if (count > 0) {
			time = OrderQueuePanel.getTable(owner)[start][OrderQueuePanel
					.timeColumn(owner)];

			// 委买委卖项，
			label = OrderQueuePanel.getTable(owner)[start][OrderQueuePanel
					.labelColumn(owner)];

			// 交易数据的手数
			lots = OrderQueuePanel.lots(owner, start);

			// 交易数据的笔数
			countText = OrderQueuePanel.getTable(owner)[start][OrderQueuePanel
					.countColumn(owner)];
			// An empty or null count cell shows "--" instead of a count; the raw cell is read
			// again because countText already holds it.
			if ((OrderQueuePanel.getTable(owner)[start][OrderQueuePanel
					.countColumn(owner)]) == null
					|| OrderQueuePanel.getTable(owner)[start][OrderQueuePanel
							.countColumn(owner)].length() == 0) {
				countText = "--";
			} else {
				countText = countText + "笔";
			}

			// 交易数据的手数
			lotText = OrderQueuePanel.getTable(owner)[start][OrderQueuePanel
					.lotColumn(owner)];
			// An empty lot cell shows "0手" (and counts as 0 lots above).
			if (OrderQueuePanel.getTable(owner)[start][OrderQueuePanel
					.lotColumn(owner)] == null
					|| OrderQueuePanel.getTable(owner)[start][OrderQueuePanel
							.lotColumn(owner)].length() == 0) {
				lotText = "0手";
			} else {
				lotText = lotText + "手";
			}

			// 手数与笔数的比值; an empty or zero count has none and shows "--"
			int orders = "--".equals(countText) ? 0
					: Integer.parseInt(OrderQueuePanel.getTable(owner)[start][OrderQueuePanel
							.countColumn(owner)]);
			ratioText = orders == 0 ? "--" : StringUtil.format(lots
					* 100
					/ orders, 2, 1)
					+ "手/笔";

			// Table rows start through start+count-1 are read, so the table must hold at least
			// that many rows.
			rows = new String[count];
			for (int i = 0; i < count; i++) {
				rows[i] = OrderQueuePanel.getTable(owner)[i + start][OrderQueuePanel
						.volumeColumn(owner)];

				// Only entries whose flag cell has low two bits equal to 1 add their volume to
				// activeVolume. activeVolume is never reset, so calling this again keeps adding to
				// the old total.
				if ((Integer.parseInt(OrderQueuePanel.getTable(owner)[i + start][OrderQueuePanel
						.flagsColumn(owner)]) & 3) == 1) {
					activeVolume += Integer.parseInt(OrderQueuePanel
							.getTable(owner)[i + start][OrderQueuePanel
							.volumeColumn(owner)]);
				}
			}
		}
	}

	/**
	 * True when there are no detail entries.
	 */
	private boolean hasNoRows() {
		return rows == null || rows.length == 0;
	}

	/**
	 * Highlighting can only be turned on when there are entries; the return value says whether the
	 * state changed.
	 */
	public final boolean setActive(boolean active) {
		if (!hasNoRows()) {
			this.active = active;
			return true;
		} else {
			return false;
		}
	}

	private void drawRows(Graphics g, int left, int top, int right, int bottom) {
		int color = g.getColor();
		// Layout is computed lazily on the first paint, with the real font, if measureContent has
		// not done it yet.
		if (rowCount == 0) {
			layoutRows(g.getFont(), 2, top, right, bottom);
		}
		/**
		 * 可显示的最大行数
		 */
		int endRow = Math.min(maxRows, rowCount);
		int size = rows.length;
		int y = top;
		// All rowCount rows are drawn even past maxRows; endRow is computed but not used here.
		for (int row = 0; row < rowCount; row++, y += OrderQueuePanel
				.rowStep(owner)) {
			// 设置当前行的起始索引
			int rowStart = row * columnsPerRow;

			/**
			 * 表格区域高亮显示
			 */
			if (active && row == selectedRow) {
				int previousColor = g.getColor();
				// RGB color: 5C77C4
				g.setColor(0x5C77C4);
				g.fillRect(2, y, right - 2,
						OrderQueuePanel.highlightHeight(owner));
				g.setColor(previousColor);
			}

			// 设置表格内容为委买的颜色
			if (isBuy) {
				g.setColor(0xff0000);
			} else {
				g.setColor(0x00ff00);
			}
			for (int col = 0; col < columnsPerRow; col++) {
				// The last row may be partly filled: 10 entries in 4 columns gives rows of 4, 4
				// and 2.
				if (rowStart + col > size - 1) {
					break;
				}
				// 依次绘制行中的列
				g.drawString(rows[rowStart + col], 2 + col * columnWidth, y,
						Graphics.LEFT | Graphics.TOP);
			}
			// 表格底部的线条
			g.setColor(0x333333);
			g.drawLine(2, y, right, y);
		}
		// Closing line below the last row; y has already moved one rowStep past it.
		g.setColor(0x333333);
		g.drawLine(2, y, right, y);
		g.setColor(color);
	}

	private void layoutRows(Font font, int x, int y, int width, int height) {
		/**
		 * 获取可绘制表格的区域面积
		 */
		int h = height - y;
		int w = width - x;

		/**
		 * 获取最大可显示的行数
		 */
		maxRows = h / OrderQueuePanel.rowHeight(owner);

		/**
		 * 样本文本的宽度
		 */
		int sampleWidth = font.stringWidth(sampleText);

		// Columns that fit with padding, plus one more if the last one fits without trailing
		// padding. With w=100, text 24 and padding 6: 100/30=3, and 4*24+3*6=114 is not under 100,
		// so it stays 3.
		columnsPerRow = w / (sampleWidth + padding);
		/**
		 * 确定列数
		 */
		if ((columnsPerRow + 1) * sampleWidth + columnsPerRow * padding < w) {
			columnsPerRow++;
		}

		/**
		 * 确定列宽
		 */
		columnWidth = (w / columnsPerRow);

		/**
		 * 获取委买委卖项的行数
		 */
		if (rows != null) {
			// Ceiling division of the entry count by columns per row.
			rowCount = rows.length / columnsPerRow;
			if (rows.length % columnsPerRow != 0) {
				rowCount++;
			}
		} else {
			rowCount = 0;
		}
	}

	protected final void paintContent(Graphics g, Theme t, int width, int height, boolean focused) {
		int color = g.getColor();
		g.setColor(0xff0000);
		g.drawRect(0, 0, width - 1, height - 2 - 1);
		g.setColor(0xffff00);
		int left;
		if (isBuy) {
			// 给定起始位置，按照居上的方式书写文本
			// 绘制委买
			left = g.getFont().stringWidth("委买") + padding;
			g.drawString("委买", 0, 2, Graphics.LEFT | Graphics.TOP);
		} else {
			left = g.getFont().stringWidth("委卖") + padding;
			g.drawString("委卖", 0, 2, Graphics.LEFT | Graphics.TOP);
		}
		// 绘制名称
		g.setColor(0xc0c0c0);
		g.drawString(label, left, 2, Graphics.LEFT | Graphics.TOP);

		// 绘制时间文本，增加冒号作为分隔符
		g.setColor(0xffffff);
		left += g.getFont().stringWidth(label) + padding;
		StringBuffer timeText = new StringBuffer();
		try {
			// A 6-character time is split 2:2:2, a 5-character time 1:2:2; any other length shows
			// "-".
			if (time.length() == 6) {
				timeText.append(time.substring(0, 2)).append(":").append(
						time.substring(2, 4)).append(":")
						.append(time.substring(4));
			} else if (time.length() == 5) {
				timeText.append(time.substring(0, 1)).append(":").append(
						time.substring(1, 3)).append(":")
						.append(time.substring(3));
			} else {
				timeText.append("-");
			}
		} catch (Exception e) {
			timeText.append("-");
		}
		g.drawString(timeText.toString(), left, 2, Graphics.LEFT | Graphics.TOP);

		// 底部有线条
		int headerBottom = 2 + OrderQueuePanel.headerHeight(owner);
		g.setColor(0xff0000);
		g.drawLine(0, headerBottom, width, headerBottom);

		int top = headerBottom + this.lineSpacing;
		// 绘制'手/笔'内容
		g.setColor(0xffffff);
		int right = 2;
		if (isBuy) {// 绘制'买1'
			g.drawString("买1", right, top, Graphics.LEFT | Graphics.TOP);
			right += g.getFont().stringWidth("买1") + padding;
		} else {// 绘制'卖1'
			g.drawString("卖1", right, top, Graphics.LEFT | Graphics.TOP);
			right += g.getFont().stringWidth("卖1") + padding;
		}
		// 绘制委买委卖手数
		g.setColor(0xffff00);
		g.drawString(lotText, right, top, Graphics.LEFT | Graphics.TOP);
		right += g.getFont().stringWidth(lotText) + padding;

		// 绘制委买委卖笔数
		g.drawString(countText, right, top, Graphics.LEFT | Graphics.TOP);
		right += (g.getFont().stringWidth(countText)) + padding;

		// 绘制 委买委卖 手/笔 比值
		g.drawString(ratioText, right, top, Graphics.LEFT | Graphics.TOP);
		right += g.getFont().stringWidth(ratioText) + padding;

		// 绘制底部线条及绘制委买委卖&成交手数数据条
		// Y坐标，包括文本边框和自定义的数据条高度
		top = top + OrderQueuePanel.barGap(owner);

		// 绘制委买委卖数据条,其宽度占数据条总宽度的 lots / [total buy/sell]; 包括边框宽度
		int barWidth;
		// The bar is full width when this side holds the whole total; otherwise it is
		// proportional. A totalCount of 0 with lots not 0 would divide by zero.
		if (lots == OrderQueuePanel.totalCount(owner)) {
			barWidth = width - 2 - 2;
		} else {
			barWidth = (width - 2 - 2) * lots
					/ OrderQueuePanel.totalCount(owner);
		}
		// 底部边框
		g.setColor(0xff0000);
		g.drawLine(2, top, width - 2, top);
		g.setColor(isBuy ? 0xFF6979 : 0xF2FFA1);
		// 委买委卖&成交手数 数据条整体
		g.fillRect(2, top + 2, barWidth,
				OrderQueuePanel.barHeight(owner) - 2 - 2);

		// 绘制委买委卖的主动买卖&主动撤单情况
		if (activeVolume > 0) {
			// The active volume bar is scaled against this side's own lots, not the total.
			int activeWidth = (width - 2 - 2) * activeVolume / lots;
			g.setColor(isBuy ? 0xBD001E : 0x00B132);
			g.fillRect(2, top + 2, activeWidth,
					OrderQueuePanel.volumeBarHeight(owner) - 2 - 2);
		}

		// 显示委买委卖项以及委买委卖各自笔数
		if (!hasNoRows()) {
			drawRows(g, 2, top + OrderQueuePanel.detailOffset(owner),
					width - 2, height);
		}
		g.setColor(color);
	}

	/**
	 * Height is three header lines plus one line per detail row, plus three gaps of lineSpacing.
	 */
	protected final int[] measureContent(Theme t, int width, int height) {
		layoutRows(Theme.getFont(), 0, 0, width, height);
		return new int[] {
				width,
				(3 + this.rowCount)
						* OrderQueuePanel.lineHeight(this.owner)
						+ 3 * this.lineSpacing };
	}
}
