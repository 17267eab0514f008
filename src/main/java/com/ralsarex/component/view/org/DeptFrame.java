/*
 * Loads the department tree through OrgPage and points each node's text action at
 * DeptList.queryDepts with the node's DEPART_ID as PARENT_DEPART_ID.
 */
package com.ralsarex.component.view.org;

import com.ralsarex.component.PageData;

import org.apache.tapestry.IRequestCycle;

public abstract class DeptFrame extends OrgPage {

    /**
     * 初始化
     * 
     * @param cycle
     * @throws Exception
     */
    public void loadTree(IRequestCycle cycle) throws Exception {
        PageData pd = this.getPageData();

        // Set before loadDeptTree so that call can read it.
        pd.setParameter("mode", "dept");
        super.loadDeptTree(cycle);

        this.getParam().setTextAction("redirectTo('component.org.DeptList', 'queryDepts', '&PARENT_DEPART_ID=$(DEPART_ID)', 'depts');");
    }

}
