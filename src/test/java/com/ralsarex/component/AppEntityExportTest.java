/*
 * Runs a real batch export against the sdcen1 connection and reads the response body back as a zip
 * of XLS workbooks. The response is a dynamic proxy whose output stream writes into a byte array,
 * so the output of exportList can be inspected after the call; the PageData connections are
 * cleaned up in finally even if the export fails. Entries go into a TreeMap, so the compared
 * string does not depend on the order of the zip entries.
 */
package com.ralsarex.component;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.util.ExcelFileInfo;
import com.ralsarex.dbframework.util.Pagination;

/** AppEntity.exportList writes the rows 3000 a file (layout export/test/batch.xml) and zips the files to the response. */
public class AppEntityExportTest {

	@Test
	public void exportListZipsBatchesOf3000Rows() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		IData param = new DataMap();
		param.put(ExcelFileInfo.EXPORT_XML, "test/batch.xml");
		param.put(ExcelFileInfo.EXPORT_RESPONSE, response(body));
		Pagination pagination = new Pagination(1, 20);
		// Batch mode on the pagination is what makes exportList write the whole result in several
		// files instead of one page of 20 rows.
		pagination.setBatch(true);
		PageData pd = new PageData();
		try {
			IDataset last = new AppEntity(pd, "sdcen1").exportList(
					"select level ROW_NO, 'row ' || level ROW_NAME from dual connect by level <= 6500", param, pagination);
			// exportList returns only the last batch, here the 500 rows left after two full files.
			assertEquals(500, last.size());
		} finally {
			pd.cleanupConnections();
		}

		Map rows = new TreeMap();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body.toByteArray()));
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
			HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(zip.readAllBytes())).getSheetAt(0);
			// Row 0 of each sheet is the header, so getLastRowNum equals the number of data rows,
			// 3000 for a full batch.
			assertEquals("序号", sheet.getRow(0).getCell((short) 0).getStringCellValue());
			// Keeps per entry the data row count and the ROW_NAME of the last row, for example
			// "3000:row 3000" for the first file.
			rows.put(entry.getName(), sheet.getLastRowNum() + ":" + sheet.getRow(sheet.getLastRowNum()).getCell((short) 1).getStringCellValue());
		}
		assertEquals("{batch1.xls=3000:row 3000, batch2.xls=3000:row 6000, batch3.xls=500:row 6500}", rows.toString());
	}

	/** a response whose body is written to out */
	private static HttpServletResponse response(final ByteArrayOutputStream out) {
		final ServletOutputStream stream = new ServletOutputStream() {
			public void write(int b) throws IOException {
				out.write(b);
			}
		};
		return (HttpServletResponse) Proxy.newProxyInstance(AppEntityExportTest.class.getClassLoader(),
				new Class[] { HttpServletResponse.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Calls to any other response method return null and have no effect.
						return "getOutputStream".equals(method.getName()) ? stream : null;
					}
				});
	}
}
