/*
 * Drives MenuBean.importMenus as a spreadsheet import would. Rows are written to an .xls with
 * ExcelParser.writeExcelByImport under a layout file and read back through the same layout, then
 * imported. The failed rows that come back are written and read again under the import-error
 * layout. The read helper finds each written file by its id in the configured export temp
 * directory. Each test logs in before and closes the page data after, then checks both the
 * failed-row list and what landed in the menu and right tables.
 */
package com.ralsarex.component.bean.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.BeanTestSupport;
import com.ralsarex.webframework.util.parser.ExcelParser;

/**
 * 菜单批量导入(MenuImport.importMenus 的过程): 按 MenuList.xml 读表, 导入, 失败行按 MenuImport.xml 写出。
 */
public class MenuImportTest {

	private PageData pd;

	@Before
	public void login() throws Exception {
		pd = BeanTestSupport.login();
	}

	@After
	public void close() throws Exception {
		BeanTestSupport.close(pd);
	}

	/**
	 * Every row gets the same parent CMP_SYS and page address, so only frame, id and title vary
	 * between cases.
	 */
	private static IData menu(String frame, String id, String title) {
		IData data = new DataMap();
		data.put("MENU_FRAME", frame);
		data.put("MENU_ID", id);
		data.put("PARENT_MENU_ID", "CMP_SYS");
		data.put("MENU_TITLE", title);
		data.put("MENU_ADDR", "?service=page/component.adm.OPLogMgr");
		return data;
	}

	private static IDataset read(String layout, String fileId) throws Exception {
		File file = new File(Common.getInstance().getProperty("project/exporttempdir"), fileId + ".xls");
		// importExcel returns one dataset per sheet; only the first one is used.
		return ExcelParser.importExcel(null, layout, new FileInputStream(file))[0];
	}

	@Test
	public void importsGoodRowsAndWritesFailedRowsWithReason() throws Exception {
		IDataset sheet = new DatasetList();
		// Three cases: a valid new menu, a frame whose second part is not a number, and an id that
		// already exists, since CMP_SYS is also the parent of every row.
		sheet.add(menu("01.07", "T_MENU1", "新菜单"));
		sheet.add(menu("01.x", "T_MENU2", "层次错"));
		sheet.add(menu("01.08", "CMP_SYS", "已存在"));
		// 用户交来的表: 与 MenuList.xml 同列
		IDataset rows = read("component/menu/MenuList.xml",
				ExcelParser.writeExcelByImport(pd, "component/menu/MenuList.xml", new IDataset[] { sheet }));
		assertEquals(3, rows.size());
		// Reading alone already marks row 1, the bad frame, with IMPORT_RESULT false, before any
		// import runs.
		assertEquals("false", rows.getData(1).getString(ExcelParser.IMPORT_RESULT));

		IData param = new DataMap();
		param.put("PROJECT_PATH", "http://127.0.0.1:8080/");
		param.put("PROXY_PATH", "component");
		param.put("MENU_TYPE", "1");
		param.put("SUBSYS_CODE", "PUB");
		IDataset failed = new MenuBean().importMenus(pd, rows, param);
		// Two rows come back: the one rejected on reading and the duplicate id.
		assertEquals(2, failed.size());
		IDataset saved = new MenuDAO(pd, "sdcen1").queryList(
				"select SHOW_ORDER from TD_B_SYSTEMGUIMENU where MENU_ID = ?", new String[] { "T_MENU1" });
		// Frame 01.07 gives the saved menu a SHOW_ORDER of 700.
		assertEquals("700", saved.getData(0).getString("SHOW_ORDER"));

		IDataset back = read("component/menu/MenuImport.xml",
				ExcelParser.writeExcelByImport(pd, "component/menu/MenuImport.xml", new IDataset[] { failed }));
		// IMPORT_ERROR holds the reason: a level message for the bad frame, and the existing id
		// for the duplicate.
		assertTrue(back.getData(0).getString("IMPORT_ERROR").indexOf("菜单层次") >= 0);
		assertTrue(back.getData(1).getString("IMPORT_ERROR").indexOf("CMP_SYS") >= 0);
		// The failed-rows file is offered as an HTML link to the attach service.
		assertTrue(ExcelParser.getFailedLinkByImport("xls_1", "失败.xls").startsWith("<a href=\"attach?"));
	}

	@Test
	public void rowsSharingANewRightCodeStoreThatRightOnce() throws Exception {
		IDataset rows = new DatasetList();
		for (int i = 1; i <= 2; i++) {
			IData row = menu("01.1" + i, "T_SHARE" + i, "共用" + i);
			row.put("RIGHT_CODE", "T_SHARED");
			// IMPORT_RESULT is set by hand because these rows skip the Excel read that normally
			// sets it.
			row.put(ExcelParser.IMPORT_RESULT, "true");
			rows.add(row);
		}
		IData param = new DataMap();
		param.put("PROJECT_PATH", "http://127.0.0.1:8080/");
		param.put("PROXY_PATH", "component");
		param.put("MENU_TYPE", "1");
		param.put("SUBSYS_CODE", "PUB");
		// Both menus import without failure, yet their shared new RIGHT_CODE is stored in
		// TD_M_FUNCRIGHT just once.
		assertEquals(0, new MenuBean().importMenus(pd, rows, param).size());
		assertEquals(1, new MenuDAO(pd, "sdcen1").queryList(
				"select RIGHT_CODE from TD_M_FUNCRIGHT where RIGHT_CODE = ?", new String[] { "T_SHARED" }).size());
	}
}
