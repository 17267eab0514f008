/*
 * Loads messages (INFO_TYPE 1) for the home-page panel. queryInfos asks InfoBean for at most six
 * entries for the logged-in staff member and stores them as the infos property.
 */
package com.ralsarex.component.view.webpart;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppSafePage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.InfoBean;

import org.apache.tapestry.IRequestCycle;

/**
 * @see 首页消息信息显示
 */
public abstract class MessageList extends AppSafePage
{

    public abstract void setInfos(IDataset infos);

    /** *************************** 查询消息信息 ******************************* **/
    public void queryInfos(IRequestCycle cycle) throws Exception
    {
        // 获取页面元素
        PageData pd = (PageData) this.getPageData();

        // INFO_TYPE等固定参数回填
        IData param = new DataMap();

        // 设置查询信息类型为消息信息
        param.put("INFO_TYPE", "1");

        // 设置接收用户为当前员工及查询数额
        param.put("RECE_OBJ_TYPE", "2");
        param.put("RECE_OBJ", pd.getContext().getStaffId());
        // Unlike the bulletin panel, the staff id is also sent as INFO_AUTH, and no INFO_STATUS is
        // put into the parameters.
        param.put("INFO_AUTH", pd.getContext().getStaffId());
        param.put("MAX_NUM", "6");

        InfoBean bean = new InfoBean();
        IDataset dataset = bean.queryInfos(pd, param, null);

        // 结果回填
        this.setInfos(dataset);
    }
}
