/*
 * Draws an earnings-per-share forecast pane. buildChart reads the inherited table's year and mgsy
 * columns, parses each value, derives six y-axis labels spaced by a multiple of 500, and converts
 * each value to a percent of five steps. paint then shows a wait message, the detail text alone,
 * or the axes, grid, legend, bars, trend line, points and year labels above the detail text. The
 * ready and complete flags are set only by buildChart and choose between these modes.
 * setForecastInfo supplies the summary text, so it has to run before buildChart.
 */
package unnamed;

import app.AppConfig;
import app.PageCanvas;
import app.Pane;
import app.StringUtil;
import app.Theme;
import javax.microedition.lcdui.Graphics;

public final class ForecastChart extends Pane {
	/**
	 * 页面可滚动的内容结构
	 */
	private ScrollText detailView = null;
	/**
	 * 存储报告期数
	 */
	private String[] xLabels = new String[0];
	/**
	 * 存储每股收益明文数据
	 */
	private String[] eps = new String[0];
	/**
	 * 存储每股收益数字数据
	 */
	private long[] epsValues = new long[0];
	/**
	 * 存储趋势柱状图的每段长度
	 */
	private long[] epsPercent = new long[0];
	/**
	 * 左侧y轴刻度值
	 */
	private String[] axisLabels = new String[6];

	/**
	 * Built by buildChart from the forecast info and shown in the detail view once the chart is
	 * complete.
	 */
	private String summary;

	/**
	 * Stays false until buildChart runs, so paint shows only the wait message.
	 */
	private boolean ready;
	/**
	 * True only when buildChart found table data; when false, paint draws the detail text without
	 * a chart.
	 */
	private boolean complete;

	private String institutions;
	private int year;
	private String growth;
	private String name;

	/**
	 * 构造函数
	 * @param top
	 * @param left
	 * @param bottom
	 * @param right
	 */
	public ForecastChart(int top, int left, int bottom, int right) {
		// The top and left arguments are ignored; the pane is always placed at 0,0.
		super(0, 0, bottom, right);
		// Created once here, so paint and setNote use it without null checks.
		detailView = new ScrollText();
	}

	/**
	 * 页面绘制,总体分为三部分:分析图、财报摘要与滚动条
	 * @param g
	 */
	public final synchronized void paint(Graphics g) {
		Theme t = AppConfig.theme;
		int width = getWidth();
		int height = getHeight();

		// 底色
		g.setColor(0x000000);
		// The fill extends below the pane by the footer height.
		g.fillRect(this.left, this.top, width, height + AppConfig.getFooterHeight());

		// 数据加载未完成
		if (!ready) {
			g.drawString("请等待...", width / 2, height / 2, Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			g.setFont(AppConfig.getFont());
			int swidth = width;
			// 左上角标示"元"等项目所占高度
			int axisH = Math.max(AppConfig.getTopPadding() + g.getFont().getHeight() + 5, height / 6);
			// axisH is the header band above the plot: at least the top padding plus one font line
			// plus 5, or a sixth of the height if larger. For example, height 300 with a 16-pixel
			// font and padding 4 gives max(25, 50) = 50.
			if (!complete) {// 没有图表数据时只显示文本
				detailView.paintAt(g, null, t, 0, 0 + AppConfig.getTopPadding(),
						paneWidth(), paneHeight(), false);
			} else {
				/** 定义四个矩形区域 **/
				int bandHeight = 25 * height / 300;// 百分比区域高度
				// Sizes scale from a 600-wide, 300-high reference. On a 240 by 300 pane,
				// bandHeight is 25, plotHeight 125, slotWidth 34, plotWidth 204 and tickSize 3.
				int plotHeight = bandHeight * 5;// 绘制高度
				//slotWidth:每个数据所占的宽度
				int slotWidth = 85 * swidth / 600;// 绘制宽度
				int plotWidth = slotWidth * 6;// 绘制宽度
				int tickSize = 8 * swidth / 600; // X坐标标示与y坐标的间隔

				/** 绘制横纵轴 **/
				int paddingW = swidth / 7;// 左x坐标的预留位置
				// This value is negative, so the right-hand end of the horizontal lines stops
				// short of the plot width; at width 240 it is -16.
				int padding = swidth * -40 / 600;// 横线右端的调整量
				// Slot i is centred at dstartX + (i + 1) * slotWidth; at width 240, paddingW is 34
				// and dstartX is 31.
				int dstartX = paddingW - tickSize;// 所有预测数据的横坐标初始位置
				int dstartY = axisH + 5;// 显示百分比的预测数据的纵坐标初始位置
				int axisBottom = axisH + plotHeight + 5;// x坐标

				g.setColor(0xFF0000);

				g.drawLine(paddingW, dstartY, paddingW, axisBottom);//y轴
				g.drawLine(dstartX, axisBottom, paddingW + plotWidth + padding,
						axisBottom);// x轴
				g.drawLine(paddingW, dstartY, dstartX, dstartY);// 最上端的横坐标轴

				/** 绘制内部横向的格线5根 **/
				for (int i = 0; i < 5; i++) {
					// These red stubs run leftwards from the y axis by tickSize, one at each of
					// the five band boundaries below the top line.
					g.drawLine(paddingW, dstartY + (i + 1) * bandHeight,
							dstartX, dstartY + (i + 1) * bandHeight);
				}

				/** x轴刻度 **/
				for (int i = 0; i < epsPercent.length; i++) {
					// One tick per value, hanging tickSize below the x axis at each slot centre.
					g.drawLine(dstartX + (i + 1) * slotWidth, axisBottom, dstartX + (i + 1)
							* slotWidth, axisBottom + tickSize);
				}

				/** 横向格线延伸到右侧 **/
				g.setColor(0x810000);
				g.drawLine(paddingW, dstartY, paddingW + plotWidth + padding, dstartY);// 最上端的横坐标轴
				for (int i = 0; i < 5; i++) {
					g.drawLine(paddingW, dstartY + (i + 1) * bandHeight, paddingW
							+ plotWidth + padding, dstartY + (i + 1) * bandHeight);
				}

				/** 标题栏：单位、趋势、每股收益 **/
				//paddingW预留值通过计算出来的数据 , 10:文字起始位置坐标预留值
				int legendX = paddingW + swidth * 10 / 600 - 5;//注：减去5表示左坐标预留位置-坐标框起始位置
				//dstartY:预测数据的坐标起始位置 ,Y坐标系统纵坐标从上向下延伸
				g.setColor(0xFFFF00);
				g.drawString("[元]", legendX, dstartY - 5, Graphics.LEFT | Graphics.BOTTOM);

				// Legend items go left to right, and each one advances legendX by its own width
				// plus 5.
				legendX += g.getFont().stringWidth("[元]") + 5;
				g.setColor(0xFF0000);
				g.fillRect(legendX, dstartY - 15 * height / 300 - 5, ((50 * swidth / 600)), ((8 * height / 300)));
				g.setColor(0xFFFF00);
				g.drawString("●", legendX + 25 * swidth / 600, dstartY
						- 2 - 5, Graphics.HCENTER | Graphics.BOTTOM);

				legendX += 50 * swidth / 600 + 5;
				g.drawString("趋势", legendX, dstartY - 5,
						Graphics.LEFT | Graphics.BOTTOM);

				legendX += g.getFont().stringWidth("趋势") + 5;
				g.setColor(0x00FFFF);
				g.fillRect(legendX, dstartY - 20 * height / 300 - 5, ((17 * swidth / 600)), ((17 * height / 300)));

				legendX += 17 * swidth / 600 + 5;
				g.setColor(0xFFFF00);
				g.drawString("每股收益", legendX, dstartY - 5,
						Graphics.LEFT | Graphics.BOTTOM);

				/** 绘制左侧y轴刻度值 **/
				//zeroY: 数值0所在的纵坐标，默认为x轴
				int zeroY = axisBottom;
				g.setColor(0xFFFF00);
				// Labels are drawn bottom-up, with label i on band boundary length - 1 - i and
				// nudged down by 10/300 of the height for the BOTTOM anchor.
				if (axisLabels != null && 0 < this.axisLabels.length) {
					for (int i = 0; i < this.axisLabels.length; i++) {
						g.drawString(axisLabels[i], dstartX + 1, dstartY + 10 * height
								/ 300 + (this.axisLabels.length - 1 - i)
								* bandHeight, Graphics.RIGHT | Graphics.BOTTOM);
						// The zero line moves to whichever label reads exactly "0.00", so negative
						// values can hang below it. With a bottom label of -0.50 and a step of
						// 0.50, label 1 is 0.00 and zeroY = dstartY + 4 * bandHeight.
						if (this.axisLabels[i].equals("0.00")) {
							zeroY = dstartY + (this.axisLabels.length - 1 - i)
									* bandHeight;
						}
					}
				}

				/** 绘制报告期数据下的数据 **/
				int bottom = axisBottom;
				// epsPercent:预测数据个数
				int barWidth = 18 * swidth / 600;// 每个百分柱的宽度值
				//绘制每股收益柱形图
				g.setColor(0x00FFFF);
				for (int i = 0; i < epsPercent.length; i++) {
					// barWidth:每段柱状图的宽度
					int x = dstartX + (i + 1) * slotWidth - barWidth / 2;
					// plotHeight为百分比为100%时的总长度
					int barHeight = (int) (plotHeight * epsPercent[i] / 100);// 单段柱状图的高度
					if (barHeight > 0) {
						g.fillRect(x, zeroY - barHeight, barWidth, barHeight);
					} else {
						//当预测数据为负值时,把柱状图放在0值线下方
						g.fillRect(x, zeroY, barWidth, -barHeight);
					}
				}

				// 绘制趋势折线
				g.setColor(0xFF0000);
				for (int i = 1; i < epsPercent.length; i++) {
					// A segment is skipped when either end is zero, and that includes values that
					// failed to parse.
					if (epsPercent[i - 1] != 0 && epsPercent[i] != 0) {
						// Thickness grows by 12 pixels per 100 percent of change between
						// neighbours. For example, going from 40 to 20 gives 2, so the loop below
						// draws 7 stacked lines.
						int extraWidth = (int) (12 * (epsPercent[i - 1] - epsPercent[i]) / 100);
						if (extraWidth < 0)
							extraWidth = -extraWidth;
						//适量上移 3 px
						int startX = dstartX + i * slotWidth;
						int startY = zeroY - 4
								- (int) (plotHeight * epsPercent[i - 1] / 100);
						int endX = dstartX + (i + 1) * slotWidth;
						int endY = zeroY - 4
								- (int) (plotHeight * epsPercent[i] / 100);
						// 增加折线宽度:通过在原始数据上增加偏移值
						for (int k = 0 ; k <= (extraWidth + 4) ; k++) {
							// The start end sits 3 pixels above the end end, and each pass moves
							// both ends down by a further half step.
							g.drawLine(startX,
									startY + k / 2 - 3, endX, endY + k / 2);
						}
					}
				}

				// 绘制数据点
				g.setColor(0xFFFF00);
				for (int i = 0; i < epsPercent.length; i++) {
					if (epsPercent[i] != 0) {
						int x = dstartX + (i + 1) * slotWidth;
						// The 7/300-of-height offset brings the BOTTOM-anchored dot down onto the
						// value's position.
						int y = zeroY
								- (int) (plotHeight * epsPercent[i] / 100) + 7
								* height / 300;
						g.drawString("●", x, y, Graphics.HCENTER
								| Graphics.BOTTOM);
					}
				}

				// 绘制各年份标签
				for (int i = 0; i < eps.length; i++) {
					if (eps[i] != null) {
						int x;// 标签位置
						int y = bottom + 4;// 标签位置
						// Reads the second value for every label (the only one when there is a
						// single row). xLabels must also have at least two characters.
						int secondBarHeight = (int) (plotHeight * epsPercent[epsPercent.length > 1 ? 1 : 0] / 100);
						// 根据第二个数据的正负决定标签的摆放位置
						if (0 < secondBarHeight) {
							x = dstartX + (i + 1) * slotWidth;
							// Only the characters after the first two are shown, so a
							// four-character label keeps its last two.
							g.drawString(xLabels[i].substring(2), x, y,
									Graphics.HCENTER | Graphics.TOP);
						} else {
							// A zero or negative second value shifts every label left by 22/600 of
							// the width, which is 8 pixels at width 240.
							x = dstartX + (i + 1) * slotWidth - swidth * 22 / 600;
							g.drawString(xLabels[i].substring(2), x, y,
									Graphics.HCENTER | Graphics.TOP);
						}
					}
				}

				// ************ 合计部分 ***************/
				g.setColor(0xFF0000);

				// 绘制剪贴框,留有上下边框
				int[] size = detailView.getPrefContentSize(t, swidth - 5,
						height);


				//此处绘制时，使用左起点作为预测文本包的起点,从剪贴框的横坐标起点开始绘制边框
				g.drawRect(0, bottom + 4 + AppConfig.getTopPadding(), swidth - 1, size[1]);

				// The detail text starts at the same y as its frame, just under the year labels.
				detailView.paintAt(g, null, t, 0, bottom + 4
						+ AppConfig.getTopPadding(), paneWidth(), paneHeight(), false);
			}
		}
		// The title bar is painted last, so it lies over the chart.
		PageCanvas.paintTitleBarAt(g, titleBarY);
	}

	public final void setNote(String note) {
		super.setNote(note);
		// A null or empty note still reaches the parent, but it leaves the detail text unchanged.
		if (note != null && note.length() > 0) {
			detailView.setText(note);
		}
	}

	public final void setForecastInfo(int institutions, int year, String growth,
			String name) {
		// Stored as text so it can be joined straight into the summary.
		this.institutions = String.valueOf(institutions);
		this.year = year;
		this.growth = growth;
		this.name = name;
	}

	public final void buildChart() {

		String[] names = this.getColumnNames();// 获取表格的列名称
		String[][] data = this.getTableData();// 获取表格整数据

		/** 没有数据时只标记为就绪 **/
		if (names == null || data == null || data.length == 0) {
			// With no table data, paint shows only the detail text.
			ready = true;
			complete = false;
			return;
		}
		xLabels = new String[data.length];
		eps = new String[data.length];

		/** 对二维表数据进行拆分，填入相应的数组内 **/
		if (2 <= data[0].length) { // 至少两列
			// Columns are matched by name, so column order does not matter; a missing column, or
			// fewer than two columns, leaves null entries.
			for (int i = 0; i < names.length; i++) {
				if ("year".equals(names[i])) {
					for (int j = 0; j < data.length; j++) {
						xLabels[j] = data[j][i].toString();
					}
				} else if ("mgsy".equals(names[i])) {
					for (int j = 0; j < data.length; j++) {
						eps[j] = data[j][i].toString();
					}
				}
			}
		}

		int count = data.length;
		// Both bounds start at 0, so the range always includes zero; all-positive data gives min
		// 0.
		long min = 0;
		long max = 0;
		long tick = 0;
		long step = 0;

		epsValues = new long[count];// 保存各年预测结果的数字形式
		for (int i = 0; i < count; i++) {
			try {
				epsValues[i] = StringUtil.parseFixedPoint(eps[i]);
			} catch (Exception e) {
				// Any value that fails to parse counts as 0.
				epsValues[i] = 0;
			}
			min = Math.min(min, epsValues[i]);// 获取预测预测结果数字里最小的一个
			max = Math.max(max, epsValues[i]);// 获取预测预测结果数字里最大的一个
		}

		// A range up to 2504 gives a tick of 500 or less and a step of 500. A range of 0 to 3200
		// gives a tick of 640, so step = (1 + 1) * 500 = 1000.
		tick = (max - min) / 5; // 最大值与最小值之差的五分之一
		if (tick <= 500) {
			step = 500;
		} else {
			step = ((tick / 500) + 1) * 500;
		}

		// From here on, max is five steps and serves as the 100-percent mark for epsPercent.
		max = 5 * step;// 最大界限扩展5倍
		// cal minimum for left axis.
		tick = step;
		// This finds the largest multiple of step at or below min. For min -700 and step 500, tick
		// goes 500, 0, -500, -1000 and stops.
		while (min < tick) {
			// get base bottom number for left axis.
			tick -= step;
		}

		// 获取y轴单位
		for (int i = 0; i < axisLabels.length; i++) {
			// The six labels rise by one step each from that bottom value.
			axisLabels[i] = StringUtil.format(tick, 4, 2);
			tick += step;//更新单位值
		}
		epsPercent = new long[epsValues.length];

		for (int i = 0; i < epsPercent.length; i++) {
			// For example, a value of 400 with step 500 gives max 2500 and 16 percent.
			epsPercent[i] = (int) (100 * epsValues[i] / max);//把真实预测结果数值转化为百分比
		}

		/** 增加预测报告的综述部分 **/
		summary = (institutions + "家研究机构预测,"
				+ name + "未来三年来的业绩将以平均每年 "
				+ growth + "的速度增长。");
		// This replaces any note text that setNote showed earlier.
		detailView.setText(summary);// 默认在可绘制区内显示预测报告的综述部分

		/** 设置状态标志位，表征数据最终准备就绪 */
		ready = true;
		// With complete true, paint draws the full chart.
		complete = true;
	}
}
