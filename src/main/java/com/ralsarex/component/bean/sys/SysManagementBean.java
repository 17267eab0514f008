/*
 * Signs a staff member in and fills the session's AppContext. login looks the staff row up through
 * SysManagementDAO. On a match it stores the id, password, name and a validated flag, then loads
 * privileges for every account except SUPERUSR. createInnerStaff first copies an internal employee
 * into the staff table with default roles, then runs the same login so the new account is signed
 * in at once.
 */
package com.ralsarex.component.bean.sys;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.AppContext;
import com.ralsarex.component.PageData;

public class SysManagementBean extends AppBean
{
    public IData login(PageData pd, String staffId) throws Exception
    {
        IData data = new DataMap();
        data.put("STAFF_ID", staffId);
        // With no STAFF_PASSWD in this map, queryStaff matches on id and valid status alone.
        return login(pd, data);
    }

    public IData login(PageData pd, IData data) throws Exception
    {
        SysManagementDAO dao = new SysManagementDAO(pd, "sdcen1");
        String staff_id = (String) data.get("STAFF_ID");
        String password = (String) data.get("STAFF_PASSWD");
        IData staff = dao.queryStaff(data);
        AppContext ctx = (AppContext) pd.getContext();
        // A null result leaves the context unchanged and is returned as is.
        if (staff != null)
        {
            ctx.setStaffId(staff_id);
            ctx.setPassword(password); // 登录密码
            ctx.setValidate(true);
            ctx.setStaffName((String) staff.get("STAFF_NAME"));
            if (!"SUPERUSR".equals(staff_id))
            {
                getPrivs(pd, staff_id);
            }
        }
        return staff;
    }

    private void getPrivs(PageData pd, String staffId) throws Exception
    {
        SysManagementDAO dao = new SysManagementDAO(pd, "sdcen1");
        AppContext ctx = (AppContext) pd.getContext();
        
        log.debug("*********bean");
        
        IDataset privs = dao.queryStaffRight(staffId);
        if (privs != null)
            for (int i = 0; i < privs.size(); i++)
            {
                IData tmp = (IData) privs.get(i);
                // Rows with the same RIGHT_CODE overwrite each other in the map, so the last type
                // read wins.
                ctx.getPrivMap().put(tmp.get("RIGHT_CODE"), tmp.get("RIGHT_TYPE"));
            }
    }

    public void createInnerStaff(PageData pd, String staffId, String password) throws Exception
    {
        SysManagementDAO dao = new SysManagementDAO(pd, "sdcen1");
        IData staff = new DataMap();
        staff.put("STAFF_ID", staffId);
        staff.put("STAFF_PASSWD", password);
        dao.createInnerStaff(staff);
        login(pd, staff);
    }
    
    
}
