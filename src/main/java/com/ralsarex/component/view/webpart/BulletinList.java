/*
 * Loads bulletin notices for the home-page panel. queryInfos asks InfoBean for at most six
 * published bulletins (INFO_TYPE 2, INFO_STATUS 0) addressed to the logged-in staff member and
 * stores them as the infos property. It then returns the cond form data, with the query mode
 * switched to send when the user holds the BULLETIN_EDIT privilege.
 */
package com.ralsarex.component.view.webpart;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.InfoBean;

import org.apache.tapestry.IRequestCycle;

/**
 * @see 首页布告信息显示
 */
public abstract class BulletinList extends AppPage
{

    public abstract void setCondition(IData info);

    public abstract void setInfos(IDataset infos);

    /** *************************** 查询布告信息 ******************************* **/
    public void queryInfos(IRequestCycle cycle) throws Exception
    {
        // 获取页面元素
        PageData pd = (PageData) this.getPageData();
        pd.getParameter("cond_QUERY_MODE");

        // INFO_TYPE、INFO_STATUS等固定参数回填
        IData param = new DataMap();

        // 设置查询信息类型为布告信息
        param.put("INFO_TYPE", "2");

        // 设置已发布信息查询条件
        param.put("INFO_STATUS", "0");

        // 设置接收用户为当前员工及查询数额
        param.put("RECE_OBJ_TYPE", "2");
        // RECE_OBJ_TYPE "2" pairs with the staff id as receiver, the same coding the message and
        // work panels use.
        param.put("RECE_OBJ", pd.getContext().getStaffId());
        param.put("MAX_NUM", "6");

        InfoBean bean = new InfoBean();
        IDataset dataset = bean.queryInfos(pd, param, null);

        // 结果回填
        this.setInfos(dataset);
        IData condData = pd.getData("cond");
        // Without the privilege, condData keeps whatever cond_QUERY_MODE value the request
        // carried.
        if (pd.getContext().hasPriv("BULLETIN_EDIT"))
        {
            condData.put("cond_QUERY_MODE", "send");
        }
        this.setCondition(condData);
    }
}
