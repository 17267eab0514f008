/*
 * Lists permissions that match the cond request fields, one page at a time. It gives the same
 * condition back to the page, so the search form keeps its values after the query.
 */
package com.ralsarex.component.view.sys;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppSysPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.sys.UserManagentBean;

import org.apache.tapestry.IRequestCycle;

public abstract class RightManagement extends AppSysPage {

	public abstract void setCond(IData data);

	public abstract void setInfos(IDataset infos);

	/**
	 * 查询所有权限
	 * 
	 * @param cycle
	 * @throws Exception
	 */
	public void queryRights(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		IData data = pd.getData("cond", true);
		UserManagentBean bean = new UserManagentBean();
		IDataset dataset = bean.queryRights(pd, data, pd.getPagination());
		setInfos(dataset);
		// The same map that drove the query is used, so the form shows exactly the filter that was
		// applied.
		setCond(data);
	}

}
