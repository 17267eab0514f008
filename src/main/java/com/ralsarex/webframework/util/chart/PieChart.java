/*
 * Settings bean read by ChartManager.createPieChart, giving the title and whether the 3D pie is
 * drawn.
 */
package com.ralsarex.webframework.util.chart;

/**
 * 饼图的设置: 标题, 是否立体。
 */
public class PieChart {

	private String title;
	/**
	 * False by default, giving a flat pie.
	 */
	private boolean chart3D;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isChart3D() {
		return chart3D;
	}

	public void setChart3D(boolean chart3D) {
		this.chart3D = chart3D;
	}
}
