/*
 * Builds the department tree by setting the mode parameter to "dept" before calling the inherited
 * tree loader. It then sets the tree's text action so that clicking a node sends cond_DEPART_ID to
 * StaffList.queryStaffs.
 */
package com.ralsarex.component.view.org;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.PageData;

import org.apache.tapestry.IRequestCycle;

public abstract class StaffFrame extends OrgPage {

	public abstract void setCondition(IData data);
	
	/**
	 * 加载部门树
	 * @param cycle
	 * @throws Exception
	 */
	public void loadTree(IRequestCycle cycle) throws Exception {
		PageData pd=this.getPageData();
		pd.setParameter("mode","dept");
		super.loadDeptTree(cycle);
		this.getParam().setTextAction("redirectTo('component.org.StaffList', 'queryStaffs', '&cond_DEPART_ID=$(DEPART_ID)', 'staffs');");
	}
}
