/*
 * Backs a shortcut management page that shows the user's shortcuts, the icon groups and a lazily
 * loaded menu tree. init loads icon groups from shortcut_icons.xml, queries the staff member's
 * shortcuts, then calls loadTree. Later tree expansions call loadTree again with parent_id and
 * group request parameters. The tree has three levels keyed by group: a fixed root, then
 * subsystems from application.xml, then menus from MenuBean, where expandable menu codes carry the
 * subsystem code after a "___" separator. updateShortCuts applies posted add, delete and update
 * records, then re-queries the list.
 */
package com.ralsarex.component.view.desktop;

import com.ralsarex.appframework.config.XMLConfig;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.desktop.ShortCutBean;
import com.ralsarex.component.bean.menu.MenuBean;
import com.ralsarex.webframework.tapestry.components.loadtree.TreeParam;

import org.apache.tapestry.IRequestCycle;

/**
 * Description
 *             快捷方式管理
 */
public abstract class ShortCutEdit extends AppPage {
    public abstract IData getRoot();
    public abstract void setRoot(IData root);
    public abstract IDataset getNodes();
    public abstract void setNodes(IDataset nodes);
    
    public abstract void setIconGroups(IDataset icongs);
    
    public abstract TreeParam getParam();
    public abstract void setParam(TreeParam param);
    
    public abstract void setInfos(IDataset infos);
    public abstract void setInfo(IData info);

    /**
     * 获取指定菜单下子菜单数量
     * @param menus 所有菜单
     * @param menu_id 父菜单ID
     * @param hasAddr 是否只统计带菜单地址的子菜单
     * @return int 子菜单数量
     */
    private int getChildMenuCount(IDataset menus, String menu_id, boolean hasAddr ) throws Exception {
		// Counts entries in menus whose trimmed PARENT_MENU_ID equals menu_id; a null menus list
		// or a null or empty menu_id gives 0.
		int count = 0;
		
		if ((menus != null) && (menu_id != null) && (!"".equals(menu_id))) {
			for (int i = 0; i < menus.size(); i++) {
				IData d = menus.getData(i);
				String m_id = d.getString("PARENT_MENU_ID");
				String m_addr = d.getString("MENU_ADDR");
				
				if (m_id != null)
					m_id = m_id.trim();
				
				// With hasAddr true, a child counts only if MENU_ADDR is non-empty; e.g. two
				// children with addresses "a.do" and "" give 2 for false and 1 for true. Callers
				// here pass false.
				if ((menu_id.equals(m_id))
						&& (!hasAddr || (hasAddr && m_addr != null && !""
								.equals(m_addr)))) {
					count++;
				}
			}
		}
		
		return count;
	}    
    
	/**
	 * 获取目录树
	 * 	1) 门户下所有应用子系统
	 * 	2) 用户权限内起始菜单
	 * @param cycle 
	 * @throws Exception
	 */
	public void loadTree(IRequestCycle cycle) throws Exception {
		PageData pd = getPageData();
		int i = 0;
		int class_level = 0;

		String parent_id = pd.getParameter("parent_id");
		TreeParam param = new TreeParam();
		IData root = new DataMap();
		
		// No parent_id means the first request: only the root node is built and no nodes are set;
		// its tree group "root" is what the next branch matches on expansion.
		if (parent_id == null) {
			// 第一次进入页面时显示的根节点
			root.put("MENU_CODE", "");
			root.put("MENU_NAME", "系统菜单");
			root.put("NODE_COUNT", "1");

			param.setTreeId("MENU_CODE");
			param.setTreeName("MENU_NAME");
			param.setNeedCheckBox(false);
			param.setTreeGroup("root");
		} else {
			IDataset nodes = new DatasetList();
			String group = pd.getParameter("group");
			
			if ("root".equals(group)) {
				// 首次进入页面时显示的第二层数据：带树形分枝的子系统
				XMLConfig config = new XMLConfig("application.xml");
				// Each navmenu attribute entry becomes one subsystem node with its code as
				// MENU_CODE; a missing dataset leaves the node list empty.
				IDataset dataset = config.getDataset("navmenu", "ATTRIBUTE");

				if (dataset != null) {
					for (i = 0; i < dataset.size(); i++) {
						IData d = new DataMap();
						IData dd = dataset.getData(i);
						d.put("MENU_CODE", dd.getString("code"));
						d.put("MENU_NAME", dd.getString("name"));
						d.put("NODE_COUNT", "1");
						nodes.add(d);
					}
				}

				setNodes(nodes);
				param.setTreeId("MENU_CODE");
				param.setTreeName("MENU_NAME");
				param.setNeedCheckBox(false);
				param.setTextAction("startMenuItemTextClick(this);");
				param.setTreeGroup("navmenu");
				
			} else if ("navmenu".equals(group)) {
				// 某一子系统下的起始根菜单，不带树形分枝
				String staff_id = pd.getParameter("STAFF_ID", pd.getContext().getStaffId());
				String subsys_code = pd.getParameter("MENU_CODE"); 				
				
				if ((subsys_code != null) && (!"".equals(subsys_code))) {
					MenuBean mBean = new MenuBean(pd);
					IDataset ds = mBean.genStartMenus(pd, staff_id, subsys_code);
					
					if (ds != null) {
						for (i = 0; i < ds.size(); i++) {
							IData d = ds.getData(i);
							String pm_id = d.getString("PARENT_MENU_ID");
							
							if (pm_id != null)
								pm_id = pm_id.trim();
							// Only menus with a null or blank parent, the subsystem's start menus,
							// become nodes here.
							if ((pm_id == null) || ("".equals(pm_id))) {
								IData dd = new DataMap();
								// Appends the subsystem code, e.g. menu M01 in subsystem SYS
								// becomes "M01___SYS", because the childnavmenu branch needs both
								// to reload the menus.
								dd.put("MENU_CODE", d.getString("MENU_ID") + "___" + subsys_code); 
								dd.put("MENU_NAME", d.getString("MENU_TEXT")); 
								dd.put("SUBSYS_CODE", subsys_code); 
								dd.put("NODE_COUNT", "1"); 
								nodes.add(dd);
							}
						}
					}
				}

				setNodes(nodes);
				param.setTreeId("MENU_CODE");
				param.setTreeName("MENU_NAME");
				param.setNeedCheckBox(false);
				param.setTextAction("startMenuItemTextClick(this);");
				param.setTreeGroup("childnavmenu");
				
			} else if ("childnavmenu".equals(group)) {
				// 起始根菜单下的其它菜单，带树形分枝
				String staff_id = pd.getParameter("STAFF_ID", pd.getContext().getStaffId());
				String menu_code = pd.getParameter("MENU_CODE"); 				
				
				if ((menu_code != null) && (!"".equals(menu_code))) {
					// Splits the code back apart: "M01___SYS" gives menu M01 and subsystem SYS; a
					// code without the separator gives one part and no nodes, though the empty
					// list is still set.
					String[] code = menu_code.split("___");
					if ((code != null) && (code.length > 1)) {
						String subsys_code = code[1];
						menu_code = code[0];
						int cmCount = 0;						
						
						if ((subsys_code != null) && (!"".equals(subsys_code)) && 
							(menu_code != null) && (!"".equals(menu_code))) {
							MenuBean mBean = new MenuBean(pd);
							// The subsystem's whole start-menu set is fetched again and filtered
							// to the direct children of menu_code.
							IDataset ds = mBean.genStartMenus(pd, staff_id, subsys_code);
							
							if (ds != null) {
								for (i = 0; i < ds.size(); i++) {
									IData d = ds.getData(i);
									String m_id = d.getString("MENU_ID");
									String pm_id = d.getString("PARENT_MENU_ID");
									class_level = d.getInt("CLASS_LEVEL");
									String m_addr = d.getString("MENU_ADDR");											
									
									if (pm_id != null)
										pm_id = pm_id.trim();
							
									if (menu_code.equals(pm_id)){
										cmCount = getChildMenuCount(ds, m_id, false);
										IData dd = new DataMap();
										// Menus with children keep the subsystem suffix so they
										// can be expanded in turn; leaves get the bare id.
										dd.put("MENU_CODE", (cmCount>0)? m_id + "___" + subsys_code : m_id); 
										dd.put("MENU_NAME", d.getString("MENU_TEXT")); 
										// "1" marks a checkbox only for a leaf that has a
										// MENU_ADDR; parents and leaves without an address get
										// "0".
										dd.put("MENU_NEED_CHECKBOX", (cmCount>0||m_addr==null||"".equals(m_addr))?"0":"1"); 
										dd.put("MENU_CHECKBOX_VALUE", m_id); 

										// At levels 1 and 2 the count is forced to 1; deeper menus
										// report their real child count, e.g. a level-3 leaf gets
										// 0.
										if (class_level > 2) {
											dd.put("NODE_COUNT", "" + cmCount);
										} else {
											dd.put("NODE_COUNT", "1");
										}
										nodes.add(dd);
									}											
								}
							}
						}
					}
					
					
					setNodes(nodes);
					param.setTreeId("MENU_CODE");
					param.setTreeName("MENU_NAME");
					param.setCheckboxValue("$(MENU_CHECKBOX_VALUE)");
					param.setNeedCheckBoxName("$(MENU_NEED_CHECKBOX)");
					param.setCheckboxName("menucbx_$(MENU_CHECKBOX_VALUE)");
					param.setTreeGroup("childnavmenu");
				}
			} 
		}
		
		// These apply to every branch and are set last, so they replace the text actions set in
		// the branches above.
		param.setAfterAction("Wade.shortcut.menuTreeEvents.afterNodeRefresh(treeGroup,treeId)");
		param.setTextAction("Wade.shortcut.menuTreeEvents.textClick(this);");
		param.setCheckboxAction("Wade.shortcut.menuTreeEvents.checkBoxClick(this);");
		setRoot(root);
		setParam(param);
	}
    
    
	/**
	 * 初始化
	 * 	1) 快捷方式图标
	 *  2）用户快捷方式
	 * 	3) 用户权限内起始菜单
	 * @param cycle
	 * @throws Exception
	 */
	public void init(IRequestCycle cycle) throws Exception {
		PageData pd = getPageData();
		
		/**
		 * 门户设置
		 * 	快捷方式图标
		 */
		IDataset ds = new DatasetList(); 
		// Any failure while reading the icon config is ignored; ds then holds whatever was
		// assigned before the failure, possibly the initial empty list.
		try {
			XMLConfig config = new XMLConfig("shortcut_icons.xml");
			if (config != null) {
				ds = config.getElements("icon_group");
				if (ds != null && ds.size() > 0) {
					for (int i=0; i<ds.size();i++) {
						IData d = ds.getData(i);
						// Groups are numbered by position as strings "0", "1" and so on.
						d.put("idx", "" + i);
						// Selects the icon elements under the group whose name attribute matches
						// this group's name.
						IDataset dds = config.getElements("icon_group[@name='" + d.getString("name") + "']" + "/icon");
						d.put("icons", dds);
					}
				}		
			}
		} catch(Exception ex) {	
			
		} 
		setIconGroups(ds);
		
		/**
		 * 门户设置
		 * 	用户快捷方式
		 */		
		ShortCutBean bean = new ShortCutBean();
		IData param = new DataMap();
		// A STAFF_ID request parameter takes precedence over the logged-in staff id.
		param.put("STAFF_ID", pd.getParameter("STAFF_ID", pd.getContext().getStaffId()));
		IDataset infos = bean.queryShortCust(pd, param);
		setInfos(infos);
		
		/**
		 * 门户设置
		 * 	用户权限内起始菜单
		 */	
		loadTree(cycle);
	}
	
	/**
	 * 维护
	 * 	用户快捷方式
	 * @param cycle
	 * @throws Exception
	 */
	public void updateShortCuts(IRequestCycle cycle) throws Exception {
		PageData pd = getPageData();
		IData data = pd.getData();
		ShortCutBean bean = new ShortCutBean();
		String staff_id = pd.getContext().getStaffId();
		String postData = data.getString("POST_DATA");
		String tag = "";
		
		// Nothing is written unless both the context staff id and POST_DATA are non-empty; the
		// list is re-queried either way.
		if (((staff_id != null) && (!"".equals(staff_id)))
				&& ((postData != null) && (!"".equals(postData)))
		) {
			// POST_DATA is parsed into a list of records, each carrying an X_TAG action flag.
			IDataset shortcusts = new DatasetList(postData);

			if ((shortcusts != null) && (shortcusts.size() > 0)) {
				for (int i = 0; i < shortcusts.size(); i++) {
					IData d = shortcusts.getData(i);
					d.put("STAFF_ID", staff_id);
					tag = d.getString("X_TAG");
					// X_TAG "0" adds with a cleared SHORTCUT_ID, "1" deletes and "2" updates; any
					// other value skips the record. Each record first gets the context staff id,
					// replacing any posted one.
					if ("0".equals(tag)) {
						d.put("SHORTCUT_ID", "");
						bean.addShortCust(pd, d);
					} else if ("1".equals(tag)) {
						bean.deleteShortCut(pd, d);
					} else if ("2".equals(tag)) {
						bean.updateShortCut(pd, d);
					} 
				}
			}
		}
		
		/**
		 * 门户设置
		 * 	用户快捷方式
		 */
		IData param = new DataMap();
		// Uses the context staff id only, unlike init, which accepts a STAFF_ID parameter.
		param.put("STAFF_ID", staff_id);
		IDataset infos = bean.queryShortCust(pd, param);
		setInfos(infos);
	}
}
