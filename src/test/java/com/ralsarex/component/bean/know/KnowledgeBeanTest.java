/*
 * Tests KnowledgeBean and CatalogBean against the database session that BeanTestSupport.login
 * opens. Before each test, createRoot inserts catalog T1 under parent T0, and close releases the
 * page data afterwards. Every knowledge row and child catalog hangs off T1, so createRoot must run
 * first. Knowledge items are added through createKnowledge, then listed, paged, updated and
 * deleted through the one bean instance.
 */
package com.ralsarex.component.bean.know;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.BeanTestSupport;
import com.ralsarex.component.bean.cata.CatalogBean;
import com.ralsarex.component.bean.cata.CatalogDAO;
import com.ralsarex.dbframework.util.Pagination;

/**
 * 知识库目录与知识: 新增、列表(含 (+) 外连接与分页)、修改、删除。
 */
public class KnowledgeBeanTest {

	private PageData pd;
	private KnowledgeBean bean = new KnowledgeBean();

	@Before
	public void createRoot() throws Exception {
		pd = BeanTestSupport.login();
		IData root = new DataMap();
		root.put("CATA_ID", "T1");
		root.put("PARENT_CATA_ID", "T0");
		root.put("CATA_NAME", "测试目录");
		root.put("CATA_FRAME", "T1-");
		root.put("CATA_TYPE", "1");
		root.put("CATA_STATUS", "1");
		// CATA_FRAME T1- and the parent T0 let a query by T0 return T1 itself, which the
		// outer-join test uses to read T1's child count.
		new CatalogDAO(pd).insert("TD_M_CATALOG", root);
	}

	@After
	public void close() throws Exception {
		BeanTestSupport.close(pd);
	}

	private String createKnowledge(String title) throws Exception {
		IData data = new DataMap();
		data.put("CATA_ID", "T1");
		data.put("KNOW_TITLE", title);
		data.put("X_TAG", "0");
		bean.createKnowledge(pd, data);
		// The bean writes the new KNOW_ID back into the same map it was given, so the id is read
		// from the input map after the call.
		return (String) data.get("KNOW_ID");
	}

	@Test
	public void catalogChildrenAreCountedThroughOuterJoin() throws Exception {
		IDataset rows = new DatasetList();
		for (int i = 1; i <= 2; i++) {
			IData row = new DataMap();
			row.put("X_TAG", "0");
			row.put("CATA_NAME", "子目录" + i);
			row.put("CATA_IDX", String.valueOf(i));
			rows.add(row);
		}
		CatalogBean catalogs = new CatalogBean();
		catalogs.submitCatalogs(pd, "T1", rows);

		IDataset children = catalogs.queryCatalogsByParent(pd, "T1");
		assertEquals(2, children.size());
		assertEquals("子目录1", children.getData(0).get("CATA_NAME"));
		// A fresh child has no children of its own, yet it still comes back as a row with
		// NODE_COUNT 0 instead of being dropped by the join.
		assertEquals("0", children.getData(0).get("NODE_COUNT"));
		// Querying by T0 returns T1, whose NODE_COUNT now counts the two children just submitted.
		assertEquals("2", catalogs.queryCatalogsByParent(pd, "T0").getData(0).get("NODE_COUNT"));
	}

	@Test
	public void knowledgeListIsCountedAndPaged() throws Exception {
		createKnowledge("甲");
		createKnowledge("乙");
		createKnowledge("丙");
		IData param = new DataMap();
		param.put("CATA_ID", "T1");
		param.put("KNOW_TYPE", "");

		// With three items, the page holds one row while count() and the pagination both report
		// the full total of 3, which fits a second page of size two.
		Pagination pagination = new Pagination(2, 2);
		IDataset page = bean.queryKnowledges(pd, param, pagination);
		assertEquals(3, pagination.getCount());
		assertEquals(3, page.count());
		assertEquals(1, page.size());

		param.put("KNOW_TITLE", "乙");
		// A null pagination returns every match; adding KNOW_TITLE narrows the list to one item,
		// which carries its catalog's name.
		IDataset found = bean.queryKnowledges(pd, param, null);
		assertEquals(1, found.size());
		assertEquals("测试目录", found.getData(0).get("CATA_NAME"));
	}

	@Test
	public void knowledgeIsSavedAndDeleted() throws Exception {
		String know_id = createKnowledge("旧标题");
		IData data = bean.queryKnowledge(pd, know_id);
		data.put("KNOW_TITLE", "新标题");
		// A key that is not a table column is added, and the title change must still be saved.
		data.put("NOT_A_COLUMN", "x");
		bean.updateKnowledge(pd, data);
		assertEquals("新标题", bean.queryKnowledge(pd, know_id).get("KNOW_TITLE"));

		bean.deleteKnowledge(pd, "T1", know_id);
		// After deletion, queryKnowledge returns null instead of throwing, and the catalog's list
		// is empty.
		assertNull(bean.queryKnowledge(pd, know_id));
		IData param = new DataMap();
		param.put("CATA_ID", "T1");
		assertEquals(0, bean.queryKnowledges(pd, param, null).size());
	}
}
