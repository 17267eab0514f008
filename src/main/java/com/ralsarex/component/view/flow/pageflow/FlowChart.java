/*
 * Tapestry page that draws a flow chart from a flow file named by the FLOW_FILE request parameter.
 * Both listeners read that parameter, check its path segments, and build a GraphicFlow from the
 * page data; one copies the chart width and height into page properties, the other produces the
 * chart data.
 */
package com.ralsarex.component.view.flow.pageflow;

import com.ralsarex.appframework.flow.util.GraphicFlow;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;

import org.apache.tapestry.IRequestCycle;

/**
 * 流程图页面 FlowChart.java
 * 
 */
public abstract class FlowChart extends AppPage 
{
	public abstract void setChartWidth(int chartWidth);
	public abstract void setChartHeight(int chartHeight);
	/**
	 * 初始化图形相关参数
	 * @param cycle IRequestCycle 页面请求的Cycle
	 */
	public void initFlowChart(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String flow_file = pd.getParameter("FLOW_FILE");
		// The name is checked before GraphicFlow opens it, so a path with a parent-directory
		// segment is reported as invalid.
		if(!isFlowFileName(flow_file)) common.error("FLOW_FILE parameter invalid!");
		GraphicFlow graphic = new GraphicFlow(pd, flow_file);
		setChartWidth(graphic.getChartWidth());
		setChartHeight(graphic.getChartHeight());
	}
	
	/**
	 * 生成流程图的数据
	 * @param cycle IRequestCycle 页面请求的Cycle
	 */
	public void getFlowChart(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String flow_file = pd.getParameter("FLOW_FILE");
		// This is the same check as in initFlowChart, so both listeners accept and reject the same
		// names.
		if(!isFlowFileName(flow_file)) common.error("FLOW_FILE parameter invalid!");
		GraphicFlow graphic = new GraphicFlow(pd, flow_file);
		graphic.graphicFlow();
	}
	
	/**
	 * Splits on forward or back slashes and rejects a name if any trimmed segment is "..". For
	 * example, "a/../b" gives ["a","..","b"] and returns false, while "a/b.xml" returns true. A
	 * null name returns true.
	 */
	private static boolean isFlowFileName(String name)
	{
		if(name==null) return true;
		String[] parts = name.split("[/\\\\]");
		for(int i=0;i<parts.length;i++)
		{
			if("..".equals(parts[i].trim())) return false;
		}
		return true;
	}
}
