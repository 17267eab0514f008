/*
 * Queries and revokes grants: queryGrants builds its condition from the "condition" form group,
 * pins it to the current staff, fetches one page of results and echoes the condition back to the
 * page; revoke passes the selected "grants" values to OrgBean and redirects to a success message.
 */
package com.ralsarex.component.view.org;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.org.OrgBean;

import org.apache.tapestry.IRequestCycle;

public abstract class GrantList extends AppPage {

    public abstract void setInfos(IDataset infos);

    public abstract void setCondition(IData condition);

    /**
     * 查询授权列表
     * 
     * @param cycle
     * @throws Exception
     */
    public void queryGrants(IRequestCycle cycle) throws Exception {
        PageData pd = getPageData();

        OrgBean bean = new OrgBean();
        IData condition = pd.getData("condition", true);
        // Overwrites any UPDATE_STAFF_ID sent by the form with the logged-in staff id, so the
        // grantor in the query is always the current user.
        condition.put("UPDATE_STAFF_ID", pd.getContext().getStaffId());// 授权人
        setInfos(bean.queryGrants(pd, condition, pd.getPagination()));

        this.setCondition(pd.getData("condition"));
    }

    /**
     * 撤消授权
     * 
     * @param cycle
     * @throws Exception
     */
    public void revoke(IRequestCycle cycle) throws Exception {
        PageData pd = getPageData();

        OrgBean bean = new OrgBean();
        bean.revoke(pd, pd.getParameters("grants"));

        this.redirectToMsg("撤消权限成功");
    }

}
