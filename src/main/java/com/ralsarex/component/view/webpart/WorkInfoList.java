/*
 * Loads pending work items (INFO_TYPE 3) for the home-page panel and refreshes them on request.
 * queryInfos fetches up to ten unread items for the logged-in staff member. For items that carry
 * both INFO_URL and INFO_SIGN, it adds a LINK_URL that passes the sign as BUSI_SYS_ID.
 * checkWorkInfoStatus puts a CHECK flag into the Ajax reply for one INFO_ID, then reruns
 * queryInfos so the list is reloaded in the same request.
 */
package com.ralsarex.component.view.webpart;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.WorkInfoBean;

import org.apache.tapestry.IRequestCycle;

/**
 * @see 首页工作信息显示
 */
public abstract class WorkInfoList extends AppPage
{

    public abstract void setInfos(IDataset infos);

    /** *************************** 查询待办信息 ******************************* **/
    public void queryInfos(IRequestCycle cycle) throws Exception
    {
        // 获取页面元素
        PageData pd = (PageData) this.getPageData();

        // 获取当前登录员工
        String staff_id = pd.getContext().getStaffId();

        // 查询待办工作信息
        WorkInfoBean bean = new WorkInfoBean();
        IData param = new DataMap();
        // 设置查询信息类型为待办信息
        param.put("INFO_TYPE", "3");
        // 设置对方信息为未阅读
        param.put("INFO_STATUS", "1");
        // 设置接收对象类型为指定员工
        param.put("RECE_OBJ_TYPE", "2");
        // 设置接收对象标志为指定员工
        param.put("RECE_OBJ", staff_id);
        // 设置最大查询结果数
        param.put("MAX_NUM", "10");

        IDataset ds = bean.queryWorkInfos(pd, param, null);
        // A null result skips link building, and setInfos then receives null.
        if (ds != null)
        {
            for (int i = 0; i < ds.size(); i++)
            {
                IData info = ds.getData(i);
                // The "" defaults make absent and blank values look the same to the check below.
                String info_url = info.getString("INFO_URL", "");
                String info_sign = info.getString("INFO_SIGN", "");
                // 其他系统待办跳转
                if (info_url != null && !"".equals(info_url) && info_sign != null && !"".equals(info_sign))
                {
                    // For example, INFO_URL "a.jsp?x=1" and INFO_SIGN "S#1" give
                    // "a.jsp?x=1&BUSI_SYS_ID=S@1". Every '#' in the sign becomes '@', and the
                    // parameter is always appended with '&'.
                    info.put("LINK_URL", info_url + "&BUSI_SYS_ID=" + info_sign.replaceAll("#", "@"));
                }
            }
        }
        this.setInfos(ds);
    }

    /** *************************** 查询最新待办 ******************************* **/
    public void checkWorkInfoStatus(IRequestCycle cycle) throws Exception
    {
        // 获取页面元素
        PageData pd = (PageData) this.getPageData();

        // 验证文章是否删除或是否存在最新文章
        String info_id = pd.getParameter("INFO_ID");
        WorkInfoBean bean = new WorkInfoBean();
        boolean check = bean.checkWorkInfoStatus(pd, info_id);
        // CHECK is "1" when the bean returns true and "0" otherwise. The flag is set before
        // queryInfos runs, so it goes out together with the reloaded list.
        pd.setAjaxString("CHECK", check ? "1" : "0");

        // 最新待办信息回填
        this.queryInfos(cycle);
    }
}
