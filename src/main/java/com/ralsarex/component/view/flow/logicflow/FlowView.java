/*
 * Serves a logic-flow page. queryFlowSteps loads the steps of one flow through FlowBean, then
 * sizes the chart from a GraphicFlow built on the configuration named by FLOW_FILE. getFlowChart
 * builds the same GraphicFlow and asks it to draw the chart. Both methods check FLOW_FILE with
 * hasParentSegment before any file is used, then resolve it under logicflow/.
 */
package com.ralsarex.component.view.flow.logicflow;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.appframework.flow.util.GraphicFlow;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.flow.FlowBean;

import org.apache.tapestry.IRequestCycle;

public abstract class FlowView extends AppPage
{
    public abstract void setInfos(IDataset infos);

    public abstract void setChartWidth(int chartWidth);

    public abstract void setChartHeight(int chartHeight);

    public void queryFlowSteps(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();

        // 从请求中获取需要的参数
        String flow_id = pd.getParameter("FLOW_ID");// 业务名称标识如：
                                                    // BUSINESS_SUBMIT_ORDER_NAME（提交）
        String flow_name = pd.getParameter("FLOW_FILE");
        // A name with a .. segment is refused so the resolved path cannot climb out of logicflow/.
        // A null name passes the check and becomes "logicflow/null".
        if (hasParentSegment(flow_name))
        {
            common.error("FLOW_FILE parameter invalid!");
            return;
        }
        String flow_file = "logicflow/" + flow_name;// 使用的配置文件名称如：businessOrder.xml

        FlowBean bean = new FlowBean();
        // The step list is keyed by FLOW_ID alone; the configuration file only supplies the chart
        // width and height below.
        IDataset dataset = bean.queryFlowSteps(pd, flow_id);

        setInfos(dataset);

        GraphicFlow graphic = new GraphicFlow(pd, flow_file);
        // 后台设置环节步骤图的大小
        setChartWidth(graphic.getChartWidth());
        setChartHeight(graphic.getChartHeight());
    }

    public void getFlowChart(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();

        // 从请求中获取需要的参数
        String flow_name = pd.getParameter("FLOW_FILE");
        if (hasParentSegment(flow_name))
        {
            common.error("FLOW_FILE parameter invalid!");
            return;
        }
        String flow_file = "logicflow/" + flow_name;// 使用的配置文件名称如：businessOrder.xml

        GraphicFlow gp = new GraphicFlow(pd, flow_file);
        gp.graphicFlow();
    }

    /**
     * Splits on both slash and backslash and trims each piece. So "a/../b.xml" and "a\ .. \b.xml"
     * return true, while "a..b.xml" and null return false.
     */
    private static boolean hasParentSegment(String name)
    {
        if (name == null)
            return false;
        String[] parts = name.split("[/\\\\]");
        for (int i = 0; i < parts.length; i++)
        {
            if ("..".equals(parts[i].trim()))
                return true;
        }
        return false;
    }
}
