/*
 * Service layer for self-registration and for managing users, roles and rights. Each method opens
 * its own UserManagentDAO and reports failures through common.error with a user-facing message.
 * Registration first checks a one-time code held in the session. Role and right assignment replace
 * rather than merge: rows for the key are deleted, then the new set is inserted, so the delete
 * must come first. getRightByResType hands the request to whatever bean method is configured for a
 * resource type.
 */
package com.ralsarex.component.bean.sys;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.util.Pagination;

public class UserManagentBean extends AppBean
{
    /* 用户注册 */
    public void userRegister(PageData pd, IData data) throws Exception
    {
        // 检查验证码
        String verify_code = pd.getParameter("VERIFY_CODE");
        // 验证码由 ImageServlet(image?action=view&mode=validate)写在会话中
        String verify_code_session = (String) pd.getSession().getAttribute("VERIFY_CODE");
        // With no code in the session, the check is skipped. A code that is present is removed
        // before comparing, so each code serves one attempt, right or wrong.
        if (verify_code_session != null)
        {
            pd.getSession().removeAttribute("VERIFY_CODE");
            // 检查验证码，如果生成过滤码
            if (!"".equals(verify_code_session))
            {
                // The comparison is case-sensitive, and a null submitted code fails it.
                if (!verify_code_session.equals(verify_code)) // 如果不正确
                {
                    common.error("附加码不正确");
                }
            }
        }
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        boolean b = dao.userRegister(data);
        if (!b)
            common.error("注册失败");
    }

    /* 检索用户 */
    public IDataset queryUsers(PageData pd, IData data, Pagination pagination) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        return dao.queryUsers(data, pagination);
    }

    public IDataset queryRoles(PageData pd, IData data, Pagination pagination) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        return dao.queryRoles(data, pagination);
    }

    /* 检索单个用户资料 */
    public IData queryUserInfo(PageData pd, String staffId) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        return dao.queryUserInfo(staffId);
    }

    /* 修改用户资料 */
    public void modifyUser(PageData pd, IData data) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        boolean b = dao.save("TF_WM_STAFF", data);
        if (!b)
            common.error("修改用户资料失败");
    }

    /* 新建用户资料 */
    public void createUser(PageData pd, IData data) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        // New accounts use the login id as display name. They start valid, with zero score and
        // level and registration source "0", and name themselves as last updater.
        data.put("STAFF_NAME", data.get("STAFF_ID")); // 姓名=用户名
        data.put("STAFF_STATUS", SysManagementFactory.STFF_STATUS_VALID); // 默认正常
        data.put("REG_DATE", common.getSysTime());
        data.put("STAFF_SCORE", "0");
        data.put("STAFF_LEVEL", "0");
        data.put("STAFF_SOURCE", SysManagementFactory.STAFF_SOURCE_REGISTER);
        data.put("UPDATE_STAFF_ID", data.get("STAFF_ID"));
        data.put("UPDATE_TIME", common.getSysTime());
        boolean b = dao.insert("TF_WM_STAFF", data);
        if (!b)
            common.error("新建用户资料失败");
    }

    /* 检索所有角色 */
    public IDataset queryAllRoles(PageData pd) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        IData data = new DataMap();
        // Passes an empty filter map and no Pagination object, unlike queryRoles.
        return dao.queryRoles(data, null);
    }

    /* 查询单个用户的角色 */
    public IDataset queryUserARole(PageData pd, String staffId) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        return dao.queryUserARole(staffId);
    }

    public IDataset queryUserSRole(PageData pd, String staffId) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        return dao.queryUserSRole(staffId);
    }

    public void createStaffRole(PageData pd, IData data) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        IDataset dataset = new DatasetList();
        IData param = new DataMap();
        // Only STAFF_ID goes into the key row, so every existing role of the staff is deleted
        // before createStaffRole inserts the new set from data.
        param.put("STAFF_ID", data.get("STAFF_ID"));
        dataset.add(param);
        // 删除用户角色
        dao.delete("TF_WM_STAFF_ROLE", dataset, new String[] { "STAFF_ID" });
        // 新增用户角色
        dao.createStaffRole(pd, data);
    }

    public void createRole(PageData pd, IData data) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        int i = dao.createRole(data);
        // An affected-row count below 1 counts as failure here, as in modifyRole and modifyRight.
        if (i < 1)
            common.error("新增角色失败！");
    }

    public IData queryRoleInfo(PageData pd, String roleId) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        return dao.queryRoleInfo(roleId);
    }

    public void modifyRole(PageData pd, IData data) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        int i = dao.modifyRole(data);
        if (i < 1)
            common.error("修改角色失败！");
    }

    public IDataset queryRoleARight(PageData pd, String staffId) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        return dao.queryRoleARight(staffId);
    }

    public IDataset queryRoleSRight(PageData pd, String roleId, String resType) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        return dao.queryRoleSRight(roleId, resType);
    }

    public void createRoleRight(PageData pd, IData data) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        IDataset dataset = new DatasetList();
        IData param = new DataMap();
        // Keyed on ROLE_ID and RES_TYPE, the delete clears only this role's rights of one resource
        // type. For example, ROLE_ID R1 with RES_TYPE 1 removes only R1's type-1 rows, and its
        // other types stay.
        param.put("ROLE_ID", data.get("ROLE_ID"));
        param.put("RES_TYPE", data.get("RES_TYPE"));
        dataset.add(param);
        // 删除角色权限
        dao.delete("TF_WM_ROLE_RESOURCE", dataset, new String[] { "ROLE_ID", "RES_TYPE" });
        // 新增角色权限
        dao.createRoleRight(pd, data);
    }

    public IDataset getRightByResType(PageData pd, IData param) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        // RES_TYPE comes from param, with the request parameter of the same name given as the
        // fallback.
        String resType = (String) param.get("RES_TYPE", pd.getParameter("RES_TYPE"));
        // The configured row names a bean class and method. The call passes (pd, param) with
        // parameter types set to pd's runtime class and IData, so the target must declare that
        // signature and return an IDataset.
        IData data = dao.getBeanByResType(resType);
        String beanName = (String) data.get("IMPLEMENT_CLASS");
        String methodName = (String) data.get("IMPLEMENT_METHOD");
        return (IDataset) common.callBean(beanName, methodName, new Object[] { pd, param }, new Class[] { pd.getClass(),
                IData.class });
    }

    public IDataset queryPrivs(PageData pd, IData param) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        return dao.queryPrivs(param);

    }

    public IDataset queryResType(PageData pd) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        return dao.queryResType();
    }

    public IDataset queryRights(PageData pd, IData data, Pagination pagination) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        return dao.queryRights(data, pagination);
    }

    public IData queryRightInfo(PageData pd, String rightId) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        return dao.queryRightInfo(rightId);
    }

    public void modifyRight(PageData pd, IData data) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        int i = dao.modifyRight(data);
        if (i < 1)
            common.error("修改权限失败！");
    }

    public void createRight(PageData pd, IData data) throws Exception
    {
        UserManagentDAO dao = new UserManagentDAO(pd, "sdcen1");
        // New rights start valid and take the current staff, department and city from the page
        // context as the updater.
        data.put("PRIV_STATUS", SysManagementFactory.PRIV_STATUS_VALID);
        data.put("UPDATE_STAFF_ID", pd.getContext().getStaffId());
        data.put("UPDATE_DEPART_ID", pd.getContext().getDeptId());
        data.put("UPDATE_AREA_CODE", pd.getContext().getCityId());
        int i = dao.createRight(data);
        if (i < 1)
            common.error("新增权限失败！");
    }
}
