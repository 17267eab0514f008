/*
 * Lists staff page by page for the department given in the cond request fields, and exposes the
 * rows through the abstract infos property.
 */
package com.ralsarex.component.view.org;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.org.OrgBean;

import org.apache.tapestry.IRequestCycle;

/**
 * 人员管理列表页面
 */
public abstract class StaffList extends AppPage {

	public abstract void setInfos(IDataset infos);

	/**
	 * 查询人员列表(根据部门)
	 * @param cycle
	 * @throws Exception
	 */
	public void queryStaffs(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		OrgBean bean = new OrgBean();
		// The cond group includes cond_DEPART_ID, which the department tree action in StaffFrame
		// sends.
		IDataset dataset = bean.queryStaffs(pd, pd.getData("cond", true), pd.getPagination());
		setInfos(dataset);
		// Hands the cond fields on as transfer data after the list is built.
		pd.setTransferData("cond");
	}
}
