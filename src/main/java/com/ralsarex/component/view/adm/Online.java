/*
 * Backs an admin page that reports how many users are online and how long each role stayed online,
 * as tables and as charts. online() fills the two abstract page properties from the current-online
 * queries, and getOnlineChart() draws the per-role pie chart. getOnlineTime() and
 * getOnlineTimeLimit() read START_DATE and END_DATE from the request, query the duration totals,
 * then call getOnlineTime3DLine(), which reads the same two parameters itself. Each chart method
 * fills a JFreeChart dataset and hands it with the request cycle to ChartManager.
 */
package com.ralsarex.component.view.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.adm.OnlineDAO;
import com.ralsarex.webframework.util.chart.ChartManager;
import com.ralsarex.webframework.util.chart.LineChart;
import com.ralsarex.webframework.util.chart.PieChart;

import org.apache.tapestry.IRequestCycle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

public abstract class Online extends AppPage
{
    public abstract void setAllonline( IData cond );

    public abstract void setGrouponline( IDataset cond );

    public void online( IRequestCycle cycle ) throws Exception
    {
        PageData pd = this.getPageData();
        OnlineDAO dao = new OnlineDAO(pd);
        IDataset dsAllOnline = dao.queryAllOnline(null, null);
        // Only the first row of the all-online result is exposed to the page.
        this.setAllonline(dsAllOnline.getData(0));

        IDataset dsGroupOnline = dao.queryGroupOnline(null, null);
        this.setGrouponline(dsGroupOnline);
    }

    public void getOnlineTime( IRequestCycle cycle ) throws Exception
    {
        PageData pd = this.getPageData();
        OnlineDAO dao = new OnlineDAO(pd);
        IData param = new DataMap();
        String sStartDate = pd.getParameter("START_DATE");
        String sEndDate = pd.getParameter("END_DATE");
        param.put("START_DATE", sStartDate);
        // Extends the end day to its last second, so a date like yyyy-MM-dd becomes yyyy-MM-dd
        // 23:59:59 and the whole end day is counted.
        sEndDate += " 23:59:59";
        param.put("END_DATE", sEndDate);
        IDataset dsGroupOnline = dao.queryOnlineTime(param, null);
        this.setGrouponline(dsGroupOnline);

        // 图表
        this.getOnlineTime3DLine(cycle);
        // 查询统计的起始日期
        this.setAllonline(param);
    }

    public void getOnlineTimeLimit( IRequestCycle cycle ) throws Exception
    {
        PageData pd = this.getPageData();
        OnlineDAO dao = new OnlineDAO(pd);
        IData param = new DataMap();
        String sStartDate = pd.getParameter("START_DATE");
        String sEndDate = pd.getParameter("END_DATE");
        param.put("START_DATE", sStartDate);
        sEndDate += " 23:59:59";
        param.put("END_DATE", sEndDate);
        IDataset dsGroupOnline = dao.queryOnlineTime(param, null);
        IDataset dsLimit = new DatasetList();
        // Keeps only the first and last rows; with a single row that row appears twice, and with
        // no rows the page gets an empty list.
        if (dsGroupOnline.size() > 0)
        {
            dsLimit.add(dsGroupOnline.getData(0));
            dsLimit.add(dsGroupOnline.getData(dsGroupOnline.size() - 1));
        }
        this.setGrouponline(dsLimit);
        // 图表
        this.getOnlineTime3DLine(cycle);
        // 查询统计的起始日期
        this.setAllonline(param);
    }

    public void getOnlineChart( IRequestCycle cycle ) throws Exception
    {
        PageData pd = this.getPageData();
        PieChart piechart = new PieChart();
        piechart.setTitle("角色在线分组统计图");
        piechart.setChart3D(true);
        DefaultPieDataset piedataset = new DefaultPieDataset();

        OnlineDAO dao = new OnlineDAO(pd);
        IDataset dsGroupOnline = dao.queryGroupOnline(null, null);
        for (int i = 0; i < dsGroupOnline.size(); i++)
        {
            IData dOnline = dsGroupOnline.getData(i);
            // Each row becomes one slice keyed by role name with its LIVE count; a repeated role
            // name replaces the earlier slice's value.
            piedataset.setValue(dOnline.getString("OP_ROLE_NAME"), dOnline.getInt("LIVE"));
        }
        ChartManager.createPieChart(cycle, piechart, piedataset);
    }

    public void getOnlineTime3DLine( IRequestCycle cycle ) throws Exception
    {
        PageData pd = this.getPageData();
        LineChart linechart = new LineChart();
        linechart.setTitle("各角色在线时长曲线图");
        linechart.setHorizontalTitle("日期");
        linechart.setVerticalTitle("时长(分钟)");
        linechart.setCutline(false);
        DefaultCategoryDataset bardataset = new DefaultCategoryDataset();

        // 查询前台过来的日期
        IData param = new DataMap();
        // Defaults to empty strings so the checks below cannot hit null.
        String sStartDate = pd.getParameter("START_DATE", "");
        String sEndDate = pd.getParameter("END_DATE", "");
        param.put("START_DATE", sStartDate);
        param.put("END_DATE", sEndDate);
        // Returns without creating a chart only when both dates are blank; one filled date is
        // enough to continue.
        if (sStartDate.equals("") && sEndDate.equals(""))
        {
            return;
        }
        sEndDate += " 23:59:59";
        OnlineDAO dao = new OnlineDAO(pd);
        // 查询时间段内所有角色0在线
        IDataset dsZero = dao.queryZeroTimeBydays(param, null);
        // 查询时间段内所有角色的在线时长, 截至结束日的 23:59:59
        param.put("END_DATE", sEndDate);
        IDataset dsOnlineTime = dao.queryOnlineTimeBydays(param, null);
        // 将0在线和统计结果组装
        for (int j = 0; j < dsOnlineTime.size(); j++)
        {
            IData dOnline = dsOnlineTime.getData(j);
            for (int i = 0; i < dsZero.size(); i++)
            {
                IData dZero = dsZero.getData(i);
                if (dOnline.getString("LOGINDAY").equals(dZero.getString("LOGINDAY"))
                        && dOnline.getString("OP_ROLE_NAME").equals(dZero.getString("OP_ROLE_NAME")))
                {
                    dsZero.getData(i).put("SUMTIME", dOnline.getString("SUMTIME"));
                    break;
                }
            }
        }

        for (int i = 0; i < dsZero.size(); i++)
        {
            IData dZero = dsZero.getData(i);
            // Each LOGINDAY is a series (row key) and each role name a category (column key) of
            // the line chart.
            bardataset.addValue(dZero.getInt("SUMTIME"), dZero.getString("LOGINDAY"),
                    dZero.getString("OP_ROLE_NAME"));
        }
        ChartManager.createLineChart(cycle, linechart, bardataset);
    }
}
