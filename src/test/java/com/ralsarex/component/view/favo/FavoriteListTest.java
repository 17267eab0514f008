/*
 * Tests the favorites page as ADMIN01. Two groups are created through the page, and a favorite is
 * inserted directly into TF_F_FAVORITE under the first group. It is then moved to the second group
 * and deleted through the page listeners. Group ids are parsed from the group links in the
 * returned HTML.
 */
package com.ralsarex.component.view.favo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 收藏夹: 两个目录; 一条收藏(由 FavoriteBean.createFavorite 的调用方写入)移到另一目录, 再删除 */
public class FavoriteListTest {

	private static final String APP = "/app";

	@Test
	public void groupsMoveDelete() throws Exception {
		Browser admin = new Browser();
		admin.login("ADMIN01", "123456");
		post(admin, "createFavoriteGroup", "GROUP_NAME", "收藏甲");
		String groups = post(admin, "createFavoriteGroup", "GROUP_NAME", "收藏乙");
		// The second reply lists both groups, so both ids are read from it.
		String from = group(groups, "收藏甲"), to = group(groups, "收藏乙");
		Connection conn = DriverManager.getConnection(Common.getInstance().getProperty("database/sdcen1/url"), "", "");
		try {
			// The row is committed before the page reads it, so that the list for group from shows
			// move-me.
			conn.createStatement().executeUpdate("INSERT INTO TF_F_FAVORITE (FAVO_ID, GROUP_ID, FAVO_TITLE, CREATE_STAFF_ID, CREATE_TIME)"
					+ " VALUES ('move-me', '" + from + "', '停机公告', 'ADMIN01', SYSDATE)");
			conn.commit();
		} finally {
			conn.close();
		}
		assertTrue(admin.get(APP + "?service=page/component.favo.FavoriteList&listener=init&cond_GROUP_ID=" + from).contains("value=\"move-me\""));
		// The moved row must show the target group's name next to its title.
		String moved = post(admin, "moveFavorites", "TARGET_GROUP_ID", to, "FAVOS", "move-me");
		assertTrue(moved, moved.contains("<td>收藏乙</td>\n<td>停机公告</td>"));
		assertFalse(post(admin, "deleteFavorites", "FAVOS", "move-me").contains("value=\"move-me\""));
	}

	/**
	 * Puts the service and listener pairs in front of the caller's pairs; two fields give an array
	 * of six entries.
	 */
	private static String post(Browser browser, String listener, String... fields) throws Exception {
		String[] all = new String[fields.length + 4];
		all[0] = "service";
		all[1] = "page/component.favo.FavoriteList";
		all[2] = "listener";
		all[3] = listener;
		System.arraycopy(fields, 0, all, 4, fields.length);
		return browser.post(APP, all);
	}

	private static String group(String html, String name) {
		// Takes the digits of cond_GROUP_ID from the link whose text is name, and fails with the
		// HTML as message if there is none.
		Matcher m = Pattern.compile("cond_GROUP_ID=(\\d+)\">" + name + "</a>").matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}
}
