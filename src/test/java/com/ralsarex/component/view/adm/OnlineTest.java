/*
 * Inserts TL_M_STAFFLOG rows over plain JDBC and reads the Online pages. These show today's count
 * and per-role counts, online minutes per role over a range, a minimum and maximum page, and three
 * charts embedded as base64 PNGs. The second test renders the line chart for one old day before
 * and after adding a login on that day, and expects the two images to differ.
 */
package com.ralsarex.component.view.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.webframework.tapestry.WebTestServer;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 在线统计(TL_M_STAFFLOG): 今日在线人数与按角色人数, 时段内按角色的在线时长, 饼图与折线图(PNG) */
public class OnlineTest {

	@Test
	public void totalsTableAndCharts() throws Exception {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -1);
		// Yesterday at 10:00 for 30 minutes, so the session falls inside a range that starts
		// yesterday.
		day.set(Calendar.HOUR_OF_DAY, 10);
		day.set(Calendar.MINUTE, 0);
		Timestamp in = new Timestamp(day.getTimeInMillis());
		Timestamp out = new Timestamp(in.getTime() + 30 * 60000L);
		// 昨天 30 分钟的一次登录, 今天一次尚未退出的登录
		log("T_ONLINE_1", in, out);
		// A null OUT_TIME marks a session that is still open.
		log("T_ONLINE_2", new Timestamp(System.currentTimeMillis()), null);

		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		String online = browser.get("/app?service=page/component.adm.Online&listener=online");
		assertTrue(online, Pattern.compile("今日在线人数: [1-9]").matcher(online).find());
		assertTrue(online.contains("<td>系统管理组</td>\n<td>1</td>"));

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String time = browser.post("/app", "service", "page/component.adm.Online", "listener", "getOnlineTime",
				"START_DATE", format.format(in), "END_DATE", format.format(new java.util.Date()));
		// 昨天的 30 分钟, 加上今天被这次登录结束的那次登录
		Matcher minutes = Pattern.compile("<td>系统管理组</td>\n<td></td>\n<td>(\\d+)</td>").matcher(time);
		// Only a lower bound is checked, because other sessions of the same role also add minutes.
		assertTrue(time, minutes.find() && Integer.parseInt(minutes.group(1)) >= 30);
		assertPng(time, "linechart");
		// 同一天为起止日期: 最短与最长在线时长含当天结束的登录
		String today = format.format(new java.util.Date());
		String limit = browser.post("/app", "service", "page/component.adm.Online", "listener", "getOnlineTimeLimit",
				"START_DATE", today, "END_DATE", today);
		assertTrue(limit, limit.contains("<td>系统管理组</td>"));
		assertPng(limit, "linechart");
		assertPng(browser.get("/app?service=page/component.adm.Online&listener=getOnlineChart"), "piechart");
	}

	@Test
	public void lineChartCountsTheLastDayOfTheRange() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		String empty = lineChart(browser);
		// The row lies on the only day of the range, so the chart changes only if the last day of
		// a range is counted.
		log("T_ONLINE_3", Timestamp.valueOf("2001-03-05 10:00:00"), Timestamp.valueOf("2001-03-05 10:30:00"));
		assertFalse(empty.equals(lineChart(browser)));
	}

	private static String lineChart(Browser browser) throws Exception {
		String page = browser.post("/app", "service", "page/component.adm.Online", "listener", "getOnlineTime",
				"START_DATE", "2001-03-05", "END_DATE", "2001-03-05");
		Matcher m = Pattern.compile("id=\"linechart\" src=\"data:image/png;base64,([^\"]+)\"").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	private static void log(String id, Timestamp in, Timestamp out) throws Exception {
		// start() first so the web application's database exists before connecting to its URL.
		WebTestServer.start();
		Connection conn = DriverManager.getConnection(Common.getInstance().getProperty("database/sdcen1/url"), "", "");
		try {
			PreparedStatement st = conn.prepareStatement(
					"INSERT INTO TL_M_STAFFLOG (LOG_ID, STAFF_ID, IN_TIME, OUT_TIME, SUBSYS_CODE) VALUES (?, 'ADMIN01', ?, ?, 'component')");
			st.setString(1, id);
			st.setTimestamp(2, in);
			st.setTimestamp(3, out);
			st.executeUpdate();
			// Commit so the web application's connection sees the row.
			conn.commit();
		} finally {
			conn.close();
		}
	}

	private static void assertPng(String page, String id) {
		Matcher m = Pattern.compile("id=\"" + id + "\" src=\"data:image/png;base64,([^\"]+)\"").matcher(page);
		assertTrue(page, m.find());
		byte[] png = Base64.getDecoder().decode(m.group(1));
		// A PNG file starts with byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3 read
		// PNG.
		assertEquals("PNG", new String(png, 1, 3));
	}
}
