/*
 * Edit page for a single permission. It loads one record by the PRIV_CODE request parameter for
 * display, and saves either an update or a new record from the submitted form. Both save actions
 * pass the full request data to UserManagentBean. They then show a popup message and return to the
 * queryRights list in RightManagement.
 */
package com.ralsarex.component.view.sys;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppSysPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.sys.UserManagentBean;

import org.apache.tapestry.IRequestCycle;

/**
 * 权限编辑页面
 */
public abstract class RightEdit extends AppSysPage {

	public abstract void setInfo(IData info);

	/**
	 * 查询权限信息
	 * @param cycle
	 * @throws Exception
	 */
	public void queryRightInfo(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		// PRIV_CODE is the identifier passed as the right id to queryRightInfo.
		String rightId = pd.getParameter("PRIV_CODE");		
		UserManagentBean bean = new UserManagentBean();
		IData info = bean.queryRightInfo(pd, rightId);
		setInfo(info);
	}

	/**
	 * 修改权限信息
	 * @param cycle
	 * @throws Exception
	 */
	public void modifyRight(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		// The whole form is handed to modifyRight without filtering.
		IData data = pd.getData();
		UserManagentBean bean = new UserManagentBean();
		bean.modifyRight(pd, data);
		redirectToMsgByPopup("修改权限成功！", "component.sys.RightManagement", "queryRights");
	}

	/**
	 * 新建权限
	 * @param cycle
	 * @throws Exception
	 */
	public void createRight(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		IData data = pd.getData();
		UserManagentBean bean = new UserManagentBean();
		bean.createRight(pd, data);
		// Uses the same popup-and-return path as modifyRight, so both saves land on the refreshed
		// permission list.
		redirectToMsgByPopup("新增权限成功！", "component.sys.RightManagement", "queryRights");
	}

}
