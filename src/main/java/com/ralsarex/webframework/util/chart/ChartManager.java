/*
 * Renders JFreeChart pie and line charts to PNG in memory and stores each as a base64 data URL in
 * a request cycle attribute. A template can then use the attribute directly as an img src, with no
 * separate image request. Each create method builds the chart from the given settings and dataset,
 * then sets the attribute for its chart type. A second chart of the same type in one cycle
 * replaces the first.
 */
package com.ralsarex.webframework.util.chart;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.apache.tapestry.IRequestCycle;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * 用 JFreeChart 画图表。
 * <p>图表画成 PNG, 以 data URL(data:image/png;base64,...)存入请求周期属性
 * {@link #PIE_CHART} / {@link #LINE_CHART}, 页面模板把它作为 &lt;img src&gt; 显示,
 * 与监听器设置的其他页面数据在同一次渲染中输出。
 */
public class ChartManager {

	/** 请求周期属性: 饼图图片地址 */
	public static final String PIE_CHART = "PIE_CHART";
	/** 请求周期属性: 折线图图片地址 */
	public static final String LINE_CHART = "LINE_CHART";

	public static final int WIDTH = 600;
	public static final int HEIGHT = 400;

	public static void createPieChart(IRequestCycle cycle, PieChart chart, DefaultPieDataset dataset) throws Exception {
		// The three flags are legend on, tooltips off and URLs off; tooltips and URLs only serve
		// HTML image maps, which a data URL does not carry.
		JFreeChart jfreechart = chart.isChart3D()
				? ChartFactory.createPieChart3D(chart.getTitle(), dataset, true, false, false)
				: ChartFactory.createPieChart(chart.getTitle(), dataset, true, false, false);
		cycle.setAttribute(PIE_CHART, getImageSource(jfreechart));
	}

	public static void createLineChart(IRequestCycle cycle, LineChart chart, DefaultCategoryDataset dataset) throws Exception {
		JFreeChart jfreechart = ChartFactory.createLineChart(chart.getTitle(), chart.getHorizontalTitle(),
				chart.getVerticalTitle(), dataset, PlotOrientation.VERTICAL, chart.isCutline(), false, false);
		cycle.setAttribute(LINE_CHART, getImageSource(jfreechart));
	}

	/** 图表的 PNG data URL */
	private static String getImageSource(JFreeChart chart) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Every chart is drawn at the fixed 600 x 400 size.
		ChartUtilities.writeChartAsPNG(out, chart, WIDTH, HEIGHT);
		return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
