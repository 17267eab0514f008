/*
 * Settings bean read by ChartManager.createLineChart: chart title, axis titles and whether a
 * legend is shown.
 */
package com.ralsarex.webframework.util.chart;

/**
 * 折线图的设置: 标题, 横轴与纵轴标题, 是否显示图例(cutline)。
 */
public class LineChart {

	private String title;
	private String horizontalTitle;
	private String verticalTitle;
	/**
	 * The legend is shown by default, so only charts that hide it need setCutline(false).
	 */
	private boolean cutline = true;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHorizontalTitle() {
		return horizontalTitle;
	}

	public void setHorizontalTitle(String horizontalTitle) {
		this.horizontalTitle = horizontalTitle;
	}

	public String getVerticalTitle() {
		return verticalTitle;
	}

	public void setVerticalTitle(String verticalTitle) {
		this.verticalTitle = verticalTitle;
	}

	public boolean isCutline() {
		return cutline;
	}

	public void setCutline(boolean cutline) {
		this.cutline = cutline;
	}
}
