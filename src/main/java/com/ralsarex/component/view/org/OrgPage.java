/*
 * Serves lazily loaded area and department trees for picker pages. Each loader builds a TreeParam
 * (group, id and name columns, icon folder, and a click script calling setReturnValue) and then
 * either a root node or a child list. A request without parent_id is a first load and yields only
 * the root with its NODE_COUNT; a request with parent_id is a node expansion and yields the
 * children through setNodes. The ByGrant variants root the tree at a fixed grant node and mark
 * later expansions with the loadflag transfer, and the data comes from OrgBean and OrgFactory.
 */
package com.ralsarex.component.view.org;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.org.OrgBean;
import com.ralsarex.component.bean.org.OrgFactory;
import com.ralsarex.component.util.Utility;
import com.ralsarex.webframework.tapestry.components.loadtree.TreeParam;

import org.apache.tapestry.IRequestCycle;

public abstract class OrgPage extends AppPage {
	public abstract IData getRoot();

	public abstract void setRoot(IData root);

	public abstract IDataset getNodes();

	public abstract void setNodes(IDataset nodes);

	public abstract TreeParam getParam();

	public abstract void setParam(TreeParam param);

	/**
	 * 加载区域树
	 * 
	 * <p>
	 * 配置参数说明：<br>
	 * root_id 根节点ID<br>
	 * parent_id 父节点ID<br>
	 * </p>
	 * 
	 * @param cycle
	 * @throws Exception
	 */
	public void loadAreaTree(IRequestCycle cycle) throws Exception {
		PageData pd = getPageData();
		OrgBean bean = new OrgBean();

		String parent_id = pd.getParameter("parent_id");
		// A datamode of "sqlstroe" switches both the root count and the child loading to the query
		// named by sqlref.
		String datamode = pd.getParameter("datamode", "");
		String sqlref = pd.getParameter("sqlref");

		TreeParam param = new TreeParam();
		param.setTreeGroup("AreaTree");
		param.setTreeId("AREA_CODE");
		param.setTreeName("AREA_TEXT");
		param.setIconDir("component/images/tree/dept/");
		// The default click script returns the node's code and text to the caller; the branches
		// below may clear it.
		param.setTextAction("setReturnValue('$(AREA_CODE)', '$(AREA_TEXT)');");

		IData root = new DataMap();

		if (parent_id == null) { // 第一次加载区域树
			String grant_area_code = OrgFactory.getRootAreaByGrant(pd);
			// root_id is chosen in order: the root_id parameter, else the grant root area, else
			// the login city; getAreaRangeByArea then narrows the result.
			String root_id = pd.getParameter("root_id", grant_area_code!=null?grant_area_code:pd
					.getContext().getCityId());
			root_id = OrgFactory.getAreaRangeByArea(pd, root_id);

			// Request data is copied in first, so the AREA_* keys written after it override any
			// same-named request values, and the sqlref query receives the request fields through
			// root.
			root.putAll(pd.getData());
			root.put("AREA_CODE", root_id);
			root.put("AREA_NAME", Utility.getStaticValue(this, "TD_M_AREA",
					"AREA_CODE", "AREA_NAME", root_id));
			// The display text is code|name; for example, code A1 with name East gives "A1|East".
			root.put("AREA_TEXT", root_id + "|" + root.get("AREA_NAME"));

			// Only the child count is stored on the root; the children themselves are fetched when
			// the node is expanded.
			if ("sqlstroe".equals(datamode))
				root.put("NODE_COUNT", String.valueOf(bean.queryDataBySqlStore(
						pd, sqlref, root).size()));
			else
				root.put("NODE_COUNT", String.valueOf(bean
						.queryAreasByParent(pd, root_id).size()));

			// A root at the province is not clickable unless the staff holds ORG_LISTALL. That
			// check runs second, so it restores the click script.
			if (pd.getContext().getProvinceId().equals(root_id))
				param.setTextAction(null);
			if (pd.getContext().hasPriv("ORG_LISTALL"))
				param.setTextAction("setReturnValue('$(AREA_CODE)', '$(AREA_TEXT)');");
		} else { // 点击展开节点时加载
			if ("sqlstroe".equals(datamode))
				this.setNodes(bean.queryDataBySqlStore(pd, sqlref, pd.getData()));
			else
				this.setNodes(bean.queryAreasByParent(pd, parent_id));
		}

		// On expansion requests the root stays an empty map and only the nodes carry data.
		this.setRoot(root);
		this.setParam(param);
	}

	/**
	 * 加载区域树，按用户授权加载
	 * 
	 * @param cycle
	 * @throws Exception
	 */
	public void loadAreaTreeByGrant(IRequestCycle cycle) throws Exception {
		PageData pd = getPageData();
		OrgBean bean = new OrgBean();

		String parent_id = pd.getParameter("parent_id");

		TreeParam param = new TreeParam();
		param.setTreeGroup("GrantAreaTree");
		param.setTreeId("AREA_CODE");
		param.setTreeName("AREA_TEXT");
		param.setIconDir("component/images/tree/dept/");
		param.setTextAction("setReturnValue('$(AREA_CODE)', '$(AREA_TEXT)');");

		IData root = new DataMap();

		if (parent_id == null) { // 第一次加载区域树
			// The grants of type "2" for the current staff decide the root's count: "1" for a
			// non-empty string, otherwise "0", so the root shows at most one expandable level.
			String grants = OrgFactory.getGrantPrivsByStaff(pd, null,
					"2", pd.getContext().getStaffId());

			root.put("AREA_CODE", "");
			root.put("AREA_TEXT", "授权区域");
			root.put("NODE_COUNT", (grants != null && !"".equals(grants)) ? "1"
					: "0");

			// The grant root is not selectable, and loadflag=grant is handed on so the expansion
			// request knows to load from the grant list.
			param.setTextAction(null);
			pd.setTransfer("loadflag", "grant");
		} else { // 点击展开节点时加载
			String loadflag = pd.getParameter("loadflag");
			// Expansions flagged grant list the granted areas; any other expansion lists the
			// children of parent_id.
			if (loadflag != null && "grant".equals(loadflag)) {
				String grants = OrgFactory.getGrantPrivsByStaff(pd, null,
						"2", pd.getContext().getStaffId());
				this.setNodes(bean.queryAreasByGrant(pd, grants));
			} else {
				this.setNodes(bean.queryAreasByParent(pd, parent_id));
			}
		}

		this.setRoot(root);
		this.setParam(param);
	}

	/**
	 * 加载部门树
	 * 
	 * <p>
	 * 配置参数说明：<br>
	 * isopen 加载根节点方式 false：若无授权区域，则加载至用户部门节点<br>
	 * mode 转换数据类型 area：转换成区域数据 dept：转换成部门数据<br>
	 * root_obj 加载根节点类型 area：以区域为根节点加载 dept：以部门为根节点加载<br>
	 * root_id 根节点ID<br>
	 * parent_id 父节点ID<br>
	 * datamode 数据集模式 sqlstroe：按sqlref查询数据<br>
	 * </p>
	 * 
	 * @param cycle
	 * @throws Exception
	 */
	public void loadDeptTree(IRequestCycle cycle) throws Exception {
		PageData pd = getPageData();
		OrgBean bean = new OrgBean();

		String parent_id = pd.getParameter("parent_id");
		String isopen = pd.getParameter("isopen");
		String datamode = pd.getParameter("datamode", "");
		String sqlref = pd.getParameter("sqlref");
		// check_dept_kind defaults to "false" and is passed to every four-argument
		// queryDeptsByParent call in this method.
		String check_dept_kind = pd.getParameter("check_dept_kind", "false");

		TreeParam param = new TreeParam();
		param.setTreeGroup("DeptTree");
		param.setTreeId("DEPART_ID");
		param.setTreeName("DEPART_TEXT");
		param.setIconDir("component/images/tree/dept/");
		param.setTextAction("setReturnValue('$(DEPART_ID)', '$(DEPART_TEXT)');");

		IData root = new DataMap();

		if (parent_id == null) { // 第一次加载部门树
			// For TJIN, or when isopen is "false" and no grant root area exists, the request
			// parameters are rewritten to dept mode rooted at the staff's department, so the reads
			// below pick these values up.
			if (pd.getContext().isProv("TJIN")
					|| ("false".equals(isopen) && OrgFactory
							.getRootAreaByGrant(pd) == null)) {
				pd.setParameter("mode", "dept");
				pd.setParameter("root_id", pd.getContext().getDeptId());
			}

			String mode = pd.getParameter("mode", "area"); // 默认转换数据类型为区域
			if (mode.equals("area")) {
				String grant_area_code = OrgFactory.getRootAreaByGrant(pd);
				// This uses the same root_id precedence as the area tree: the parameter, else the
				// grant root area, else the login city.
				String root_id = pd.getParameter("root_id", grant_area_code !=null?grant_area_code:pd.getContext().getCityId());
				String root_obj = pd.getParameter("root_obj", "dept"); // 默认以部门为根节点加载

				root.putAll(pd.getData());

				// With root_obj=area, the root shows area text and cannot be clicked; otherwise it
				// is a department root with an empty id and a fixed label.
				if (root_obj.equals("area")) { // 以区域为根节点加载
					root.put("AREA_TEXT", root_id
							+ "|"
							+ Utility.getStaticValue(this, "TD_M_AREA",
									"AREA_CODE", "AREA_NAME", root_id));
					param.setTreeName("AREA_TEXT");
					param.setTextAction(null);
				} else { // 以部门为根节点加载
					root.put("DEPART_ID", "");
					root.put("DEPART_TEXT", "全部部门");
				}

				root.put("AREA_CODE", root_id);
				if ("sqlstroe".equals(datamode))
					root.put("NODE_COUNT", String.valueOf(bean
							.queryDataBySqlStore(pd, sqlref, root).size()));
				else
					root.put("NODE_COUNT", String.valueOf(bean
							.queryDeptsByParent(pd, mode, root_id,check_dept_kind)
							.size()));
				// In area mode the tree id becomes AREA_CODE, matching the key set on the root.
				param.setTreeId("AREA_CODE");
			}

			if (mode.equals("dept")) {
				String root_id = pd.getParameter("root_id", pd.getContext()
						.getDeptId());
				// The root is narrowed by getDeptRangeByDept, and its code, name and area are then
				// looked up in TD_M_DEPART; the text is code|name.
				root_id = OrgFactory.getDeptRangeByDept(pd, root_id);

				root.put("DEPART_ID", root_id);
				root.put("DEPART_CODE", Utility.getStaticValue(this,
						"TD_M_DEPART", "DEPART_ID", "DEPART_CODE", root_id));
				root.put("DEPART_NAME", Utility.getStaticValue(this,
						"TD_M_DEPART", "DEPART_ID", "DEPART_NAME", root_id));
				root.put("AREA_CODE", Utility.getStaticValue(this,
						"TD_M_DEPART", "DEPART_ID", "AREA_CODE", root_id));
				root.put("DEPART_TEXT", root.get("DEPART_CODE") + "|"
						+ root.get("DEPART_NAME"));

				root.put("NODE_COUNT", String.valueOf(bean.queryDeptsByParent(
						pd, "dept", root_id,check_dept_kind).size()));
			}
			// The mode is handed on so that expansion requests query with the same mode.
			pd.setTransfer("mode", mode);
		} else { // 点击展开节点时加载
			if ("sqlstroe".equals(datamode))
				this.setNodes(bean.queryDataBySqlStore(pd, sqlref, pd.getData()));
			else {
				// The local helper reads mode, falling back to "dept" when it is absent or the
				// literal "null".
				String mode = this.getParameter(pd, "mode", "dept");
				this.setNodes(bean.queryDeptsByParent(pd, mode, parent_id,check_dept_kind));
			}
		}

		this.setRoot(root);
		this.setParam(param);
	}

	/**
	 * 加载部门树，按用户授权加载
	 * 
	 * @param cycle
	 * @throws Exception
	 */
	public void loadDeptTreeByGrant(IRequestCycle cycle) throws Exception {
		PageData pd = getPageData();
		OrgBean bean = new OrgBean();

		String parent_id = pd.getParameter("parent_id");

		TreeParam param = new TreeParam();
		param.setTreeGroup("GrantDeptTree");
		param.setTreeId("DEPART_ID");
		param.setTreeName("DEPART_TEXT");
		param.setIconDir("component/images/tree/dept/");
		param.setTextAction("setReturnValue('$(DEPART_ID)', '$(DEPART_TEXT)');");

		IData root = new DataMap();

		if (parent_id == null) { // 第一次加载部门树
			// This follows the grant area tree, but with grants of type "1" and department
			// queries.
			String grants = OrgFactory.getGrantPrivsByStaff(pd, null,
					"1", pd.getContext().getStaffId());

			root.put("DEPART_ID", "");
			root.put("DEPART_TEXT", "授权部门");
			root.put("NODE_COUNT", (grants != null && !"".equals(grants)) ? "1"
					: "0");

			param.setTextAction(null);
			pd.setTransfer("loadflag", "grant");
		} else { // 点击展开节点时加载
			String loadflag = pd.getParameter("loadflag");
			if (loadflag != null && "grant".equals(loadflag)) {
				String grants = OrgFactory.getGrantPrivsByStaff(pd, null,
						"1", pd.getContext().getStaffId());
				this.setNodes(bean.queryDeptsByGrant(pd, grants));
			} else {
				this.setNodes(bean.queryDeptsByParent(pd, "dept", parent_id));
			}
		}

		this.setRoot(root);
		this.setParam(param);
	}
	
	/**
	 * Returns the first value of a parameter, or defval when the parameter is absent, has no
	 * values or equals the string "null"; for example, mode=null yields "dept".
	 */
	private String getParameter(PageData pd, String name, String defval) throws Exception 
	{
		String [] names = pd.getParameters(name);
		if(names == null || names.length < 1) return defval;
		
		if("null".equals(names[0])) return defval;
		
		return names[0];
	}
}
