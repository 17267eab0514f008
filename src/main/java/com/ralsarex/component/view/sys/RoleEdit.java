/*
 * Edit page for a role and the resources assigned to it. initRole prepares a blank form with the
 * rights of resource type 1 and the list of types, and queryRoleInfo loads an existing role and
 * then its rights. Both save actions write the role and then its role-right links in one request.
 * They then redirect to queryRoleInfo, carrying ROLE_ID and the cond fields. queryRoleRights
 * splits the rights of the chosen resource type into assigned ones and ones still available.
 */
package com.ralsarex.component.view.sys;

import com.ralsarex.appframework.data.DataMap;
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
 * 角色编辑页面
 */
public abstract class RoleEdit extends AppSysPage {

	public abstract void setInfo(IData info);

	public abstract void setAvailableRights(IDataset availableRights);

	public abstract void setSelectedRights(IDataset selectedRights);

	public abstract void setResType(IDataset resType);

	public abstract void setCond(IData data);

	public abstract IData getInfo();

	/**
	 * 初始化角色配置所需要的信息
	 * 
	 * @param cycle
	 * @throws Exception
	 */
	public void initRole(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		IData param = new DataMap();
		// A new role opens on resource type "1", the same default that queryRoleRights falls back
		// to.
		param.put("RES_TYPE", "1");
		UserManagentBean bean = new UserManagentBean();
		IDataset arights = bean.getRightByResType(pd, param);
		IDataset res = bean.queryResType(pd);
		setAvailableRights(arights);
		setResType(res);
	}
	
	/**
	 * 查询角色信息
	 * 
	 * @param cycle
	 * @throws Exception
	 */
	public void queryRoleInfo(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		String roleId = pd.getParameter("ROLE_ID");
		UserManagentBean bean = new UserManagentBean();
		IData info = bean.queryRoleInfo(pd, roleId);
		setInfo(info);
		// setInfo runs first, so queryRoleRights sees the loaded role through getInfo. It then
		// skips its own ROLE_ID transfer unless no role was found.
		queryRoleRights(cycle);
	}

	/**
	 * 修改角色信息
	 * 
	 * @param cycle
	 * @throws Exception
	 */
	public void modifyRole(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		IData data = pd.getData();
		UserManagentBean bean = new UserManagentBean();
		bean.modifyRole(pd, data);
		// The cond fields, such as RES_TYPE, are merged into the form data before the role-right
		// links are written.
		data.putAll(pd.getData("cond", true));
		bean.createRoleRight(pd, data);
		// ROLE_ID and the cond fields are carried to queryRoleInfo, so it reloads the same role on
		// the same resource type.
		pd.setTransfer("ROLE_ID");
		pd.setTransferData(pd.getData("cond", true));
		redirectToMsg("修改角色成功！", "component.sys.RoleEdit", "queryRoleInfo");
	}

	/**
	 * 新建角色
	 * 
	 * @param cycle
	 * @throws Exception
	 */
	public void createRole(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		IData data = pd.getData();
		UserManagentBean bean = new UserManagentBean();
		bean.createRole(pd, data);
		data.putAll(pd.getData("cond", true));
		// Same sequence as modifyRole: the role is saved first, then its links from the merged
		// data.
		bean.createRoleRight(pd, data);
		pd.setTransfer("ROLE_ID");
		pd.setTransferData(pd.getData("cond", true));
		redirectToMsg("新增角色成功！", "component.sys.RoleEdit", "queryRoleInfo");
	}

	/**
	 * 查询指定角色拥有的所有权限
	 * 
	 * @param cycle
	 * @throws Exception
	 */
	public void queryRoleRights(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		IData param = pd.getData("cond", true);
		String roleId = pd.getParameter("ROLE_ID");
		// RES_TYPE is taken from cond, then from the plain request parameter, and then defaults to
		// "1" if both are absent. The value is written back, so getRightByResType filters on it.
		String resType = (String) param.get("RES_TYPE", pd.getParameter("RES_TYPE"));
		resType = (resType == null ? "1" : resType);
		param.put("RES_TYPE", resType);
		UserManagentBean bean = new UserManagentBean();
		IDataset arights = bean.getRightByResType(pd, param);

		IDataset srights = bean.queryRoleSRight(pd, roleId, resType);
		// Collects the RES_ID of every assigned right. The next loop then keeps only the rights of
		// this type whose RES_ID is not in this list. Example: type rights R1, R2 and R3 with R2
		// assigned give available R1 and R3, and selected R2.
		List keys = new ArrayList();
		for (int i = 0; i < srights.size(); i++) {
			keys.add(((IData) srights.get(i)).get("RES_ID"));
		}
		IDataset list = new DatasetList();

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
		// When no role info is loaded, as when this listener runs without queryRoleInfo, ROLE_ID
		// is passed on explicitly so the next request keeps the role.
		if (this.getInfo() == null) {
			pd.setTransfer("ROLE_ID");
		}
		setCond(pd.getData("cond", true));
	}

	/**
	 * 配置角色权限
	 * 
	 * @param cycle
	 * @throws Exception
	 */
	public void createRoleRight(IRequestCycle cycle) throws Exception {
		PageData pd = this.getPageData();
		IData data = pd.getData();
		data.putAll(pd.getData("cond", true));
		UserManagentBean bean = new UserManagentBean();
		bean.createRoleRight(pd, data);
		pd.setTransfer("ROLE_ID");
		pd.setTransferData(pd.getData("cond", true));
		// Unlike the role save actions, this returns to queryRoleRights in RoleRightConfigure
		// rather than to this page.
		redirectToMsg("角色资源配置成功，返回配置界面！", "component.sys.RoleRightConfigure", "queryRoleRights");
	}
}
