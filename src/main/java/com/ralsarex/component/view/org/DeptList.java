/*
 * Lists the child departments of PARENT_DEPART_ID and saves edits to them, in the same way as
 * AreaList: submitDepts decodes the posted rows, passes them to OrgBean.submitDepts under the same
 * parent, then reruns queryDepts to reload the list.
 */
package com.ralsarex.component.view.org;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.org.OrgBean;

import org.apache.tapestry.IRequestCycle;

public abstract class DeptList extends AppPage {

    public abstract void setInfos(IDataset infos);

    /**
     * 查询
     * 
     * @param cycle
     * @throws Exception
     */
    public void queryDepts(IRequestCycle cycle) throws Exception {
        PageData pd = this.getPageData();

        OrgBean bean = new OrgBean();
        // The "dept" argument matches the mode DeptFrame sets before building its tree.
        IDataset dataset = bean.queryDeptsByParent(pd, "dept", pd.getParameter("PARENT_DEPART_ID"));

        this.setInfos(dataset);

        pd.setTransfer("PARENT_DEPART_ID");
    }

    /**
     * 提交
     * 
     * @param cycle
     * @throws Exception
     */
    public void submitDepts(IRequestCycle cycle) throws Exception {
        PageData pd = this.getPageData();

        String parent_depart_id = pd.getParameter("PARENT_DEPART_ID");

        String codestr = pd.getParameter("X_CODING_STR");
        // Six field names for decoding X_CODING_STR, two more than AreaList because a department
        // row carries both an id and a code plus a kind code.
        String namestr = "X_TAG,DEPART_ID,DEPART_CODE,DEPART_NAME,DEPART_KIND_CODE,ORDER_NO";
        IDataset dataset = common.getArrayByCodingStr(namestr, codestr);

        OrgBean bean = new OrgBean();
        bean.submitDepts(pd, parent_depart_id, dataset);

        this.queryDepts(cycle);
    }

}
