/*
 * Tapestry page listeners for creating and editing a staff user. Each listener reads the request's
 * PageData, calls a fresh UserManagentBean, and fills the abstract page properties Info,
 * AvailableRoles and SelectedRoles. The save listeners write the submitted form through the bean,
 * put STAFF_ID on the transfer, and redirect through a message page to a query listener.
 */
package com.ralsarex.component.view.sys;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppSysPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.sys.UserManagentBean;

import org.apache.tapestry.IRequestCycle;

/**
 * 用户资料修改
 * 
 */
public abstract class UserEdit extends AppSysPage
{

    public abstract void setInfo(IData arg);

    public abstract void setAvailableRoles(IDataset arg);

    public abstract void setSelectedRoles(IDataset arg);

    public abstract IData getInfo();

    /**
     * 初始化用户
     * 
     * @param cycle
     * @throws Exception
     */
    public void initUser(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        UserManagentBean bean = new UserManagentBean();
        // A new user has no roles yet, so the full list from queryAllRoles is offered as available
        // and SelectedRoles is left unset.
        IDataset aroles = bean.queryAllRoles(pd);
        setAvailableRoles(aroles);
        IData info = new DataMap();
        // Prefills the form with a fixed initial password for the new account.
        info.put("STAFF_PASSWD", "888888");
        setInfo(info);
    }

    /**
     * 查询个人信息
     * @param cycle
     * @throws Exception
     */
    public void queryUserInfo(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        // Without a STAFF_ID request parameter, this falls back to the logged-in staff from the
        // context, so the page shows the current user's own record.
        String staffId = pd.getParameter("STAFF_ID", pd.getContext().getStaffId());

        UserManagentBean bean = new UserManagentBean();
        IData info = bean.queryUserInfo(pd, staffId);
        setInfo(info);

        // This runs after setInfo, so the private queryUserRole skips its transfer step unless the
        // lookup returned null.
        queryUserRole(cycle, staffId);
    }

    public void modifyUser(IRequestCycle cycle) throws Exception
    {

        PageData pd = getPageData();
        IData data = pd.getData();

        UserManagentBean bean = new UserManagentBean();
        bean.modifyUser(pd, data);
        // Role assignment uses the same submitted data, after the user row is written.
        bean.createStaffRole(pd, data);
        // STAFF_ID is carried on the transfer so that queryUserInfo, reached through the redirect,
        // can reload this user.
        pd.setTransfer("STAFF_ID", data.getString("STAFF_ID"));
        
        redirectToMsg("修改用户资料成功！", "component.sys.UserEdit", "queryUserInfo");
    }

    public void createUser(IRequestCycle cycle) throws Exception
    {

        PageData pd = getPageData();
        IData data = pd.getData();

        UserManagentBean bean = new UserManagentBean();
        bean.createUser(pd, data);
        bean.createStaffRole(pd, data);
        pd.setTransfer("STAFF_ID", data.getString("STAFF_ID"));
        
        redirectToMsg("新建用户资料成功！", "component.sys.UserEdit", "queryUserInfo");
    }

    public void queryUserRole(IRequestCycle cycle) throws Exception
    {
        // Uses the raw STAFF_ID parameter, with no fallback to the context staff.
        queryUserRole(cycle, getPageData().getParameter("STAFF_ID"));
    }

    private void queryUserRole(IRequestCycle cycle, String staffId) throws Exception
    {
        PageData pd = getPageData();
        UserManagentBean bean = new UserManagentBean();

        IDataset aroles = bean.queryUserARole(pd, staffId);
        IDataset sroles = bean.queryUserSRole(pd, staffId);

        setAvailableRoles(aroles);
        setSelectedRoles(sroles);

        // Info is unset when only roles were loaded, and then STAFF_ID is kept on the transfer.
        if (this.getInfo() == null) {
            pd.setTransfer("STAFF_ID");
        }
    }

    public void createStaffRole(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        IData data = pd.getData();
        UserManagentBean bean = new UserManagentBean();
        bean.createStaffRole(pd, data);
        pd.setTransfer("STAFF_ID");
        
        redirectToMsg("员工角色配置成功，返回配置界面！", "component.sys.UserRoleConfigure", "queryUserRole");
    }
    
    public void modifyUserInfo(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        IData data = pd.getData();

        UserManagentBean bean = new UserManagentBean();
        // Updates the profile only; unlike modifyUser, roles are not rewritten.
        bean.modifyUser(pd, data);
        pd.setTransfer("STAFF_ID", data.getString("STAFF_ID"));
        
        redirectToMsg("修改个人信息成功！", "component.sys.UserInfo", "queryUserInfo");
    }
}
