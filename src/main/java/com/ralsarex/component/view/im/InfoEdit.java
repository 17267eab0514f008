/*
 * Shows and answers one information record. queryInfo fills date defaults by INFO_CLASS, looks the
 * record up through IMInfoBean, marks it read, and hands it to the page with its class label.
 * replyInfo looks the record up from the request data and sends a reply built from it. It returns
 * the bean's result as AJAX data.
 */
package com.ralsarex.component.view.im;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.im.IMInfoBean;

import org.apache.tapestry.IRequestCycle;

public abstract class InfoEdit extends AppPage
{
    public abstract void setInfo(IData info);

    public abstract void setInfoTypes(IDataset infoTypes);

    public void queryInfo(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();

        // A missing class counts as "100". A class other than 100, 200 or 300 adds no label or
        // dates, so INFO_DESC is later copied from whatever the request held, if anything.
        String info_class = pd.getParameter("INFO_CLASS", "100");
        IData param = pd.getData();

        if (info_class.equals("100"))
        {
            param.put("INFO_DESC", "公告");
            param.put("START_TIME", common.getSysDate());
            param.put("END_TIME", common.getLastDay());
        } else if (info_class.equals("200"))
        {
            param.put("INFO_DESC", "消息");
            param.put("START_DATE", common.getSysDate());
            param.put("END_DATE", common.getLastDay());
        } else if (info_class.equals("300"))
        {
            param.put("INFO_DESC", "提醒");
            param.put("START_DATE", common.getSysDate());
            param.put("END_DATE", common.getLastDay());
        }

        IMInfoBean bean = new IMInfoBean();

        IData info = bean.queryInfo(pd, param);
        // When no record is found an error is reported and the method stops, so nothing is marked
        // read.
        if (info == null)
        {
            common.error("找不到数据，请与系统管理员联系");
            return;
        }

        // 修改之后设置成已读状态
        param.put("READ_TAG", "1");
        // The read mark is written only after the record is confirmed, reusing the lookup
        // parameters with the two flags added.
        param.put("UPDATE_INSTANCE", "FALSE");
        bean.updateInfo(pd, param);

        // The label was placed on param, not on the stored record, so it is copied over for
        // display.
        info.put("INFO_DESC", param.getString("INFO_DESC"));

        // 页面显示需要的数据
        setInfo(info);
    }

    public void replyInfo(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        IData param = pd.getData();

        IMInfoBean bean = new IMInfoBean();
        IData info = bean.queryInfo(pd, param);
        if (info == null)
        {
            common.error("找不到数据，请与系统管理员联系");
            return;
        }

        // An absent REPLY_CONTENT becomes an empty string so replyNews always receives the key.
        info.put("REPLY_CONTENT", param.getString("REPLY_CONTENT", ""));

        IData data = bean.replyNews(pd, info);
        pd.setAjaxData(data);
    }

}
