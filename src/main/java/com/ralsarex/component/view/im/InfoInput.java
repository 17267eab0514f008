/*
 * Backs the form for creating and editing an information record. queryInfo fills class-dependent
 * dates and a label, then shows the stored record. When no record exists, it shows the request
 * data itself, marked with INFO_STATUS 1, as a blank entry, along with the class's sub-types.
 * updateInfo saves the form and redirects back to queryInfo, carrying the record's keys over.
 * createInfo stores a new record, reads it back, and returns its key fields over AJAX.
 * queryInfoTypeByClass reloads the sub-type list when the class changes.
 */
package com.ralsarex.component.view.im;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.im.IMInfoBean;

import org.apache.tapestry.IRequestCycle;

public abstract class InfoInput extends AppPage
{
    public abstract void setInfo(IData info);

    public abstract void setInfoTypes(IDataset infoTypes);

    public void queryInfo(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();

        String info_class = pd.getParameter("INFO_CLASS", "100");
        IData param = pd.getData();

        // Same class table as the edit page. Class 100 sets START_TIME and END_TIME, while 200 and
        // 300 set START_DATE and END_DATE, all running from the current date to
        // common.getLastDay(). Unknown classes add nothing.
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
        // With no stored record the page is filled from the request parameters, so values already
        // sent in stay on the form.
        if (info == null)
        {
            param.put("INFO_STATUS", "1");
            setInfo(param);
        } else
        {
            // 设置成已读状态
            param.put("READ_TAG", "1");
            param.put("UPDATE_INSTANCE", "FALSE");
            
            info.put("INFO_DESC", param.getString("INFO_DESC"));
            setInfo(info);
        }

        // 设置类别信息
        setInfoTypes(bean.queryStaticListByParent(pd, "IM_INFO_INFOTYPE", info_class));
    }

    public void updateInfo(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        
        // The three keys are read before the update so they can be carried to the redirected
        // queryInfo. Absent ids become empty strings and a missing class becomes "100".
        String info_id = pd.getParameter("INFO_ID", "");
        String item_id = pd.getParameter("ITEM_ID", "");
        String info_class = pd.getParameter("INFO_CLASS", "100");
        IData param = pd.getData();

        IMInfoBean bean = new IMInfoBean();
        
        // 执行修改下面没有判断
        bean.updateInfo(pd, param);
        
        // 传递通知消息ID
        pd.setTransfer("INFO_ID", info_id);
        
        // 传递消息分类
        pd.setTransfer("INFO_CLASS", info_class);
        
        // 传递ITEM_ID
        pd.setTransfer("ITEM_ID", item_id);

        // Redirecting to queryInfo reloads the saved record from storage instead of redisplaying
        // the submitted form.
        redirectToMsg("修改成功", getPageName(), "queryInfo");
    }

    /**
     * ajax调用，需要返回新增公告的INFO_ID
     * 
     * @param cycle
     * @throws Exception
     */
    public void createInfo(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        IData param = pd.getData();
        // A missing INFO_CONTENT is stored as an empty string.
        param.put("INFO_CONTENT", param.getString("INFO_CONTENT", ""));
        IMInfoBean bean = new IMInfoBean();

        IData info = bean.createInfo(pd, param);
        // The record returned by createInfo serves as the lookup parameters for reading the stored
        // row back.
        IData data = bean.queryInfo(pd, info);

        IDataset ds = new DatasetList();
        IData temp = new DataMap();
        // The caller's INFO_ID is taken from the stored ITEM_ID. Absent EPARCHY_CODES, RECE_STAFF
        // and INFO_TOPIC become empty strings, and the reply is always a one-row dataset.
        temp.put("INFO_ID", data.getString("ITEM_ID"));
        temp.put("INFO_CLASS", data.getString("INFO_CLASS"));
        temp.put("EPARCHYS", data.getString("EPARCHY_CODES", ""));
        temp.put("STAFFS", data.getString("RECE_STAFF", ""));
        temp.put("INFO_TOPIC", data.getString("INFO_TOPIC", ""));
        ds.add(temp);
        
        pd.setAjaxDataset(ds);
    }

    // 根据父类型获得子类型（AJAX调用页面刷新）
    public void queryInfoTypeByClass(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        // An absent class is passed to the sub-type lookup as an empty string.
        String info_class = pd.getParameter("INFO_CLASS", "");
        IMInfoBean bean = new IMInfoBean();

        setInfoTypes(bean.queryStaticListByParent(pd, "IM_INFO_INFOTYPE", info_class));
    }

}
