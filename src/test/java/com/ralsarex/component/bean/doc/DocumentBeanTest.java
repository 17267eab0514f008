/*
 * Covers DocumentBean's items, templates and filled-in documents on a PageData with a hand-built
 * context. Each test rolls back and cleans up the connections in finally, so nothing persists.
 * releasedItem creates an item with options and moves it from editable to released. The first test
 * builds a template from two items, sets request values keyed by item id, creates the document,
 * checks the stored answers, and deletes it. The second test shows that an update expecting
 * editable status fails once the item is released.
 */
package com.ralsarex.component.bean.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppContext;
import com.ralsarex.component.PageData;

/**
 * A document filled in from a template of released items (DocumentBean.createDocument: the answers are the
 * request values named by ITEM_ID, the remark "<ITEM_ID>_<option>"), read back and deleted with its items.
 */
public class DocumentBeanTest {

	/**
	 * Key column name passed to queryDocument and deleteDocument, paired by position with the
	 * value arrays beside it.
	 */
	private static final String[] DOC = { "DOC_ID" };

	@Test
	public void fillInReadAndDeleteDocument() throws Exception {
		PageData pd = new PageData();
		AppContext ctx = new AppContext();
		ctx.setStaffId("ADMIN01");
		ctx.setDeptId("07310");
		ctx.setCityId("0731");
		ctx.setEpachyId("0731");
		pd.setContext(ctx);
		DocumentBean bean = new DocumentBean("doc");
		try {
			// Type 5 is answered below with a single request value and type 4 with several.
			String radio = releasedItem(pd, bean, "5", new String[] { "1", "2" });
			String check = releasedItem(pd, bean, "4", new String[] { "1", "2", "3" });
			IData templet = new DataMap();
			templet.put("TEMP_NAME", "问卷");
			templet.put("TEMP_CLASS", "1");
			templet.put("EPARCHY_CODE", "0731");
			templet.put("SELECTED_ITEM", new String[] { radio, check });
			templet.put("NULLABLE_ITEM", new String[] { radio });
			String temp = bean.createTemplet(pd, templet);

			pd.setParameter(radio, "2");
			// Several answers are sent as transfers and read back joined by commas. The remark for
			// option 3 comes from the parameter named by the item id plus _3.
			pd.setTransfers(check, new String[] { "1", "3" });
			pd.setParameter(check + "_3", "宽带");
			IData doc = new DataMap();
			// The document id is D plus the template id, reused for every lookup after.
			doc.put("DOC_ID", "D" + temp);
			doc.put("TEMP_ID", temp);
			doc.put("DOC_STATUS", "1");
			bean.createDocument(pd, doc);

			IDataset items = bean.queryItemsByDocument(pd, temp, "D" + temp);
			assertEquals("2", items.getData(0).getString("ITEM_RESULT"));
			assertEquals("0", items.getData(0).getString("NULLABLE"));
			assertEquals("1,3", items.getData(1).getString("ITEM_RESULT"));
			assertEquals("宽带", items.getData(1).getString("ITEM_REMARK"));
			assertEquals("ADMIN01", bean.queryDocument(pd, DOC, new String[] { "D" + temp }).getString("CREATE_STAFF_ID"));

			assertTrue(bean.deleteDocument(pd, DOC, new String[] { "D" + temp }));
			// After deletion the template's items still list, but without a result. A second
			// delete returns false because nothing is left.
			assertNull(bean.queryItemsByDocument(pd, temp, "D" + temp).getData(1).get("ITEM_RESULT"));
			assertFalse(bean.deleteDocument(pd, DOC, new String[] { "D" + temp }));
		} finally {
			pd.rollbackConnections();
			pd.cleanupConnections();
		}
	}

	@Test
	public void updateOfItemReleasedMeanwhileReturnsFalse() throws Exception {
		PageData pd = new PageData();
		AppContext ctx = new AppContext();
		ctx.setStaffId("ADMIN01");
		pd.setContext(ctx);
		DocumentBean bean = new DocumentBean("doc");
		try {
			String id = releasedItem(pd, bean, "1", new String[0]);
			IData item = new DataMap();
			item.put("ITEM_ID", id);
			item.put("ITEM_TYPE", "1");
			item.put("ITEM_DESC", "改过的指标");
			// releasedItem has already moved the item to released, so an update expecting editable
			// status returns false.
			assertFalse(bean.updateItem(pd, item, new String[] { id, DocumentFactory.ITEM_STATUS_EDITABLE }));
		} finally {
			pd.rollbackConnections();
			pd.cleanupConnections();
		}
	}

	/**
	 * Option ids and descriptions are the same strings. The status change must return true, or the
	 * test stops here.
	 */
	private static String releasedItem(PageData pd, DocumentBean bean, String type, String[] options) throws Exception {
		IData item = new DataMap();
		item.put("ITEM_TYPE", type);
		item.put("ITEM_DESC", "指标" + type);
		item.put("TEMP_CLASS", "1");
		item.put("EPARCHY_CODE", "0731");
		item.put("OPTION_ID", options);
		item.put("OPTION_DESC", options);
		item.put("OPTION_TYPE", "3");
		String id = bean.createItem(pd, item);
		assertTrue(bean.modifyItemStatus(pd, id, DocumentFactory.ITEM_STATUS_RELEASE, DocumentFactory.ITEM_STATUS_EDITABLE));
		return id;
	}
}
