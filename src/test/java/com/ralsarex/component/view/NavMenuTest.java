/*
 * The first test logs in and checks the NavMenu frame page's load script and parameters, the
 * notification poll, and the menu tree script that LoadMenu returns for ADMIN01. The second test
 * inserts a top-level menu row with no children directly into the database and expects LoadMenu to
 * still emit it.
 */
package com.ralsarex.component.view;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.webframework.tapestry.WebTestServer;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * 菜单框架页 component.NavMenu(TreeMenu 的框架与加载脚本, 消息提醒轮询), 其中加载的
 * component.menu.LoadMenu 给出登录员工的菜单树(RawTreeMenu, 菜单与权限取自 MenuBean)
 */
public class NavMenuTest {

	@Test
	public void menuTreeOfTheStaff() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		String nav = browser.get("/app?service=page/component.NavMenu&listener=init&notify=true");
		assertTrue(nav, nav.contains("Wade.page.clickTabPane('framenavmenu', 'component.menu.LoadMenu', 'loadMenu', '', true);"));
		// &amp; appears because the params attribute is HTML-escaped in the page.
		assertTrue(nav.contains("params=\"&amp;menuId=navmenu&amp;subsys=component&amp;test=false\""));
		assertTrue(browser.get("/app?service=page/component.NavMenu&listener=queryNotifys").contains("<table>"));

		String menu = browser.get("/app?service=page/component.menu.LoadMenu&listener=loadMenu&menuId=navmenu&subsys=component&test=false");
		assertTrue(menu, menu.contains("new WebFXTree(\"菜单根结点\")") && menu.contains("service=asset"));
		// Each item is declared as a variable named by its right code and then added to its
		// parent's variable.
		assertTrue(menu.contains("var CMP_SYS_PASSWORD = new WebFXTreeItem(\"修改密码\","
				+ "\"?service=page/component.adm.PasswordModify&RIGHT_CODE=CMP_SYS_PASSWORD\");"));
		assertTrue(menu.contains("CMP_SYS.add(CMP_SYS_PASSWORD);"));
	}

	@Test
	public void topLevelMenuWithoutChildrenIsShown() throws Exception {
		// The server is started first so the row goes into the database the web application reads.
		WebTestServer.start();
		try (Connection conn = DriverManager.getConnection(Common.getInstance().getProperty("database/sdcen1/url"), "", "")) {
			conn.createStatement().executeUpdate("INSERT INTO TD_B_SYSTEMGUIMENU (MENU_ID, PARENT_MENU_ID, RIGHT_CODE, SUBSYS_CODE,"
					+ " MENU_TITLE, MENU_TEXT, SHOW_ORDER, CLASS_LEVEL) VALUES ('T_TOP', NULL, 'CMP_SYS_PASSWORD', 'PUB', '顶层', '顶层', 50, 1)");
			// Commit explicitly so the web application's own connection sees the row.
			conn.commit();
		}
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		String menu = browser.get("/app?service=page/component.menu.LoadMenu&listener=loadMenu&menuId=navmenu&subsys=component&test=false");
		assertTrue(menu, menu.contains("var T_TOP = new WebFXTreeItem(\"顶层\","
				+ "\"?service=page/component.adm.PasswordModify&RIGHT_CODE=CMP_SYS_PASSWORD\");"));
	}
}
