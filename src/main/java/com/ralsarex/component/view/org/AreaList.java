/*
 * Lists the child areas of the area named by PARENT_AREA_CODE and saves edits to them. submitAreas
 * decodes the posted rows, hands them to OrgBean.submitAreas under the same parent, then reruns
 * queryAreas so the page shows the list after the save.
 */
package com.ralsarex.component.view.org;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.org.OrgBean;

import org.apache.tapestry.IRequestCycle;

public abstract class AreaList extends AppPage {

    public abstract void setInfos(IDataset infos);

    /**
     * 查询
     * 
     * @param cycle
     * @throws Exception
     */
    public void queryAreas(IRequestCycle cycle) throws Exception {
        PageData pd = this.getPageData();

        OrgBean bean = new OrgBean();
        IDataset dataset = bean.queryAreasByParent(pd, pd.getParameter("PARENT_AREA_CODE"));

        this.setInfos(dataset);

        pd.setTransfer("PARENT_AREA_CODE");
    }

    /**
     * 提交
     * 
     * @param cycle
     * @throws Exception
     */
    public void submitAreas(IRequestCycle cycle) throws Exception {
        PageData pd = this.getPageData();

        String parent_area_code = pd.getParameter("PARENT_AREA_CODE");

        String codestr = pd.getParameter("X_CODING_STR");
        // Field names passed with X_CODING_STR to getArrayByCodingStr; DeptList makes the same
        // call with its own six names.
        String namestr = "X_TAG,AREA_CODE,AREA_NAME,ORDER_NO";
        IDataset dataset = common.getArrayByCodingStr(namestr, codestr);

        OrgBean bean = new OrgBean();
        bean.submitAreas(pd, parent_area_code, dataset);

        // Reuses the unchanged request, so the list reloads for the same PARENT_AREA_CODE.
        this.queryAreas(cycle);
    }

}
