/*
 * Builds staff-specific menu data from three datasets fetched through MenuDAO: the menus of one
 * subsystem, the staff's function rights, and the module files that give each right code its
 * address. genMenuTree and genStartMenus apply the same filters to each menu row: blank or "-"
 * text, a module of dynamic type, a missing right, a "PUB" id prefix and, when forBusiness is
 * "LOCK", addresses carrying SERVICE_TAG99=99. genMenuTree links the surviving rows into a
 * TreeItem hierarchy, using findParent to create missing ancestors on demand. genSubSysMenus keeps
 * only subsystems with at least one usable menu. importMenus turns uploaded rows into module, menu
 * and right records and inserts them into three tables.
 */
package com.ralsarex.component.bean.menu;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.appframework.data.TreeItem;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 系统菜单组装BEAN
 * 
 */
public class MenuBean extends AppBean
{
	// JAVA代码中使用此TAG区分菜单服务
	protected String forBusiness;

	public MenuBean() throws Exception
	{}

	public MenuBean(PageData pd) throws Exception
	{
		// Read once per bean from the page context; the default constructor leaves it null, so the
		// "LOCK" filtering in genMenuTree and genStartMenus never applies to such beans.
		this.forBusiness = (String) pd.getContext().getAttribute("FOR_BUSINESS");
	}

	/**
	 * 获取菜单
	 * 
	 * @param pd
	 * @param subsys
	 *            子系统编码
	 * @param staffId
	 *            员工编码
	 * @return
	 * @throws Exception
	 */
	public IDataset queryMenus(PageData pd, String subsys, String staffId) throws Exception
	{
		// Each query method builds its own MenuDAO and a parameter map, so the three queries in
		// genMenuTree are independent calls.
		MenuDAO dao = new MenuDAO(pd, "sdcen1");
		IData param = new DataMap();
		param.put("STAFF_ID", staffId);
		param.put("SUBSYS_CODE", subsys);

		return dao.queryMenus(param);
	}

	/**
	 * 获取模块
	 * 
	 * @param pd
	 * @param staffId
	 * @return
	 * @throws Exception
	 */
	public IDataset queryModefile(PageData pd, String staffId) throws Exception
	{
		MenuDAO dao = new MenuDAO(pd, "sdcen1");
		IData param = new DataMap();
		param.put("STAFF_ID", staffId);

		return dao.queryModefile(param);
	}

	/**
	 * 获取权限
	 * 
	 * @param pd
	 * @param staffId
	 * @return
	 * @throws Exception
	 */
	public IDataset queryFuncRight(PageData pd, String staffId) throws Exception
	{
		MenuDAO dao = new MenuDAO(pd, "sdcen1");
		IData param = new DataMap();
		param.put("STAFF_ID", staffId);

		return dao.queryFuncRight(param);
	}

	/**
	 * 判断是否有相关权限
	 * 
	 * @param staffId
	 * @param funcs
	 * @param rightCode
	 * @return
	 * @throws Exception
	 */
	private boolean hasFuncright(String staffId, IDataset funcs, String rightCode) throws Exception
	{
		// 超级用户不过滤
		if ("SUPERUSR".equals(staffId))
		{
			// Only this exact staff id bypasses the check; every other id needs a matching
			// RIGHT_CODE row.
			return true;
		}
		// Linear scan, called once per menu row, so the cost grows with menus times rights.
		for (int i = 0; i < funcs.size(); i++)
		{
			String right_code = (String) funcs.get(i, "RIGHT_CODE");
			if (right_code == null || right_code.trim().equals(""))
			{
				continue;
			}
			if (right_code.equals(rightCode))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @param mods
	 * @param rightCode
	 *            权限编码
	 * @return
	 * @throws Exception
	 */
	private boolean isDllUrl(IDataset mods, String rightCode) throws Exception
	{
		// Scanning continues past rows with a matching code but another MOD_TYPE, so any matching
		// row of type "0" makes the result true.
		for (int i = 0; i < mods.size(); i++)
		{
			String right_code = (String) mods.get(i, "RIGHT_CODE");
			if (right_code == null || right_code.trim().equals(""))
			{
				continue;
			}

			if (right_code.equals(rightCode))
			{
				String modType = (String) mods.get(i, "MOD_TYPE");
				if ("0".equals(modType))// 动态链接
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 根据权限编码获取模块
	 * 
	 * @param mods
	 * @param rightCode
	 *            权限编码
	 * @param isTest
	 * @return
	 * @throws Exception
	 */
	private String getMenuModfile(IDataset mods, String rightCode, boolean isTest) throws Exception
	{
		// Stays empty when no module row carries rightCode, and the caller then gives the menu an
		// empty href.
		String url = "";
		for (int i = 0; i < mods.size(); i++)
		{
			DataMap mod = (DataMap) mods.get(i);
			String right_code = (String) mod.get("RIGHT_CODE");
			if (right_code == null || right_code.trim().equals(""))
			{
				continue;
			}
			if (right_code.equals(rightCode))
			{
				url = (String) mod.get("MOD_NAME");
				url = url + "&RIGHT_CODE=" + right_code;
				// Only the first matching module row is used; the right code is appended so the
				// opened page receives it.
				break;
			}
		}

		// 去除模块地址中的换行符
		url = url.replaceAll("[\r\n]+", "");

		// 处理本地TestServer问题
		if (isTest)
		{
			url = url.replaceAll("http://[^/]+/", "");
		}
		return url;
	}

	/**
	 * 根据父节点Id得到父节点TreeItem
	 * 
	 * @param parentMenuId
	 *            父节点Id
	 * @param menus
	 *            菜单集合
	 * @param modparams
	 *            模块信息
	 * @param isTest
	 *            是否为测试
	 * @param root
	 *            菜单树根节点
	 * @return
	 */
	private TreeItem findParent(String parentMenuId, IDataset menus, IDataset modparams, boolean isTest, TreeItem root) throws Exception
	{
		// Stays null when no row has parentMenuId as its MENU_ID or the ancestor chain never
		// reaches the root; genMenuTree then drops the child menu.
		TreeItem parent = null;
		// A menu with a blank parent hangs directly under the "_root" root, as its ancestors do below.
		if (parentMenuId == null || parentMenuId.trim().equals(""))
		{
			// For a root with any other id, a blank parent returns null, so top-level rows are
			// left out of such trees.
			return "_root".equals(root.getId()) ? root : null;
		}
		for (int i = 0; i < menus.size(); i++)
		{
			DataMap menu = (DataMap) menus.get(i);
			String menuId = (String) menu.get("MENU_ID");
			String rightCode = (String) menu.get("RIGHT_CODE");
			String pparentMenuId = (String) menu.get("PARENT_MENU_ID");
			String showOrder = (String) menu.get("SHOW_ORDER");
			String menuText = (String) menu.get("MENU_TEXT");
			menuText = menuText.trim().replaceAll("\r\n", "");

			// Skips rows whose parent is themselves, which would otherwise recurse forever, and
			// every row other than the wanted parent.
			if (menuId.equals(pparentMenuId) || !menuId.equals(parentMenuId))
			{
				continue;
			}
			// Reuses a node already built, so each ancestor is created only once however many
			// children refer to it.
			parent = root.getItemOfTree(menuId);
			if (parent != null)// 在已建立的树结构中找到
			{
				break;
			}
			else
			{
				// A parent whose own parent is blank under a "_root" root, or is the root id
				// itself, is attached directly to the root with an empty href; genMenuTree fills
				// the href later when it reaches that menu's own row.
				if ((pparentMenuId == null || pparentMenuId.trim().equals("")) && "_root".equals(root.getId()) || (pparentMenuId != null && pparentMenuId.equals(root.getId())))
				{
					parent = new TreeItem(menuId, root, menuText, "", "", Integer.parseInt(showOrder));
					break;
				}
				else
				{
					// Climbs the ancestor chain recursively, creating missing ancestors from the
					// top down; if the chain fails, parent stays null.
					TreeItem pparent = findParent(pparentMenuId, menus, modparams, isTest, root);
					if (pparent != null)
					{
						String url = getMenuModfile(modparams, rightCode, isTest);
						parent = new TreeItem(menuId, pparent, menuText, "".equals(url) ? "" : url, "", Integer.parseInt(showOrder));
					}
					break;
				}
			}
		}
		return parent;
	}

	/**
	 * 生成菜单树
	 * 
	 * @param pd
	 * @param staffId
	 * @param subsys
	 * @param rootId
	 * @param rootName
	 * @param isTest
	 * @throws Exception
	 */
	public TreeItem genMenuTree(PageData pd, String staffId, String subsys, String rootId, String rootName, boolean isTest) throws Exception
	{
		// Both genMenuTree and genStartMenus check the staff id before any query.
		if (staffId == null || "".equals(staffId))
		{
			common.error("员工工号缺失");
		}
		IDataset menus = queryMenus(pd, subsys, staffId);// 菜单列表
		IDataset rightparams = queryFuncRight(pd, staffId); // 权限信息
		IDataset modparams = queryModefile(pd, staffId); // 模块信息

		TreeItem root = null;
		if (rootId != null && !rootId.trim().equals(""))
		{
			// Order -1 for the root; child orders come from SHOW_ORDER via Integer.parseInt, which
			// throws NumberFormatException for a blank or non-numeric value.
			root = new TreeItem(rootId, null, getRootName(rootName), "", "", -1);
		}
		else
		{
			root = new TreeItem("_root", null, getRootName(rootName), "", "", -1);
		}

		// Rows are handled in the order the DAO returns them; a parent met later than its child is
		// created early by findParent.
		for (int i = 0; i < menus.size(); i++)
		{
			IData menu = (IData) menus.get(i);
			String menuId = (String) menu.get("MENU_ID"); // 菜单编码
			String rightCode = (String) menu.get("RIGHT_CODE");// 权限编码
			String parentMenuId = (String) menu.get("PARENT_MENU_ID"); // 父菜单编码
			String showOrder = (String) menu.get("SHOW_ORDER"); // 显示顺序
			String menuText = (String) menu.get("MENU_TEXT"); // 菜单名称
			menuText = menuText.trim().replaceAll("[\r\n]+", "");

			// 过滤空菜单名称
			if ("".equals(menuText) || "-".equals(menuText))
			{
				continue;
			}

			// 不处理菜单链接为“动态链接”的
			if (isDllUrl(modparams, rightCode))
			{
				continue;
			}

			// 过滤权限
			if (!hasFuncright(staffId, rightparams, rightCode))
			{
				continue;
			}

			// 过滤PUB
			if (menuId.startsWith("PUB"))
			{
				continue;
			}

			// 在已经建立的树中查找
			TreeItem firstLevelMenuItem = root.getItemOfTree(menuId);
			// The menu was already built as an ancestor of an earlier row, so only its address is
			// filled in rather than creating a duplicate node.
			if (firstLevelMenuItem != null)
			{
				// 如果根节点下的子节点和顶层菜单Id一致，则说明该菜单已经在menus中处理
				String url = getMenuModfile(modparams, rightCode, isTest);
				if (url != null && !"".equals(url))
				{
					firstLevelMenuItem.setHref(url);
				}
				continue;
			}

			// 在已建立的树结构中寻找父节点
			TreeItem parent = findParent(parentMenuId, menus, modparams, isTest, root);
			if (parent != null)
			{
				// 如果父节点存在，则新建菜单并把该菜单加入父菜单
				String url = getMenuModfile(modparams, rightCode, isTest);
				// The forBusiness filter runs only after the parent is found, so a skipped menu
				// may leave an ancestor node created by findParent.
				if ("LOCK".equals(forBusiness) && url != null && url.indexOf("SERVICE_TAG99=99") != -1)
				{ // 过滤个人双锁
					continue;
				}
				new TreeItem(menuId, parent, menuText, "".equals(url) ? "" : url, "", Integer.parseInt(showOrder));
			}
		}
		return root;
	}

	private String getRootName(String rootName)
	{
		// Blank or null names fall back to the default root label.
		return rootName != null && !rootName.trim().equals("") ? rootName : "菜单根结点";
	}

	/**
	 * 根据子系统集、对应树根节点生成菜单树
	 * 
	 * @param pd
	 * @param staffId
	 * @param subsyss
	 * @param rootIds
	 * @param rootNames
	 * @param treeDatas
	 * @param isTest
	 * @throws Exception
	 */
	public void genMenuTrees(PageData pd, String staffId, String subsyss, String rootIds, String rootNames, boolean isTest, IDataset treeDatas) throws Exception
	{
		// Comma-separated lists are matched by position: with subsyss "A,B" and rootIds "r1",
		// subsystem A gets root "r1" and B gets "" and so the "_root" id.
		String[] ss = subsyss.split(",");
		String[] rs = rootIds == null ? new String[0] : rootIds.split(",");
		String[] ns = rootNames == null ? new String[0] : rootNames.split(",");
		for (int i = 0; i < ss.length; i++) // 循环子系统
		{
			String rootId = i < rs.length ? rs[i] : "";
			String rootName = i < ns.length ? ns[i] : "";
			TreeItem root = genMenuTree(pd, staffId, ss[i], rootId, rootName, isTest);
			// One root per subsystem is appended to treeDatas, in the order of subsyss.
			treeDatas.add(root);
		}
	}

	/**
	 * 导入新菜单
	 * 
	 * @throws Exception
	 */
	public IDataset importMenus(PageData pd, IDataset dataset, IData param) throws Exception
	{
		MenuDAO dao = new MenuDAO(pd, "sdcen1");

		// Existing keys are loaded once before the loop, so duplicate MENU_ID or MOD_CODE values
		// within one batch are not detected here.
		List menuids = dao.queryAllList("TD_B_SYSTEMGUIMENU", "MENU_ID");
		List modecodes = dao.queryAllList("TD_S_MODFILE", "MOD_CODE");
		List rightcodes = dao.queryAllList("TD_M_FUNCRIGHT", "RIGHT_CODE");

		IDataset modfileset = new DatasetList();
		IDataset sysmenuset = new DatasetList();
		IDataset funcrightset = new DatasetList();
		Set addedRights = new HashSet();

		IDataset failds = new DatasetList();

		for (int i = 0; i < dataset.size(); i++)
		{
			IData data = (IData) dataset.get(i);
			
			String menu_id = (String) data.get("MENU_ID");
			// Rows already flagged as not new go straight into the returned list unchanged.
			boolean import_result = data.getBoolean("IMPORT_RESULT"); // 是否是新菜单
			if (!import_result) // 本来不是新菜单，则不重复导入
			{
				failds.add(data);
				continue;
			}

			// 新菜单检查
			StringBuffer import_error = new StringBuffer();
			if (menuids != null && menuids.contains(menu_id))
			{
				import_error.append("菜单(TD_B_SYSTEMGUIMENU.MENU_ID)编码[" + menu_id + "]已存在;");
			}
			if (modecodes != null && modecodes.contains(menu_id))
			{
				import_error.append("模块(TD_M_MODFILE.MOD_CODE)编码[" + menu_id + "]已存在;");
			}
			if (import_error.length() > 0)
			{
				data.put("IMPORT_RESULT", "false");
				data.put("IMPORT_ERROR", import_error.toString());
				failds.add(data);
				continue;
			}

			// 转换入库
			String menu_frame = (String) data.get("MENU_FRAME");
			String parent_menu_id = (String) data.get("PARENT_MENU_ID");
			String menu_title = (String) data.get("MENU_TITLE");
			String menu_addr = (String) data.get("MENU_ADDR");
			String right_code = (String) data.get("RIGHT_CODE");

			String project_path = (String) param.get("PROJECT_PATH");
			String proxy_path = (String) param.get("PROXY_PATH");
			String menu_type = (String) param.get("MENU_TYPE");
			String subsys_code = (String) param.get("SUBSYS_CODE");

			// Frame path example: "01.03" gives frames ["01","03"], class_level "2" and show_order
			// 3 * 100 = "300".
			String[] frames = menu_frame.split("\\."); // 例如：01.03
			String class_level = String.valueOf(frames.length);// 菜单级别
			String show_order = String.valueOf(Integer.parseInt(frames[frames.length - 1]) * 100);// 显示顺序
			// Removes, lazily, each run from '&' to the next space: "&nbsp; Orders" becomes
			// "Orders".
			String menu_text = menu_title.replaceAll("&.*? ", "");// 菜单名称

			// Business page addresses are wrapped in a Navigation proxy call that passes the
			// escaped title and the project-prefixed original address as parameters.
			if (menu_addr != null && menu_addr.indexOf("?service=page") != -1)
			{ // 如果是业务菜单
				menu_addr = proxy_path + "?service=page/component.Navigation&listener=opencontent&title=" + escapeParam(menu_text) + "&url=" + project_path + menu_addr;
			}

			if (right_code == null || "".equals(right_code))
			{ // 无RIGHT_CODE，则自动生成
				right_code = menu_id;
			}

			// The same row map gets the columns of all three tables and is added to up to three
			// datasets, so all three inserts share one object.
			data.put("UPDATE_STAFF_ID", pd.getContext().getStaffId());
			data.put("UPDATE_DEPART_ID", pd.getContext().getDeptId());
			data.put("UPDATE_TIME", common.getSysTime());

			// 模块
			data.put("MOD_CODE", menu_id);
			data.put("MOD_NAME", menu_addr);
			data.put("MOD_TYPE", menu_type); // 0．动态
			data.put("REMARK", menu_text);

			// 菜单
			data.put("MENU_ID", menu_id);
			data.put("PARENT_MENU_ID", parent_menu_id);
			data.put("SUBSYS_CODE", subsys_code);
			data.put("MENU_TITLE", menu_title);
			data.put("MENU_TEXT", menu_text);
			data.put("CLASS_LEVEL", class_level);
			data.put("SHOW_ORDER", show_order);
			data.put("RIGHT_CODE", right_code);

			// 权限
			data.put("RIGHT_CODE", right_code);
			data.put("RIGHT_NAME", menu_text);
			data.put("CLASS_CODE", subsys_code);
			data.put("RIGHT_ATTR", "0"); // 限制条件类型
			data.put("MOD_CODE", menu_id);

			// Only rows with an address get a module record; every accepted row gets a menu
			// record.
			if (menu_addr != null && !"".equals(menu_addr))
			{
				modfileset.add(data);
			}
			sysmenuset.add(data);

			// Checked against rights that existed before the import started; codes added earlier
			// in this batch are tracked in addedRights.
			if ((rightcodes == null || !rightcodes.contains(right_code)) && addedRights.add(right_code))
			{ // 不存在相同的权限
				funcrightset.add(data);
			}
		}
		// 分类入库
		dao.insert("TD_S_MODFILE", modfileset);
		dao.insert("TD_B_SYSTEMGUIMENU", sysmenuset);
		dao.insert("TD_M_FUNCRIGHT", funcrightset);

		// Holds both rows not flagged as new and rows rejected for an existing code, the latter
		// with IMPORT_ERROR set.
		return failds;
	}

	private String escapeParam(String value)
	{
		if (value == null)
		{
			return value;
		}
		// "%" is replaced first so the "%" of later escapes is not encoded again: "A&B C" becomes
		// "A%26B%20C".
		return value.replace("%", "%25").replace("&", "%26").replace("=", "%3D").replace("+", "%2B").replace("#", "%23").replace(" ", "%20");
	}
	

	/**
	 * 生成首页的快捷功能菜单
	 * 
	 * @param pd
	 * @param staffId
	 * @param subsys
	 * @return
	 * @throws Exception
	 */
	public IDataset genStartMenus(PageData pd, String staffId, String subsys) throws Exception
	{
		if (staffId == null || "".equals(staffId))
		{
			common.error("员工工号缺失");
		}

		IDataset datas = new DatasetList();// 最终结果集

		IDataset menus = queryMenus(pd, subsys, staffId);// 菜单列表
		IDataset rightparams = queryFuncRight(pd, staffId); // 权限信息
		IDataset modparams = queryModefile(pd, staffId); // 模块信息

		for (int i = 0; i < menus.size(); i++)
		{
			IData menu = (IData) menus.get(i);

			String menuId = (String) menu.get("MENU_ID"); // 菜单编码
			String rightCode = (String) menu.get("RIGHT_CODE");// 权限编码
			String parentMenuId = (String) menu.get("PARENT_MENU_ID"); // 父菜单编码
			String showOrder = (String) menu.get("SHOW_ORDER"); // 显示顺序
			String menuText = (String) menu.get("MENU_TEXT"); // 菜单名称
			
			// The trimmed code feeds the dynamic-link, right and address lookups, which compare
			// codes exactly.
			rightCode = rightCode == null ? null : rightCode.trim();
			menuText = menuText.trim().replaceAll("[\r\n]+", "");
			
			// 过滤空菜单名称
			if ("".equals(menuText) || "-".equals(menuText))
			{
				continue;
			}

			// 不处理菜单链接为“动态链接”的
			if (isDllUrl(modparams, rightCode))
			{
				continue;
			}

			// 过滤权限
			if (parentMenuId != null && !"".equals(parentMenuId) && rightCode != null && !"".equals(rightCode))
			{ // 一级菜单或无权限编码的菜单不过滤权限
				if (!hasFuncright(staffId, rightparams, rightCode))
				{
					continue;
				}
			}

			// 过滤PUB
			if (menuId.startsWith("PUB"))
			{
				continue;
			}

			String url = getMenuModfile(modparams, rightCode, false);
			if ("LOCK".equals(forBusiness) && url != null && url.indexOf("SERVICE_TAG99=99") != -1)
			{ // 过滤个人双锁
				continue;
			}
			if (!"".equals(url))
			{
				// Writes into the fetched row itself, so the returned dataset holds the DAO's row
				// objects with MENU_ADDR added.
				menu.put("MENU_ADDR", url);
			}
			datas.add(menu);
		}
		return datas;
	}
	
	

	/**
	 * 只为左上方的菜单服务 不负责处理右边显示数据不处理里面的菜单
	 *
	 * @param pd
	 * @param subsysdata
	 * @param staff_id
	 * @return
	 * @throws Exception
	 */
	public IDataset genSubSysMenus(PageData pd, IDataset subsysdata, String staff_id) throws Exception
	{

		IDataset subsysmenus = new DatasetList();

		// A null or empty subsystem list or staff id gives an empty result without any query.
		if (null == subsysdata || subsysdata.size() <= 0 || null == staff_id || "".equals(staff_id))
		{
			return subsysmenus;
		}

		// 权限信息
		IDataset rightparams = queryFuncRight(pd, staff_id);

		// 模块信息
		IDataset modparams = queryModefile(pd, staff_id);

		boolean hasChildMenu = false;

		for (int i = 0; i < subsysdata.size(); i++)
		{
			// Reset for each subsystem so one subsystem's menu cannot mark the next as usable.
			hasChildMenu = false;
			IData dd = subsysdata.getData(i);
			String subsys_code = dd.getString("code");
			IDataset menus = queryMenus(pd, subsys_code, staff_id);// 菜单列表
			if (null == menus || menus.size() <= 0)
			{
				continue;
			}

			for (int j = 0; j < menus.size(); j++)
			{
				IData menu = menus.getData(j);
				String menu_id = (String) menu.get("MENU_ID"); // 菜单编码
				String right_code = (String) menu.get("RIGHT_CODE");// 权限编码
				if (null == right_code)
				{
					continue;
				}

				right_code = right_code.trim();
				if ("".equals(right_code))
				{
					continue;
				}
				else
				{
					// 不处理没有模块地址的菜单
					String menu_addr = getMenuModfile(modparams, right_code, false);
					// Unlike genMenuTree, a menu without a module address does not count here.
					if (null == menu_addr || "".equals(menu_addr))
					{
						continue;
					}

					// 过滤PUB
					if (menu_id.startsWith("PUB"))
					{
						continue;
					}

					// 不处理菜单链接为“动态链接”的
					if (isDllUrl(modparams, right_code))
					{
						continue;
					}

					// 过滤权限
					if (!hasFuncright(staff_id, rightparams, right_code))
					{
						continue;
					}

					hasChildMenu = true;
					// One qualifying menu is enough, so the scan of this subsystem stops at the
					// first.
					break;
				}
			}
			if (hasChildMenu)
			{
				subsysmenus.add(dd);
			}
		}

		return subsysmenus;
	}
}
