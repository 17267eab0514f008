/*
 * Assigns resources to a role, one resource type at a time. queryRoleRights splits the rights of
 * the chosen type into those already linked to the role and those still available. createRoleRight
 * saves the submitted links and redirects back to queryRoleRights, carrying ROLE_ID and the cond
 * fields. As a result, the same role and type are shown again.
 */
package com.ralsarex.component.view.sys;

import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppSysPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.sys.UserManagentBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.tapestry.IRequestCycle;

/**
 * 角色权限配置页面
 */
public abstract class RoleRightConfigure extends AppSysPage {

	public abstract void setAvailableRights(IDataset availableRights);

	public abstract void setSelectedRights(IDataset selectedRights);

	public abstract void setResType(IDataset resType);

	public abstract void setCond(IData data);

	/**
	 * 查询指定角色拥有的所有权限
	 * @param cycle
	 * @throws Exception
	 */
	public void queryRoleRights(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		IData param = pd.getData("cond", true);
		String roleId = pd.getParameter("ROLE_ID");
		// RES_TYPE is read from cond and then from the plain parameter. Unlike RoleEdit, there is
		// no default of "1", and the value is not put back into param. getRightByResType therefore
		// filters only on what cond already holds.
		String resType = (String) param.get("RES_TYPE", pd.getParameter("RES_TYPE"));
		UserManagentBean bean = new UserManagentBean();
		IDataset arights = bean.getRightByResType(pd, param);

		IDataset srights = bean.queryRoleSRight(pd, roleId, resType);
		List keys = new ArrayList();
		for (int i = 0; i < srights.size(); i++) {
			keys.add(((IData) srights.get(i)).get("RES_ID"));
		}
		IDataset list = new DatasetList();

		// Keeps each right of the type whose RES_ID is not among the assigned ones. Example: R1,
		// R2 and R3 with R3 assigned leave R1 and R2 available.
		for (int i = 0; i < arights.size(); i++) {
			IData data = (IData) arights.get(i);
			if (!keys.contains(data.get("RES_ID"))) {
				list.add(data);
			}
		}

		IDataset res = bean.queryResType(pd);
		setAvailableRights(list);
		setSelectedRights(srights);
		setResType(res);
		// ROLE_ID is always passed on here, whereas RoleEdit does this only when no role info is
		// loaded.
		pd.setTransfer("ROLE_ID");
		setCond(pd.getData("cond", true));
	}

	/**
	 * 配置角色权限
	 * @param cycle
	 * @throws Exception
	 */
	public void createRoleRight(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		IData data = pd.getData();
		// The cond fields are merged into the form, so the submitted links and the search
		// condition reach createRoleRight together.
		data.putAll(pd.getData("cond", true));
		UserManagentBean bean = new UserManagentBean();
		bean.createRoleRight(pd, data);
		pd.setTransfer("ROLE_ID");
		pd.setTransferData(pd.getData("cond", true));
		redirectToMsg("角色资源配置成功，返回配置界面！", "component.sys.RoleRightConfigure", "queryRoleRights");
	}
}
