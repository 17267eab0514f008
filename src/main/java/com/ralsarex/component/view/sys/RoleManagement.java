/*
 * Lists roles that match the cond search fields, one page at a time. It gives the same condition
 * object back to the page, so the search inputs stay filled after the query.
 */
package com.ralsarex.component.view.sys;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppSysPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.sys.UserManagentBean;

import org.apache.tapestry.IRequestCycle;

/**
 * 角色管理页面
 */
public abstract class RoleManagement extends AppSysPage {

	public abstract void setCond(IData data);

	public abstract void setInfos(IDataset infos);

	/**
	 * 查询所有角色
	 * @param cycle
	 * @throws Exception
	 */
	public void queryRoles(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		IData data = pd.getData("cond", true);
		UserManagentBean bean = new UserManagentBean();
		// The pagination from the request decides which slice of the matching roles is returned.
		IDataset dataset = bean.queryRoles(pd, data, pd.getPagination());
		setInfos(dataset);
		setCond(data);
	}
}
