/*
 * Checks UtilBean's file records and static-parameter upkeep on a PageData whose context staff is
 * ADMIN01. An upload item backed by disk is stored by createFile, read back from FILE_PATH joined
 * with FILE_ID, listed, then deleted along with its file. submitParams takes rows whose X_TAG
 * marks add (0), delete (1) or change (2). The test expects return code 0 on success, 1 when a
 * name repeats within a type, and 2 when another type already uses the description.
 */
package com.ralsarex.component.bean.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.BeanTestSupport;

/**
 * 文件记录与静态参数维护。
 */
public class UtilBeanTest {

	private PageData pd;
	private UtilBean bean = new UtilBean();

	@Before
	public void open() throws Exception {
		pd = BeanTestSupport.pageData();
		// The staff is set on the context before each test, so the beans see ADMIN01 as the
		// operator.
		pd.getContext().setStaffId("ADMIN01");
	}

	@After
	public void close() throws Exception {
		BeanTestSupport.close(pd);
	}

	@Test
	public void uploadedFileIsRecordedListedAndDeleted() throws Exception {
		// The name carries a Windows-style path, and the queryFile check below expects only
		// note.txt to be kept.
		FileItem item = new DiskFileItemFactory().createItem("FILE_PATH", "text/plain", false, "C:\\docs\\note.txt");
		OutputStream out = item.getOutputStream();
		out.write("hello".getBytes("UTF-8"));
		out.close();

		IData file = bean.createFile(pd, item, "1", "1");
		String file_id = (String) file.get("FILE_ID");
		// The stored file is named by its FILE_ID inside the returned FILE_PATH directory. The
		// test reads its bytes here and later expects deleteFiles to remove it.
		File stored = new File(file.get("FILE_PATH") + "/" + file_id);
		assertEquals("hello", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
		assertEquals("note.txt", bean.queryFile(pd, file_id).get("FILE_NAME"));
		assertEquals(file_id, bean.queryFiles(pd, "1", null).getData(0).get("FILE_ID"));

		bean.deleteFiles(pd, new String[] { file_id });
		assertNull(bean.queryFile(pd, file_id));
		assertFalse(stored.exists());
	}

	/**
	 * Builds submitParams rows from triples of X_TAG, DATA_ID and DATA_NAME, with a null name put
	 * as given.
	 */
	private static IDataset rows(String[][] values) {
		IDataset rows = new DatasetList();
		for (int i = 0; i < values.length; i++) {
			IData row = new DataMap();
			row.put("X_TAG", values[i][0]);
			row.put("DATA_ID", values[i][1]);
			row.put("DATA_NAME", values[i][2]);
			rows.add(row);
		}
		return rows;
	}

	@Test
	public void staticParamNamesAndTypeDescriptionsStayUnique() throws Exception {
		IData type = new DataMap();
		type.put("TYPE_ID", "TEST_TYPE");
		type.put("TYPE_DESC", "测试类型");
		type.put("SUBSYS_CODE", "component");
		assertEquals(0, bean.submitParams(pd, type, rows(new String[][] { { "0", "1", "一" }, { "0", "2", "二" } })));

		IData param = new DataMap();
		param.put("TYPE_ID", "TEST_TYPE");
		assertEquals(2, bean.queryStaticParams(pd, param, false).size());
		assertEquals("测试类型", bean.queryParamTypeById(pd, "TEST_TYPE").get("TYPE_DESC"));

		// Reusing the name 一 under id 3 is refused with code 1. The size of 1 checked later proves
		// nothing was added, since two rows would otherwise remain.
		assertEquals(1, bean.submitParams(pd, type, rows(new String[][] { { "0", "3", "一" } })));
		// X_TAG 2 renames id 2 to 贰 and X_TAG 1 removes id 1, so one row is left.
		assertEquals(0, bean.submitParams(pd, type, rows(new String[][] { { "2", "2", "贰" }, { "1", "1", null } })));
		IDataset params = bean.queryStaticParams(pd, param, false);
		assertEquals(1, params.size());
		assertEquals("贰", params.getData(0).get("DATA_NAME"));

		IData other = new DataMap();
		other.put("TYPE_ID", "TEST_TYPE2");
		other.put("TYPE_DESC", "测试类型");
		// The second type repeats the description 测试类型, gets code 2, and is not created even with
		// no rows.
		assertEquals(2, bean.submitParams(pd, other, new DatasetList()));
		assertTrue(bean.queryStaticTypes(pd, "TEST_TYPE2").isEmpty());
	}
}
