/*
 * Checks the drag-layout home page. The first test seeds bulletin, message, to-do and export data,
 * fetches the layout XML, and follows each portlet's data URL, expecting the seeded text across
 * five portlets. The second test checks layout choice by page type, page id and relation type, and
 * that a cached layout is served until Cache_Data=0 forces a fresh read. update writes directly to
 * the database over JDBC.
 */
package com.ralsarex.component.view.draglayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.webframework.tapestry.WebTestServer;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * 首页按员工类型取种子布局(两列五个栏目), 各栏目页显示信息数据; 布局按页面ID、页型与关联类型选取,
 * 缓存于 COM_PLY_COLLECT, Cache_Data=0 时实时读取。
 */
public class PageLayoutTest {

	/**
	 * The listener that returns the layout XML; the tests add their selection parameters to it.
	 */
	private static final String LAYOUT = "/app?service=page/component.draglayout.PageLayout&listener=getDragLayoutData";

	@Test
	public void homePageShowsSeededLayoutWithFilledPortlets() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		info(browser, "BulletinEdit", "首页公告T", "0731");
		info(browser, "MessageEdit", "首页消息T", "ADMIN01");
		info(browser, "WorkInfoEdit", "首页待办T", "ADMIN01");
		// The export row is inserted directly, with FILE_NAME set to the text that one portlet
		// must later show.
		update("INSERT INTO TF_F_QRY_CRITERIA_EXEC (CRIT_ID, CRIT_CLASS, FILE_NAME, EXEC_STATUS, EXEC_TIME, IN_STAFF_ID,"
				+ " IN_TIME) VALUES (?, 'PRIV', ?, '2', SYSDATE, 'ADMIN01', SYSDATE)", "T_EXP_1", "首页导出T");

		assertTrue(browser.get("/app?service=page/component.draglayout.PageLayout").contains("Wade.layout.load('layout', 'layoutparams')"));
		String xml = browser.get(LAYOUT);
		// Each match pairs an itemtitle with the next CDATA data URL; the lazy .*? stops a match
		// from running on into the next item.
		Matcher item = Pattern.compile("itemtitle=\"([^\"]*)\".*?<dataurl><!\\[CDATA\\[(.*?)\\]\\]>").matcher(xml);
		StringBuilder portlets = new StringBuilder();
		int items = 0;
		// Each data URL is fetched from the root and appended after its title, so text gathers
		// every portlet's content and items ends as the match count.
		for (; item.find(); items++) {
			portlets.append(item.group(1)).append(browser.get("/" + item.group(2)));
		}
		assertEquals(5, items);
		// The left column must come before its item 个人信息, and a right column must exist.
		assertTrue(xml.indexOf("name=\"左栏\"") < xml.indexOf("itemtitle=\"个人信息\"") && xml.indexOf("name=\"右栏\"") > 0);
		String text = portlets.toString();
		for (String shown : new String[] { "首页公告T", "首页消息T", "首页待办T", "首页导出T", "<td>ADMIN01</td>" }) {
			assertTrue(shown, text.contains(shown));
		}
	}

	@Test
	public void layoutChosenByPageTypeAndRelationTypeAndCachedUnlessCacheDataIsZero() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		// HOME with relation type 1 gives page 2; relation type 2 has no page and yields an empty
		// pagexmldata element.
		assertTrue(browser.get(LAYOUT + "&Type_Code=HOME&RelationType=1").contains("<page id=\"2\" typeid=\"1\">"));
		assertEquals("<pagexmldata></pagexmldata>", browser.get(LAYOUT + "&Type_Code=HOME&RelationType=2").trim());
		update("INSERT INTO TD_M_PLY_PAGE (PAGE_ID, TYPE_ID, RELATIONTYPE, PAGE_DESC) VALUES ('T1', '1', 'T_KIND', 'T')");
		// An explicit Page_ID selects the newly inserted page T1.
		assertTrue(browser.get(LAYOUT + "&Page_ID=T1&RelationType=1").contains("<page id=\"T1\""));

		// 员工类型 1 的页面已读入缓存: 改了说明, 缓存中仍是旧的, Cache_Data=0 读到新的
		browser.get(LAYOUT);
		// The description changes after the layout has been read once. The finally block puts back
		// 系统管理员首页 even if a check fails.
		update("UPDATE TD_M_PLY_PAGE SET PAGE_DESC = ? WHERE PAGE_ID = '2'", "改过的首页");
		try {
			assertTrue(browser.get(LAYOUT).contains("系统管理员首页"));
			assertTrue(browser.get(LAYOUT + "&Cache_Data=0").contains("改过的首页"));
		} finally {
			update("UPDATE TD_M_PLY_PAGE SET PAGE_DESC = ? WHERE PAGE_ID = '2'", "系统管理员首页");
		}
	}

	/** component.info.<page>.createInfo: 公告发往地州, 消息与待办发往员工 */
	private static void info(Browser browser, String page, String topic, String receivers) throws Exception {
		assertTrue(browser.post("/app", "service", "page/component.info." + page, "listener", "createInfo", "INFO_TOPIC",
				topic, "INFO_CONTENT", topic, "RECE_OBJS", receivers).contains("成功"));
	}

	/**
	 * Starts the test server before reading the database URL. Values are bound as strings to
	 * parameters 1 to n in order, the change is committed, and the connection is closed even when
	 * the update fails.
	 */
	static void update(String sql, String... values) throws Exception {
		WebTestServer.start();
		Connection conn = DriverManager.getConnection(Common.getInstance().getProperty("database/sdcen1/url"), "", "");
		try {
			PreparedStatement st = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				st.setString(i + 1, values[i]);
			}
			st.executeUpdate();
			conn.commit();
		} finally {
			conn.close();
		}
	}
}
