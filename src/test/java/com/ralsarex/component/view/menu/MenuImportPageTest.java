/*
 * Uploads a generated .xls to the menu import listener as multipart form data. The same fields go
 * both into the body and into the URL query. The numeric character references in the reply are
 * decoded so that the summary can be matched, and the stored menus are checked with SQL. Last, the
 * failed-rows file linked from the reply is downloaded and parsed with the same import layout.
 * Both raw HTTP calls reuse the logged-in Browser's JSESSIONID cookie so that they run in that
 * session.
 */
package com.ralsarex.component.view.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.WebTestServer;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;
import com.ralsarex.webframework.util.parser.ExcelParser;

/**
 * 上传两行正确一行层次错误的 .xls: 导入两个菜单(业务菜单经 component.Navigation 打开), 提示页给出失败行的下载地址, 下载的表
 * 按 MenuImport.xml 含失败行与原因。其余字段如页面脚本(Wade.upload.withFields)那样也放在地址中。
 */
public class MenuImportPageTest {

	@Test
	public void importsGoodRowsAndOffersFailedRowForDownload() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		// Alternating names and values; the loop below walks them two at a time.
		String[] fields = { "service", "page/component.menu.MenuImport", "listener", "importMenus", "PROJECT_PATH",
				"http://127.0.0.1/", "PROXY_PATH", "", "MENU_TYPE", "1", "SUBSYS_CODE", "PUB" };
		// The boundary must not occur anywhere in the parts. `address` gathers "&name=value"
		// pieces, and its leading "&" is dropped when the URL is built.
		String boundary = "T7BOUNDARY", address = "";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			address += "&" + fields[i] + "=" + URLEncoder.encode(fields[i + 1], "UTF-8");
			// Each text field becomes one part: boundary line, Content-Disposition header, a blank
			// line, the value, then CRLF.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1]
					+ "\r\n").getBytes("UTF-8"));
		}
		// The file part is named FILE_PATH and carries the workbook bytes with the Excel content
		// type.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"FILE_PATH\"; filename=\"menus.xls\"\r\n"
				+ "Content-Type: application/vnd.ms-excel\r\n\r\n").getBytes("UTF-8"));
		body.write(sheet());
		// The closing boundary ends with "--" to mark the end of the body.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpRequest upload = HttpRequest.newBuilder(URI.create(WebTestServer.start() + "/app?" + address.substring(1)))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.header("Cookie", "JSESSIONID=" + browser.cookie("JSESSIONID"))
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		String message = HttpClient.newHttpClient().send(upload, HttpResponse.BodyHandlers.ofString()).body();
		// Turns each decimal reference into its character, so "&#65;" becomes "A". Casting to char
		// covers only values up to 65535.
		Matcher ref = Pattern.compile("&#(\\d+);").matcher(message);
		StringBuffer text = new StringBuffer();
		while (ref.find()) {
			ref.appendReplacement(text, String.valueOf((char) Integer.parseInt(ref.group(1))));
		}
		message = ref.appendTail(text).toString();
		assertTrue(message, message.contains("共导入3条，成功2条，失败1条"));

		// T_IMP1's module name is a Navigation URL that wraps PROJECT_PATH plus the sheet's menu
		// address. Both T_IMP1 and T_IMP2 take the posted SUBSYS_CODE, PUB.
		assertEquals("?service=page/component.Navigation&listener=opencontent&title=导入一&url=http://127.0.0.1/app?service=page/"
				+ "component.adm.Online&listener=online, PUB, PUB", value("SELECT F.MOD_NAME || ', ' || M.SUBSYS_CODE || ', ' || "
				+ "(SELECT SUBSYS_CODE FROM TD_B_SYSTEMGUIMENU WHERE MENU_ID = 'T_IMP2') FROM TD_S_MODFILE F, TD_B_SYSTEMGUIMENU M"
				+ " WHERE F.MOD_CODE = M.MENU_ID AND M.MENU_ID = 'T_IMP1'"));
		// The reply links the failed-rows file as an attach URL whose ampersands are escaped, so
		// "&amp;" is turned back into "&" before the request is made.
		Matcher link = Pattern.compile("href=\"(attach\\?[^\"]*)\"").matcher(message);
		assertTrue(link.find());
		HttpRequest download = HttpRequest.newBuilder(URI.create(WebTestServer.start() + "/" + link.group(1).replace("&amp;", "&")))
				.header("Cookie", "JSESSIONID=" + browser.cookie("JSESSIONID")).build();
		byte[] file = HttpClient.newHttpClient().send(download, HttpResponse.BodyHandlers.ofByteArray()).body();
		// Parses the download with the same MenuImport.xml layout and takes the first dataset;
		// only the bad row T_IMP3 should be in it, with an error that mentions the level.
		IDataset failed = ExcelParser.importExcel(null, "component/menu/MenuImport.xml", new ByteArrayInputStream(file))[0];
		assertEquals(1, failed.size());
		assertEquals("T_IMP3", failed.getData(0).getString("MENU_ID"));
		assertTrue(failed.getData(0).getString("IMPORT_ERROR").contains("菜单层次"));
	}

	/**
	 * Opens a new connection for each call and returns the first column of the first row, or null
	 * when there is no row.
	 */
	private static String value(String sql) throws Exception {
		Connection conn = DriverManager.getConnection(Common.getInstance().getProperty("database/sdcen1/url"), "", "");
		try {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		} finally {
			conn.close();
		}
	}

	/** 首行为标题, 第三行层次不是数字 */
	private static byte[] sheet() throws Exception {
		// A header row followed by three data rows. Only the last data row has a level, "01.x",
		// that is not numeric; the first two point at parent CMP_SYS.
		String[][] rows = { { "菜单层次", "菜单编码", "上级菜单编码", "菜单标题", "菜单地址", "权限编码" },
				{ "01.31", "T_IMP1", "CMP_SYS", "导入一", "app?service=page/component.adm.Online&listener=online", "" },
				{ "01.32", "T_IMP2", "CMP_SYS", "导入二", "", "" }, { "01.x", "T_IMP3", "CMP_SYS", "层次错", "", "" } };
		HSSFWorkbook book = new HSSFWorkbook();
		org.apache.poi.hssf.usermodel.HSSFSheet sheet = book.createSheet("menus");
		for (int i = 0; i < rows.length; i++) {
			HSSFRow row = sheet.createRow(i);
			for (int j = 0; j < rows[i].length; j++) {
				// This HSSF API takes the column index as a short, and the UTF-16 encoding keeps
				// the Chinese text intact.
				HSSFCell cell = row.createCell((short) j);
				cell.setEncoding(HSSFCell.ENCODING_UTF_16);
				cell.setCellValue(rows[i][j]);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		return out.toByteArray();
	}
}
