/*
 * Drives the custom-export configuration dialog in two steps. inputCriteriaExec reads a sheet
 * definition XML named by the CONFIG_FILE parameter, lays each sheet's header cells out in rows of
 * four for display, then calls queryExceTimes to fill the execution-time choices and the fixed
 * export-type list before forwarding the request data. createCriteriaExec later reads the chosen
 * cell names for each sheet index, hands them to QueryBean to create the export task, optionally
 * writes a query log, and redirects with a script that clicks the parent window's cancel button.
 * Page properties are set through abstract setters whose implementation is supplied outside this
 * class.
 */
package com.ralsarex.component.view.query;

import com.ralsarex.appframework.common.TimeUtil;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.query.QueryBean;
import com.ralsarex.component.bean.query.QueryFactory;
import com.ralsarex.webframework.util.parser.ExcelParser;

import java.util.List;

import org.apache.tapestry.IRequestCycle;
import org.jdom.Element;

/**
 * @Descirption 定制导出配置页面
 */
public abstract class ExportConfig extends AppPage
{

    public abstract void setInfo(IData info);

    public abstract void setSheets(IDataset[] sheets);

    public abstract void setExecTimes(IDataset execTime);

    public abstract void setExportTypes(IDataset exportTypes);

    /** 1. 输入筛选条件或选择导出结果类型 **/
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void inputCriteriaExec(IRequestCycle cycle) throws Exception
    {
        // 获取页面元素
        PageData pd = (PageData) this.getPageData();

        // 获取Excel定义文件名称
        String xml = pd.getParameter("CONFIG_FILE").replaceAll("\\.", "/")
                + ".xml";
        // 解析Excel定义文件
        List sheets = ExcelParser.getSheets("export/", xml);
        // One dataset per sheet, in the order the parser returned the sheet elements.
        IDataset[] datasets = new IDataset[sheets.size()];
        for (int i = 0; i < sheets.size(); i++)
        {
            // 初始化页面信息
            datasets[i] = new DatasetList();
            // The children of each sheet's header element are its cells, each carrying name and
            // desc attributes.
            List header = ((Element) sheets.get(i)).getChild("header")
                    .getChildren();
            // 初始化字段个数
            int index = header.size() % 4 == 0 ? header.size() / 4
                    : header.size() / 4 + 1;
            // index is the cell count divided by four and rounded up, so 10 cells give 10/4+1 = 3
            // rows (4, 4, 2) and 8 cells give 2 rows. Zero cells give 0 rows, and that sheet's
            // dataset stays empty.
            IDataset[] datasets1 = new IDataset[index];

            for (int k = 0; k < index; k++)
            {
                datasets1[k] = new DatasetList();
                for (int j = 0; j < 4; j++)
                {
                    // This guard lets the last row hold fewer than four cells. With 10 cells, row
                    // k=2 only takes j=0 and j=1, which are positions 8 and 9.
                    if ((k * 4 + j) < header.size())
                    {
                        Element ele = (Element) header.get(k * 4 + j);
                        IData data = new DataMap();
                        // Each header element's name and desc attributes become the CELL_NAME and
                        // CELL_DESC values shown for that cell.
                        data.put("CELL_NAME", ele.getAttributeValue("name"));
                        data.put("CELL_DESC", ele.getAttributeValue("desc"));
                        datasets1[k].add(data);
                    }
                }
                // Each row is itself a dataset added to the sheet's dataset, so a sheet holds rows
                // of up to four cell maps.
                datasets[i].add(datasets1[k]);
            }
        }
        this.setSheets(datasets);

        // 查询当前可执行的查询结果
        queryExceTimes(cycle);
        // The submitted fields are passed on as transfer data once the sheets and time choices are
        // set.
        pd.setTransferData(pd.getData());
    }

    /** 2. 创建定制查询导出执行 **/
    public void createCriteriaExec(IRequestCycle cycle) throws Exception
    {
        // 获取页面元素
        PageData pd = (PageData) this.getPageData();
        // 获取保存时是否记录日志
        String need_log = pd.getParameter("NEED_LOG");
        // 获取定义的exclce数量
        int sheet_count = Integer.parseInt(pd.getParameter("SHEET_COUNT"));
        // 获取需要导出的数据项
        String[] sheets_cells = new String[sheet_count];
        // SHEET_COUNT fixes how many CELL_NAMEi parameters are read. A missing or non-numeric
        // value makes parseInt throw before any task is created. Each multi-valued CELL_NAMEi is
        // collapsed into one string for sheet i.
        for (int i = 0; i < sheets_cells.length; i++)
        {
            sheets_cells[i] = common.getStrByArray(pd.getParameters("CELL_NAME" + i));
        }
        // 创建查询导出任务
        QueryBean bean = new QueryBean();
        bean.createCriteriaExec(pd, pd.getData(), sheets_cells);

        // 记录操作日志
        if ("true".equals(need_log)
                && !"BOSS15".equals(pd.getContext().getVersion()))
        {
            // The log is written only when NEED_LOG is exactly "true" and the context version is
            // not the excluded one, always with operation type "EXP".
            bean.createQryLog(pd, pd.getParameter("CRIT_CLASS"), "EXP",
                    pd.getParameter("CRIT_DESC"));
        }

        // 返回成功提交消息
        redirectToMsgByScript("定制导出配置成功，按【关闭】关闭窗口回到主页面",
                "parent.document.getElementById('bcancel').click();");
    }

    /** 查询当前可执行的查询结果 **/
    public void queryExceTimes(IRequestCycle cycle) throws Exception
    {
        PageData pd = this.getPageData();
        QueryBean bean = new QueryBean();
        // 获取查询结果的时间
        String exec_time = pd
                .getParameter("EXEC_TIME", common.getSysDate() + " 23:00:00");
        // 获取当前左右时间
        String start_time = TimeUtil.getPreTime(exec_time + ":00", -24 * 3600,
                "yyyy-MM-dd HH:mm");
        // The task-count window bounds are derived from exec_time with offsets of -24*3600 and
        // 48*3600 seconds, that is -86400 and 172800.
        String end_time = TimeUtil.getPreTime(exec_time + ":00", 48 * 3600,
                "yyyy-MM-dd HH:mm");
        // QueryFactory combines exec_time with the task count found in that window to build the
        // selectable execution times.
        this.setExecTimes(QueryFactory.getExecTimes(exec_time,
                bean.queryTaskCount(pd, start_time, end_time)));

        // Three fixed export types, coded "1" batch Excel, "2" batch text and "3" single text, are
        // rebuilt on every call.
        IDataset data = new DatasetList();
        IData ele1 = new DataMap();
        ele1.put("COMMON_EXPORTNAME", "批量Excel文件");
        ele1.put("COMMON_EXPORTTYPE", "1");
        IData ele2 = new DataMap();
        ele2.put("COMMON_EXPORTNAME", "批量Txt文件");
        ele2.put("COMMON_EXPORTTYPE", "2");
        IData ele3 = new DataMap();
        ele3.put("COMMON_EXPORTNAME", "单独Txt文件");
        ele3.put("COMMON_EXPORTTYPE", "3");
        data.add(ele1);
        data.add(ele2);
        data.add(ele3);
        setExportTypes(data);
    }
}
