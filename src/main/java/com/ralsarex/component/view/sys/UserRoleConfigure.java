/*
 * Role assignment page for one staff member. queryUserRole loads the staff's available and
 * selected roles. createStaffRole saves the submitted selection and redirects back to
 * queryUserRole.
 */
package com.ralsarex.component.view.sys;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppSysPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.sys.UserManagentBean;

import org.apache.tapestry.IRequestCycle;

/**
 * 员工角色配置
 * 
 */
public abstract class UserRoleConfigure extends AppSysPage
{
    public abstract void setAvailableRoles(IDataset arg);

    public abstract void setSelectedRoles(IDataset arg);

    public void queryUserRole(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        // Unlike UserEdit.queryUserInfo, there is no fallback to the logged-in staff.
        String staffId = pd.getParameter("STAFF_ID");

        UserManagentBean bean = new UserManagentBean();

        IDataset aroles = bean.queryUserARole(pd, staffId);
        IDataset sroles = bean.queryUserSRole(pd, staffId);

        setAvailableRoles(aroles);
        setSelectedRoles(sroles);

        // STAFF_ID is always put on the transfer here, whereas UserEdit does so only when Info is
        // unset.
        pd.setTransfer("STAFF_ID");
    }

    public void createStaffRole(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        IData data = pd.getData();

        UserManagentBean bean = new UserManagentBean();
        bean.createStaffRole(pd, data);
        
        // Keeps STAFF_ID for the redirect back to queryUserRole, which reads it as a request
        // parameter.
        pd.setTransfer("STAFF_ID");
        
        redirectToMsg("员工角色配置成功，返回配置界面！", "component.sys.UserRoleConfigure", "queryUserRole");
    }
}
