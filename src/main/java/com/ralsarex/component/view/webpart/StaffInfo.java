/*
 * Copies the logged-in staff member's identity and organisation fields from the request context
 * into one map, stored as the info property for the home-page staff panel.
 */
package com.ralsarex.component.view.webpart;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppSafePage;
import com.ralsarex.component.PageData;

import org.apache.tapestry.IRequestCycle;

/**
 * @see 首页员工信息显示
 */
public abstract class StaffInfo extends AppSafePage
{

    public abstract void setInfo(IData info);

    /** *************************** 查询员工信息 ******************************* **/
    public void queryStaffInfo(IRequestCycle cycle) throws Exception
    {
        // 获取页面元素
        PageData pd = (PageData) this.getPageData();

        // 返回员工信息
        IData staffInfo = new DataMap();
        String staffID = pd.getContext().getStaffId();
        // These keys use mixed case (StaffID, JobCode, CityName and so on), unlike the upper-case
        // keys of the other panels, so the template must reference them exactly as written.
        staffInfo.put("StaffID", staffID);
        staffInfo.put("StaffName", pd.getContext().getStaffName());
        staffInfo.put("StaffType", pd.getContext().getStaffType());
        staffInfo.put("JobCode", pd.getContext().getJobCode());
        staffInfo.put("DeptName", pd.getContext().getDeptName());
        staffInfo.put("EpachyName", pd.getContext().getEpachyName());
        staffInfo.put("CityName", pd.getContext().getCityName());

        // 结果回填
        this.setInfo(staffInfo);
    }
}
