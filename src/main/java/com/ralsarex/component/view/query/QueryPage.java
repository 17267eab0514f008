/*
 * Ajax handlers for saved query criteria (templates) grouped by criteria class, each using a fresh
 * QueryBean over the current page data. createCriteria updates or inserts a template by class and
 * name. Delete and save reply with the refreshed list for the class through setAjaxDataset, and
 * createQryLog records a log entry with the submitted operation type.
 */
package com.ralsarex.component.view.query;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.query.QueryBean;

import org.apache.tapestry.IRequestCycle;

/**
 * @see 定制查询公共页面
 */
public abstract class QueryPage extends AppPage
{

    public abstract void setCriterias(IDataset criterias);

    /** 10. 创建修改查询数据项 **/
    public void createCriteria(IRequestCycle cycle) throws Exception
    {
        // 获取页面元素
        PageData pd = (PageData) this.getPageData();
        QueryBean bean = new QueryBean();
        // 获取上交的参数
        String crit_class = pd.getParameter("CRIT_CLASS");
        String crit_name = pd.getParameter("CRIT_NAME");
        // 查询模版是否存在
        IData crit = bean.queryCriteria(pd, crit_class, crit_name);

        // 模版存在则修改
        if (crit != null)
        {
            // A template already matching CRIT_CLASS and CRIT_NAME supplies its CRIT_ID to the
            // submitted data, so saveCriteria targets that template rather than adding a second
            // one with the same name.
            IData data = pd.getData();
            data.put("CRIT_ID", crit.get("CRIT_ID"));
            bean.saveCriteria(pd, data);
        }
        // 模板不存在则创建
        else
        {
            // With no match, a new template is built from the submitted data. Neither branch sends
            // a refreshed list back, unlike delete and save.
            bean.createCriteria(pd, pd.getData());
        }
    }

    /** 删除查询数据项并返回该类别的查询数据项 **/
    public void deleteCriteria(IRequestCycle cycle) throws Exception
    {
        // 获取页面元素
        PageData pd = (PageData) this.getPageData();
        QueryBean bean = new QueryBean();
        // Deleting before querying means the returned list for CRIT_CLASS no longer contains the
        // removed item.
        bean.deleteCriteria(pd, pd.getParameter("CRIT_ID"));
        pd.setAjaxDataset(bean.queryCriteriasByClass(pd, pd
                .getParameter("CRIT_CLASS"), null));
    }

    /** 获取对应查询项的查询结果 **/
    public void queryCriterias(IRequestCycle cycle) throws Exception
    {
        // 获取页面元素
        PageData pd = (PageData) this.getPageData();
        QueryBean bean = new QueryBean();
        pd.setAjaxDataset(bean.queryCriteriasByClass(pd, pd
                .getParameter("CRIT_CLASS"), null));
    }

    /** 保存查询模板 **/
    public void saveCriteria(IRequestCycle cycle) throws Exception
    {
        // 获取页面元素
        PageData pd = (PageData) this.getPageData();
        QueryBean bean = new QueryBean();
        bean.saveCriteria(pd, pd.getData());
        pd.setAjaxDataset(bean.queryCriteriasByClass(pd, pd
                .getParameter("CRIT_CLASS"), null));
    }

    /** 创建查询日志记录 **/
    public void createQryLog(IRequestCycle cycle) throws Exception
    {
        // 获取页面元素
        PageData pd = (PageData) this.getPageData();
        QueryBean bean = new QueryBean();
        // The operation type comes from the OPER_TYPE request parameter, whereas ExportConfig
        // always logs with "EXP".
        bean.createQryLog(pd, pd.getParameter("CRIT_CLASS"), pd
                .getParameter("OPER_TYPE"), pd.getParameter("CRIT_DESC"));
    }

}
