/*
 * Runs the layout admin flow as ADMIN01. A page type is added, an item for role CLERK with
 * relation type 2 is saved, and page XML is posted to the page-add listener; CLERK01's layout must
 * then be that page. Ids the server assigns are recovered from listing pages with find. The second
 * test posts a page without a type id and checks over JDBC that no row with its description was
 * stored.
 */
package com.ralsarex.component.view.draglayout.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.dbframework.jdbc.DaoManager;
import com.ralsarex.dbframework.util.Parameter;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * 管理员新增页型、给角色 CLERK 的栏目和关联类型 2(员工类型)的两列页面; 该类型的员工 CLERK01 的首页即此页面。
 */
public class PageLayoutAdmTest {

	@Test
	public void pageOfNewTypeWithTwoColumnsShowsOnHomePageOfStaffOfThatType() throws Exception {
		Browser admin = new Browser();
		admin.login("ADMIN01", "123456");
		admin.post("/app", "service", "page/component.draglayout.adm.PageLayoutConfigMain", "listener", "addPageType",
				"PAGETYPE_NAME", "营业员首页", "PAGETYPE_CODE", "T_CLERK");
		// The new type's id is taken from the picker entry whose text is 营业员首页.
		String typeId = find(admin.get("/app?service=page/component.draglayout.adm.PageTypePicker&listener=queryInfos"),
				"typeid=\"(\\d+)\"[^>]*>营业员首页");

		// ITEM_ID is sent empty, and the saved item's id is found afterwards in the item list by
		// its name, clerk.
		assertTrue(admin.post("/app", "service", "page/component.draglayout.adm.PageItemEdit", "listener", "updateItem",
				"ITEM_ID", "", "ITEM_NAME", "clerk", "ITEM_TITLE", "营业提示", "ITEM_ADDR",
				"app?service=page/component.webpart.StaffInfo&listener=queryStaffInfo", "ITEM_DESC", "", "RELATIONTYPE", "2",
				"OP_ROLE_CODES", "CLERK").contains("保存内容成功"));
		// The id cell must be directly followed, on the next line, by the name cell clerk.
		String itemId = find(admin.get("/app?service=page/component.draglayout.adm.PageLayoutItemList&listener=queryItems"),
				"<td>(\\d+)</td>\n<td>clerk</td>");
		assertTrue(admin.get("/app?service=page/component.draglayout.adm.PageItemEdit&listener=queryItem&ITEM_ID=" + itemId)
				.contains("id=\"OP_ROLE_CODES\" type=\"text\" value=\"CLERK\""));

		// A page with an empty type id is answered with the CDATA text faild.
		assertEquals("<![CDATA[faild]]>", save(admin, "<page id=\"\" typeid=\"\" relationtype=\"2\"/>"));
		// The left column holds the new item and the right column holds item 9. The reply must be
		// a script fragment listing two numeric column ids and one page id.
		String reply = save(admin, "<page id=\"\" typeid=\"" + typeId + "\" relationtype=\"2\" desc=\"营业员首页\">"
				+ "<column name=\"左\" width=\"50%\" orderno=\"1\"><item id=\"" + itemId + "\" orderno=\"1\"/></column>"
				+ "<column name=\"右\" width=\"50%\" orderno=\"2\"><item id=\"9\" orderno=\"1\"/></column></page>");
		assertTrue(reply, reply.matches("<!\\[CDATA\\[var cids=\\[\\d+,\\d+\\];var pid=\\d+;\\]\\]>"));

		Browser clerk = new Browser();
		clerk.login("CLERK01", "123456");
		String xml = clerk.get("/app?service=page/component.draglayout.PageLayout&listener=getDragLayoutData");
		// CLERK01's layout must carry the new type, the right column, the new item's title and the
		// title 个人信息.
		assertTrue(xml, xml.contains("typeid=\"" + typeId + "\"") && xml.contains("name=\"右\"")
				&& xml.contains("itemtitle=\"营业提示\"") && xml.contains("itemtitle=\"个人信息\""));
	}

	@Test
	public void newPageWithoutTypeIsRefusedAndNothingStored() throws Exception {
		Browser admin = new Browser();
		admin.login("ADMIN01", "123456");
		assertEquals("<![CDATA[faild]]>", save(admin, "<page id=\"\" typeid=\"\" desc=\"无页型\">"
				+ "<column name=\"左\" width=\"50%\" orderno=\"1\"><item id=\"9\" orderno=\"1\"/></column></page>"));
		// Opens its own JDBC connection to the configured database and closes it in finally.
		Connection conn = DriverManager.getConnection(Common.getInstance().getProperty("database/sdcen1/url"), "", "");
		try {
			assertTrue(new DaoManager(conn).queryList("SELECT PAGE_ID FROM TD_M_PLY_PAGE WHERE PAGE_DESC = ?",
					new Parameter(new String[] { "无页型" })).isEmpty());
		} finally {
			conn.close();
		}
	}

	/**
	 * Wraps one page element in pagexmldata and trims the reply so that it can be compared
	 * exactly.
	 */
	private static String save(Browser browser, String page) throws Exception {
		return browser.post("/app", "service", "page/component.draglayout.adm.PageLayoutConfigPageAdd", "listener",
				"updatePageData", "XMLDATA", "<pagexmldata>" + page + "</pagexmldata>").trim();
	}

	/**
	 * Fails with the whole HTML as its message when the regex does not match; otherwise returns
	 * group 1.
	 */
	private static String find(String html, String regex) {
		Matcher m = Pattern.compile(regex).matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}
}
