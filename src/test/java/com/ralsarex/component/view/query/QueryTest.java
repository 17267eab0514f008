/*
 * Covers PRIV query templates, the query log and scheduled exports. Templates are saved, listed as
 * JSON, reopened into condition fields and deleted, and a log entry is checked in
 * TL_B_CRM_OPERLOG. An export is configured for a time slot and run from TD_M_BATCH, either by the
 * program's scheduler or by one started here; the test then follows its status, the zipped file
 * and the notice message, and deletes the export together with its file. A third test inserts an
 * export with no cells chosen and runs QueryTask directly. Every database helper opens and closes
 * its own connection.
 */
package com.ralsarex.component.view.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.bean.query.QueryTask;
import com.ralsarex.component.util.timer.TimerTestSupport;
import com.ralsarex.component.util.timer.loader.BatchJobLoader;
import com.ralsarex.dbframework.jdbc.DaoManager;
import com.ralsarex.dbframework.util.Parameter;
import com.ralsarex.webframework.tapestry.WebTestServer;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * Query templates of class PRIV (component.query.QueryPage / QueryConfigPage) and the query log; a scheduled
 * export (component.query.ExportConfig) queued as a batch task, run, zipped into the file store, announced by
 * message, listed and deleted with its file (component.query.ExportList).
 */
public class QueryTest {

	/** the condition cond_PRIV_NAME = value as query.js codes it (QueryFactory.getDataByEncodeStr) */
	private static final String COND = "0004" + "0001" + "0014cond_PRIV_NAME" + "0004text" + "0002系统" + "0004权限名称";

	/**
	 * The session is per instance, so each test logs in on its own.
	 */
	private final Browser browser = new Browser();

	/**
	 * Posts to QueryPage with the PRIV class fixed, followed by the caller's pairs.
	 */
	private String queryPage(String listener, String... more) throws Exception {
		String[] fields = { "service", "page/component.query.QueryPage", "listener", listener, "CRIT_CLASS", "PRIV" };
		return browser.post("/app", concat(fields, more));
	}

	@Test
	public void saveReopenDeleteTemplateAndLogQuery() throws Exception {
		browser.login("ADMIN01", "123456");
		queryPage("createCriteria", "CRIT_NAME", "系统类", "CRIT_DESC", "x");
		// The second save uses the same CRIT_NAME; the list that follows holds one template, and
		// it carries the later CRIT_DESC.
		queryPage("createCriteria", "CRIT_NAME", "系统类", "CRIT_DESC", COND);
		// The listener answers with a JSON-like list, which is parsed into a dataset.
		IDataset saved = new DatasetList(queryPage("queryCriterias"));
		assertEquals(1, saved.size());
		assertEquals(COND, saved.getData(0).getString("CRIT_DESC"));

		// Opening the stored condition rebuilds the text input with its value and title, and links
		// query.js as an asset.
		String opened = browser.post("/app", "service", "page/component.query.QueryConfigPage", "listener",
				"setConditionByInit", "EXEC_CONDITION", COND);
		assertTrue(opened, opened.contains("name=\"cond_PRIV_NAME\" type=\"text\" title=\"权限名称\" value=\"系统\""));
		assertTrue(opened.contains("service=asset&amp;sp=S%2Fcomponent%2Fquery.js"));

		// Deleting the only template leaves the listener returning an empty list.
		assertEquals("[]", queryPage("deleteCriteria", "CRIT_ID", saved.getData(0).getString("CRIT_ID")).trim());

		assertTrue(queryPage("createQryLog", "OPER_TYPE", "QRY", "CRIT_DESC", "权限名称:系统;").contains("已记录查询日志"));
		// The log row joins the OPER_TYPE with the CRIT_DESC that was passed in.
		assertEquals("QRY 权限名称:系统;", row("SELECT OPER_TYPE || ' ' || OPER_DESC X FROM TL_B_CRM_OPERLOG"
				+ " WHERE OPER_MOD = 'PRIV' AND STAFF_ID = 'ADMIN01'").getString("X"));
	}

	@Test
	public void scheduledExportRunsIntoFileStore() throws Exception {
		browser.login("ADMIN01", "123456");
		// Shared by both ExportConfig calls, so the form and the creation describe the same query.
		String[] context = { "CRIT_CLASS", "PRIV", "EXEC_PATH", "com.ralsarex.component.bean.sys.UserManagentBean@queryPrivs",
				"CONFIG_FILE", "query.priv", "EXEC_GROUP", "cond", "EXEC_CONDITION", COND, "CRIT_DESC", "权限名称:系统;" };
		// the sheets of export/query/priv.xml, its cells four to a row, and the half-hour slots with their load
		String form = exportConfig("inputCriteriaExec", context);
		assertTrue(form, form.contains("<tr>\n<td><label><input name=\"CELL_NAME0\" checked=\"checked\" type=\"checkbox\" value=\"RES_ID\">"));
		// split with limit -1 gives one more part than the number of matches, so four parts mean
		// three cells in the first sheet.
		assertEquals(3, form.split("name=\"CELL_NAME0\"", -1).length - 1);
		assertTrue(form.contains("name=\"SHEET_COUNT\" type=\"hidden\" value=\"1\""));
		// Takes the first slot: its "date time" value and the load count in parentheses after its
		// label.
		Matcher slot = Pattern.compile("value=\"([-0-9]+ [0-9:]+)\"></input>[^<]*</label> \\((\\d+)\\)").matcher(form);
		assertTrue(slot.find());
		String time = slot.group(1);
		int load = Integer.parseInt(slot.group(2));

		// The two CELL_NAME0 pairs choose RES_ID and RES_NAME from sheet 0, and EXEC_TIME books
		// the slot found above.
		String done = exportConfig("createCriteriaExec", concat(context, "FILE_NAME", "权限导出", "EXPORT_TYPE", "1",
				"NEED_NOTIFY", "1", "NOTIFY_MODE", "1", "NEED_LOG", "true", "SHEET_COUNT", "1", "CELL_NAME0", "RES_ID",
				"CELL_NAME0", "RES_NAME", "EXEC_TIME", time));
		assertTrue(done, done.contains("[提示] 定制导出配置成功"));
		// Booking the slot raises its displayed load by one, so a slot showing 2 now shows 3.
		assertTrue(exportConfig("inputCriteriaExec", context).contains(time + "</label> (" + (load + 1) + ")"));

		// queued in TD_M_BATCH, run by the batch loader of the running program (rescans every 30 s); when another
		// test of this JVM has shut that scheduler down, by a loader started here
		String crit = row("SELECT CRIT_ID FROM TF_F_QRY_CRITERIA_EXEC WHERE FILE_NAME = ?", "权限导出").getString("CRIT_ID");
		Scheduler web = SchedulerRepository.getInstance().lookup("ComponentScheduler");
		Scheduler own = web == null || web.isShutdown() ? TimerTestSupport.startScheduler("query", BatchJobLoader.class, "sdcen1:B") : null;
		IData run;
		try {
			// Padding PARAMS with ';' on both sides lets the LIKE also match CRIT_ID when it is
			// the first or last pair: "CRIT_ID=7" becomes ";CRIT_ID=7;".
			run = waitRow("SELECT EXCEPTION_TAG, RESULT_INFO FROM TD_MH_BATCH WHERE CLASS_NAME = ?"
					+ " AND ';' || PARAMS || ';' LIKE ?", QueryTask.class.getName(), "%;CRIT_ID=" + crit + ";%");
		} finally {
			if (own != null) {
				// Only a scheduler started here is stopped; shutdown(true) waits for running jobs
				// to finish first.
				own.shutdown(true);
			}
		}
		// EXCEPTION_TAG 0 together with the success text is how the history row records this run.
		assertEquals("0 定制导出执行成功", run.getString("EXCEPTION_TAG") + " " + run.getString("RESULT_INFO"));
		IData exec = row("SELECT EXEC_STATUS, EXEC_RESULT, FILE_ID FROM TF_F_QRY_CRITERIA_EXEC WHERE CRIT_ID = ?", crit);
		// After a successful run the export holds status 2, result 1, and the id of the stored
		// file.
		assertEquals("2", exec.getString("EXEC_STATUS"));
		assertEquals("1", exec.getString("EXEC_RESULT"));
		String fileId = exec.getString("FILE_ID");
		IData file = row("SELECT FILE_NAME, FILE_PATH FROM TD_M_FILE WHERE FILE_ID = ?", fileId);
		assertEquals("权限导出.zip", file.getString("FILE_NAME"));
		// The completion message to ADMIN01 must link to the stored file by its id.
		assertTrue(row("SELECT I.INFO_CONTENT FROM TF_F_INFO I, TF_F_INFO_INSTANCE S WHERE I.INFO_ID = S.INFO_ID AND S.RECE_OBJ = 'ADMIN01'"
				+ " AND I.INFO_TOPIC = ?", "定制导出文件[权限导出]已完成").getString("INFO_CONTENT").contains("attach?file_id=" + fileId));

		// the zip from the file store: one xls with the chosen columns of the layout, the rows the condition selects
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download("/attach?file_id=" + fileId)));
		assertEquals("权限导出.xls", zip.getNextEntry().getName());
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(zip.readAllBytes())).getSheetAt(0);
		// The header holds only the two chosen columns; getLastRowNum is zero-based, so 1 means
		// the header plus one data row.
		assertEquals("权限编码及名称", sheet.getRow(0).getCell((short) 0).getStringCellValue());
		assertEquals("权限名称", sheet.getRow(0).getCell((short) 1).getStringCellValue());
		assertNull(sheet.getRow(0).getCell((short) 2));
		assertEquals("SYS_ADMIN,系统管理", sheet.getRow(1).getCell((short) 0).getStringCellValue());
		assertEquals(1, sheet.getLastRowNum());

		String list = browser.post("/app", "service", "page/component.query.ExportList", "listener", "queryCriteriaExecs");
		assertTrue(list, list.contains("href=\"attach?file_id=" + fileId + "\""));
		// Deleting the export removes it from the list, removes its TD_M_FILE row, and removes the
		// stored file named by FILE_ID under FILE_PATH.
		list = browser.post("/app", "service", "page/component.query.ExportList", "listener", "deleteCriteriaExecs", "crits",
				crit);
		assertFalse(list.contains("attach?file_id=" + fileId));
		assertTrue(query("SELECT FILE_ID FROM TD_M_FILE WHERE FILE_ID = ?", fileId).isEmpty());
		assertFalse(new File(file.getString("FILE_PATH"), fileId).exists());
	}

	@Test
	public void exportWithNoCellChosenRunsWithAllCells() throws Exception {
		browser.login("ADMIN01", "123456");
		Connection conn = DriverManager.getConnection(Common.getInstance().getProperty("database/sdcen1/url"), "", "");
		try {
			// Inserts an export as status 1 with no notification, so that it can be run without
			// going through the form.
			PreparedStatement st = conn.prepareStatement("INSERT INTO TF_F_QRY_CRITERIA_EXEC (CRIT_ID, CRIT_CLASS, FILE_NAME,"
					+ " EXEC_PATH, EXEC_GROUP, EXEC_CONDITION, EXEC_PARAM, CONFIG_FILE, NEED_NOTIFY, EXEC_STATUS, EXEC_TIME,"
					+ " IN_STAFF_ID, IN_TIME) VALUES ('T_EXP_ALL', 'PRIV', '全部列', ?, 'cond', ?, ?, 'query.priv', '0', '1',"
					+ " SYSDATE, 'ADMIN01', SYSDATE)");
			st.setString(1, "com.ralsarex.component.bean.sys.UserManagentBean@queryPrivs");
			st.setString(2, COND);
			// as QueryBean.createCriteriaExec stores it when no cell of the sheet is chosen
			st.setString(3, "DEPART_ID=07310;CITY_CODE=0731;EPARCHY_CODE=0731;LOGIN_EPARCHY_CODE=0731;SHEETS_CELLS=");
			st.executeUpdate();
			conn.commit();
		} finally {
			conn.close();
		}
		IData params = new DataMap();
		params.put("CRIT_ID", "T_EXP_ALL");
		// Runs the task in this JVM with only CRIT_ID as input; its result map reports success
		// under $result_info.
		assertEquals("定制导出执行成功", new QueryTask().execute(params).get("$result_info"));
		assertEquals("2 1", row("SELECT EXEC_STATUS || ' ' || EXEC_RESULT X FROM TF_F_QRY_CRITERIA_EXEC WHERE CRIT_ID = ?",
				"T_EXP_ALL").getString("X"));
	}

	private String exportConfig(String listener, String... more) throws Exception {
		// Posts to ExportConfig with the given listener, followed by the caller's pairs.
		return browser.post("/app", concat(new String[] { "service", "page/component.query.ExportConfig", "listener", listener }, more));
	}

	/**
	 * Fetches a path from the test server with this session's cookie and returns the raw response
	 * bytes.
	 */
	private byte[] download(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(WebTestServer.start() + path))
				.header("Cookie", "JSESSIONID=" + browser.cookie("JSESSIONID")).build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	/**
	 * Copies `a`, then `b`, into a new array; two elements and three give five.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/**
	 * Fails, with the SQL as the message, unless the query gives exactly one row.
	 */
	private static IData row(String sql, String... args) throws Exception {
		IDataset rows = query(sql, args);
		assertEquals(sql, 1, rows.size());
		return rows.getData(0);
	}

	/**
	 * The string arguments are bound as query parameters, and the connection is closed even when
	 * the query fails.
	 */
	private static IDataset query(String sql, String... args) throws Exception {
		Connection conn = DriverManager.getConnection(Common.getInstance().getProperty("database/sdcen1/url"), "", "");
		try {
			return new DaoManager(conn).queryList(sql, new Parameter(args));
		} finally {
			conn.close();
		}
	}

	/** the row the query gives within 60 s */
	private static IData waitRow(String sql, String... args) throws Exception {
		// Queries at once and then every 500 ms until the deadline, returning the first row as
		// soon as any row exists. After the deadline, `row` queries once more and fails unless
		// exactly one row is found.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(500)) {
			IDataset rows = query(sql, args);
			if (!rows.isEmpty()) {
				return rows.getData(0);
			}
		}
		return row(sql, args);
	}
}
