/*
 * Checks the shortcut editor as CLERK01. The init page offers icons and a root menu node, and the
 * menu tree is expanded level by level down to menu checkboxes. POST_DATA rows then add, delete
 * and change shortcuts. The second test shows that a STAFF_ID field in the post does not send the
 * change to another staff member.
 */
package com.ralsarex.component.view.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * 快捷方式页的图标(shortcut_icons.xml)与菜单树(application.xml 的子系统 → 起始菜单 → 带复选框的菜单);
 * POST_DATA 各行按 X_TAG 增(0)、删(1)、改(2)。
 */
public class ShortCutEditTest {

	/**
	 * Each GET adds the listener name and its parameters to this prefix.
	 */
	private static final String PAGE = "/app?service=page/component.desktop.ShortCutEdit&listener=";

	@Test
	public void iconsMenuTreeAndAddDeleteUpdateByXTag() throws Exception {
		Browser browser = new Browser();
		browser.login("CLERK01", "123456");
		String init = browser.get(PAGE + "init");
		assertTrue(init.contains("办公:") && init.contains("value=\"component/images/shortcut/setting.svg\""));
		assertTrue(init.contains("group=root&amp;MENU_CODE=\""));
		// Tree levels are loaded by group: root gives subsystem COMP, navmenu gives start menus,
		// and childnavmenu gives menu checkboxes. Each call passes the previous node id as
		// parent_id and MENU_CODE.
		assertTrue(browser.get(PAGE + "loadTree&parent_id=&group=root&MENU_CODE=").contains("treeid=\"COMP\" group=\"navmenu\""));
		assertTrue(browser.get(PAGE + "loadTree&parent_id=COMP&group=navmenu&MENU_CODE=COMP").contains("treeid=\"CMP_DESK___COMP\""));
		String menus = browser.get(PAGE + "loadTree&parent_id=CMP_DESK___COMP&group=childnavmenu&MENU_CODE=CMP_DESK___COMP");
		assertTrue(menus.contains("name=\"menucbx_CMP_DESK_HOME\" value=\"CMP_DESK_HOME\""));

		String list = update(browser, "[{\"X_TAG\":\"0\",\"MENU_ID\":\"CMP_DESK_HOME\",\"SHORTCUT_NAME\":\"首页\",\"SHORTCUT_ICON\":\"a.svg\"},"
				+ "{\"X_TAG\":\"0\",\"MENU_ID\":\"CMP_DESK_SHORTCUT\",\"SHORTCUT_NAME\":\"快捷\",\"SHORTCUT_ICON\":\"b.svg\"}]");
		// The server assigns the ids of the two new shortcuts, so they are read back from the
		// returned list by name.
		String home = id(list, "首页"), shortcut = id(list, "快捷");
		// The delete row needs only the id; the change row sends the id and just the new icon.
		list = update(browser, "[{\"X_TAG\":\"1\",\"SHORTCUT_ID\":\"" + shortcut + "\"},"
				+ "{\"X_TAG\":\"2\",\"SHORTCUT_ID\":\"" + home + "\",\"SHORTCUT_ICON\":\"c.svg\"}]");
		assertFalse(list.contains("快捷</a>"));
		assertTrue(list.contains("src=\"c.svg\"") && list.contains("href=\"app?service=page/component.draglayout.PageLayout\""));
		// A plain GET to the same listener, with no POST_DATA, must render exactly the list the
		// last post returned.
		assertEquals(list, browser.get(PAGE + "updateShortCuts"));
	}

	@Test
	public void updatesGoToTheSignedInStaff() throws Exception {
		Browser browser = new Browser();
		browser.login("CLERK01", "123456");
		// STAFF_ID names ADMIN01, yet the new shortcut must show up in CLERK01's own list.
		browser.post("/app", "service", "page/component.desktop.ShortCutEdit", "listener", "updateShortCuts", "STAFF_ID", "ADMIN01",
				"POST_DATA", "[{\"X_TAG\":\"0\",\"MENU_ID\":\"CMP_DESK_HOME\",\"SHORTCUT_NAME\":\"本人\",\"SHORTCUT_ICON\":\"d.svg\"}]");
		assertTrue(browser.get(PAGE + "updateShortCuts").contains("本人</a>"));
	}

	private static String update(Browser browser, String rows) throws Exception {
		return browser.post("/app", "service", "page/component.desktop.ShortCutEdit", "listener", "updateShortCuts", "POST_DATA", rows);
	}

	/** 列表中名为 name 的快捷方式的编号 */
	private static String id(String list, String name) {
		// Searches backward from the link text to the nearest value=" attribute. If that attribute
		// starts at index 50, the id starts at 57 (the length of value=" is 7) and runs up to the
		// next quote.
		int at = list.lastIndexOf("value=\"", list.indexOf(name + "</a>"));
		return list.substring(at + 7, list.indexOf('"', at + 7));
	}
}
