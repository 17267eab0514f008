/*
 * Page handlers that create, update, delete and load one staff record through OrgBean, with the
 * same shape as KnowledgeEdit. Each write action calls the bean, marks DEPART_ID for transfer,
 * then redirects to a success message; an exception from the bean skips both later steps.
 */
package com.ralsarex.component.view.org;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.org.OrgBean;

import org.apache.tapestry.IRequestCycle;

public abstract class StaffEdit extends AppPage {

    public abstract void setInfo(IData info);

    /**
     * 新增
     * 
     * @param cycle
     * @throws Exception
     */
    public void createStaff(IRequestCycle cycle) throws Exception {
        PageData pd = this.getPageData();

        OrgBean bean = new OrgBean();
        bean.createStaff(pd, pd.getData());

        pd.setTransfer("DEPART_ID");

        this.redirectToMsg("员工新增成功");
    }

    /**
     * 修改
     * 
     * @param cycle
     * @throws Exception
     */
    public void updateStaff(IRequestCycle cycle) throws Exception {
        PageData pd = this.getPageData();

        OrgBean bean = new OrgBean();
        bean.updateStaff(pd, pd.getData());

        pd.setTransfer("DEPART_ID");

        this.redirectToMsg("员工修改成功");
    }

    /**
     * 删除
     * 
     * @param cycle
     * @throws Exception
     */
    public void deleteStaff(IRequestCycle cycle) throws Exception {
        PageData pd = this.getPageData();

        OrgBean bean = new OrgBean();
        // Deletion needs only STAFF_ID; the rest of the form data is not passed.
        bean.deleteStaff(pd, pd.getParameter("STAFF_ID"));

        pd.setTransfer("DEPART_ID");

        this.redirectToMsg("员工删除成功");
    }

    /**
     * 查询
     * 
     * @param cycle
     * @throws Exception
     */
    public void queryStaff(IRequestCycle cycle) throws Exception {
        PageData pd = this.getPageData();

        String staff_id = pd.getParameter("STAFF_ID");
        // Without STAFF_ID no lookup runs and info stays unset, though DEPART_ID is still marked
        // for transfer as in the other actions.
        if (staff_id != null) {
            OrgBean bean = new OrgBean();
            this.setInfo(bean.queryStaff(pd, staff_id));
        }

        pd.setTransfer("DEPART_ID");
    }

}
