/*
 * Lists the saved export criteria of the logged-in staff member page by page, and deletes several
 * of them at once. After a delete, the page redirects to its own queryCriteriaExecs listener, so
 * the list is rebuilt without the removed entries.
 */
package com.ralsarex.component.view.query;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.query.QueryBean;

import org.apache.tapestry.IRequestCycle;

/**
 * 查询列表页面
 */
public abstract class ExportList extends AppPage {

	public abstract void setCondition(IData data);

	public abstract void setInfos(IDataset infos);

	/**
	 * 删除查询
	 * 
	 * @param cycle
	 * @throws Exception
	 */
	public void deleteCriteriaExecs(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		QueryBean bean = new QueryBean();
		// crits is read as a multi-valued parameter, so one request can delete several selected
		// criteria.
		bean.deleteCriteriaExecs(pd, pd.getParameters("crits"));
		redirectTo(this.getPageName(), "queryCriteriaExecs");
	}

	/**
	 * 查询定制导出条件列表
	 * @param cycle
	 * @throws Exception
	 */
	public void queryCriteriaExecs(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		QueryBean bean = new QueryBean();
		IData param = pd.getData("cond", true);
		// IN_STAFF_ID comes from the session context and replaces any value sent under the same
		// key, so the list stays limited to the current staff member.
		param.put("IN_STAFF_ID", pd.getContext().getStaffId());

		IDataset dataset = bean.queryCriteriaExecs(pd, param, pd.getPagination());
		setInfos(dataset);
		setCondition(pd.getData("cond"));
	}

}
