/*
 * Works on the three seeded January 2024 operation logs through the OPLogMgr page. It counts them
 * by checkbox, filters by type, backs two up into TF_PLY_H_LOG and checks them over plain JDBC,
 * then deletes one. Last, it downloads the export with the browser's session cookie and reads it
 * as an xls sheet.
 */
package com.ralsarex.component.view.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.webframework.tapestry.WebTestServer;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 操作日志(种子数据中 2024-01 的三条)的查询、备份到 TF_PLY_H_LOG、删除, 按 LogsList.xml 导出为 xls */
public class OPLogMgrTest {

	@Test
	public void queryBackUpDeleteAndExport() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		// Each listed log has one checkbox named log_id, so the count equals the rows shown.
		assertEquals(3, count(logs(browser, "queryLog"), "name=\"log_id\""));
		assertEquals(2, count(logs(browser, "queryLog", "OP_TYPE", "LOGIN"), "name=\"log_id\""));

		// Repeating log_id sends both ids as one multi-valued field.
		logs(browser, "backupLogs", "log_id", "1", "log_id", "2");
		assertEquals(2, backups());
		String left = logs(browser, "deleteLogs", "log_id", "1");
		// Deleting log 1 leaves 2 of the 3 seeded rows.
		assertEquals(2, count(left, "name=\"log_id\""));
		assertFalse(left.contains("name=\"log_id\" type=\"checkbox\" value=\"1\""));

		// 导出: 监听方法转到 attach 下载临时目录中写好的 xls
		HttpResponse xls = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build().send(
				HttpRequest.newBuilder(URI.create(WebTestServer.start() + "/app?service=page/component.adm.OPLogMgr"
						+ "&listener=exportLogs&START_DATE=2024-01-01&END_DATE=2024-01-31"))
						.header("Cookie", "JSESSIONID=" + browser.cookie("JSESSIONID")).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		// The JSESSIONID cookie copied from the browser makes the download run as the logged-in
		// staff, and the redirect to the file is followed.
		assertTrue(xls.headers().firstValue("Content-Disposition").get().startsWith("attachment"));
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream((byte[]) xls.body())).getSheetAt(0);
		assertEquals("日志编号", sheet.getRow(0).getCell((short) 0).getStringCellValue());
		// getLastRowNum is zero-based, so 2 means the header plus the two logs left after the
		// deletion.
		assertEquals(2, sheet.getLastRowNum());
		assertEquals("ADMIN01", sheet.getRow(1).getCell((short) 2).getStringCellValue());
	}

	private static String logs(Browser browser, String listener, String... more) throws Exception {
		String[] fields = { "service", "page/component.adm.OPLogMgr", "listener", listener, "START_DATE", "2024-01-01",
				"END_DATE", "2024-01-31" };
		String[] all = new String[fields.length + more.length];
		System.arraycopy(fields, 0, all, 0, fields.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		return browser.post("/app", all);
	}

	private static int count(String text, String part) {
		// part is a regex; limit -1 keeps trailing empty pieces, so n matches give n+1 pieces,
		// e.g. "x,y," split on "," gives 3 pieces and a count of 2.
		return text.split(part, -1).length - 1;
	}

	private static int backups() throws Exception {
		Connection conn = DriverManager.getConnection(Common.getInstance().getProperty("database/sdcen1/url"), "", "");
		try {
			ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM TF_PLY_H_LOG WHERE LOG_ID IN ('1', '2')");
			rs.next();
			return rs.getInt(1);
		} finally {
			conn.close();
		}
	}
}
