/*
 * Lists the logged-in staff member's custom export tasks for the home-page panel. It passes
 * IN_STAFF_ID and a limit of six to QueryBean.queryCriteriaExecs and stores the result as the
 * infos property.
 */
package com.ralsarex.component.view.webpart;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppSafePage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.query.QueryBean;

import org.apache.tapestry.IRequestCycle;

/**
 * @see 首页查询导出显示
 */
public abstract class ExportList extends AppSafePage
{

    public abstract void setInfos(IDataset infos);

    /** *************************** 查询定制导出信息 ******************************* **/
    public void queryCriteriaExecs(IRequestCycle cycle) throws Exception
    {
        // 获取页面元素
        PageData pd = (PageData) this.getPageData();
        QueryBean bean = new QueryBean();

        // 固定参数回填
        IData param = new DataMap();

        // 设置查询用户为当前员工
        param.put("IN_STAFF_ID", pd.getContext().getStaffId());
        // The limit is passed as the string "6", matching the other panels, and no receiver or
        // type fields are set here.
        param.put("MAX_NUM", "6");

        IDataset dataset = bean.queryCriteriaExecs(pd, param, null);

        // 结果回填
        this.setInfos(dataset);
    }
}
