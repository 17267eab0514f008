/*
 * Checks static parameter upkeep for type ITEM_ITEMTYPE. The type tree lists the type and the
 * parameter list shows its current rows. Rows submitted as a coding string are saved and appear as
 * tree nodes, and a name already used in the type is refused.
 */
package com.ralsarex.component.view.adm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralsarex.component.view.CodingStr;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * 静态参数(component.adm.StaticParamManagerList 以 X_CODING_STR 提交到 UtilBean.submitParams,
 * 同类型中重名时给出其提示; component.adm.StaticParamManager 的类型与参数树)
 */
public class StaticParamManagerTest {

	/**
	 * Every post carries the same type fields (ITEM_ITEMTYPE, subsystem PUB, data type 3) plus the
	 * encoded rows, so only the rows differ between calls.
	 */
	private static String submit(Browser browser, String rows) throws Exception {
		return browser.post("/app", "service", "page/component.adm.StaticParamManagerList", "listener", "submitParams",
				"TYPE_ID", "ITEM_ITEMTYPE", "SUBSYS_CODE", "PUB", "TYPE_DESC", "问卷指标类型", "DATA_TYPE", "3", "X_CODING_STR", rows);
	}

	@Test
	public void addAndChangeParameterSeenInTree() throws Exception {
		Browser browser = new Browser();
		String types = browser.get("/app?service=page/component.adm.StaticParamManager&listener=loadTree&parent_id=root_id&TYPE_ID=root_id");
		assertTrue(types, types.contains("'&amp;TYPE_ID=ITEM_ITEMTYPE&amp;DATA_TYPE=3', 'params');"));
		String list = browser.get("/app?service=page/component.adm.StaticParamManagerList&listener=queryParams&TYPE_ID=ITEM_ITEMTYPE&DATA_TYPE=3");
		assertTrue(list, list.contains("value=\"文本框\"") && list.contains("name=\"TYPE_DESC\" type=\"text\" value=\"问卷指标类型\""));

		// Row T7 is added with tag 0 and then renamed with tag 2. The tree below ITEM_ITEMTYPE
		// must then show the new name and link the node with DATA_ID=T7 and DATA_TYPE=1.
		assertTrue(submit(browser, CodingStr.of("0|T7|测试日期")).contains("参数已保存"));
		submit(browser, CodingStr.of("2|T7|测试日期时间"));
		String tree = browser.get("/app?service=page/component.adm.StaticParamManager&listener=loadTree&NODE_TYPE=3&parent_id=ITEM_ITEMTYPE");
		assertTrue(tree, tree.contains(">测试日期时间[T7]</a>") && tree.contains("'&amp;TYPE_ID=ITEM_ITEMTYPE&amp;DATA_ID=T7&amp;DATA_TYPE=1'"));

		// 文本框 was already shown in the list above, so adding T8 under that name must fail with the
		// duplicate-name error.
		String error = submit(browser, CodingStr.of("0|T8|文本框"));
		assertTrue(error, error.contains("[错误] 参数名称已经存在不能修改！"));
	}
}
