/*
 * Reads six menu request parameters and copies each onto the page's abstract properties, turning
 * only the test flag into a boolean; no lookup or check of the values happens here.
 */
package com.ralsarex.component.view.menu;

import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;

import org.apache.tapestry.IRequestCycle;

/**
 * 加载系统菜单页面,参数:menuId(菜单id)、subsys(显示哪个系统子菜单)、rootId(根节点编码)、
 * rootName(根节点名称)、defaultActionNode(默认选中节点)、test(是否产品化测试菜单)
 **/
public abstract class LoadMenu extends AppPage {

    public abstract void setMenuId(String menuId);

    public abstract void setSubsys(String subsys);

    public abstract void setRootId(String rootId);

    public abstract void setRootName(String rootName);

    public abstract void setDefaultActionNode(String defaultActionNode);

    public abstract void setTest(boolean test);

    /**
     * 加载菜单
     * 
     * @param cycle
     * @throws Exception
     */
    public void loadMenu(IRequestCycle cycle) throws Exception {
        PageData pd = this.getPageData();

        // 加载菜单树:
        String menuId = pd.getParameter("menuId", "");
        // Unlike menuId and test, these four are read without a default, so whatever getParameter
        // returns for a missing one is set as is.
        String subsys = pd.getParameter("subsys");
        String rootId = pd.getParameter("rootId");
        String rootName = pd.getParameter("rootName");
        String defaultActionNode = pd.getParameter("defaultActionNode");
        String strTest = pd.getParameter("test", "false");
        // Boolean.valueOf yields true only for "true" in any letter case, so "TRUE" gives true
        // while "yes", "1" or the "false" default give false.
        boolean test = Boolean.valueOf(strTest).booleanValue();

        this.setMenuId(menuId);
        this.setSubsys(subsys);
        this.setRootId(rootId);
        this.setRootName(rootName);
        this.setDefaultActionNode(defaultActionNode);
        this.setTest(test);
    }
}
