/*
 * Staff search page. queryUsers runs a paginated user query from the submitted cond fields and
 * echoes those fields back into Cond. It then calls setInitCondition to refill the role list.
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
 * 用户管理
 * 
 */
public abstract class UserManagement extends AppSysPage
{

    /**
     * 条件
     * 
     * @param arg
     */
    public abstract void setCond(IData arg);

    /**
     * 员工基本数据
     * 
     * @param arg
     */
    public abstract void setInfos(IDataset arg);

    public abstract void setRole(IDataset arg);

    /**
     * 初始化条件
     * 
     * @param cycle
     * @throws Exception
     */
    public void setInitCondition(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        UserManagentBean bean = new UserManagentBean();
        IData data = new DataMap();
        // Queries roles with empty criteria, using the same pagination object that the user query
        // receives.
        IDataset dataset = bean.queryRoles(pd, data, pd.getPagination());
        setRole(dataset);
    }

    /**
     * 查询用户
     * 
     * @param cycle
     * @throws Exception
     */
    public void queryUsers(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        IData data = pd.getData("cond", true);
        UserManagentBean bean = new UserManagentBean();
        IDataset dataset = bean.queryUsers(pd, data, pd.getPagination());
        setInfos(dataset);
        // Cond is set back so the search form keeps the values that were entered.
        setCond(data);
        setInitCondition(cycle);
    }
}
