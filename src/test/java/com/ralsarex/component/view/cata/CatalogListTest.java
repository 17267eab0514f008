/*
 * Tests catalogue upkeep under parent 1 from end to end. Two rows are added in one coding string,
 * and the generated id of the second is read back from the list. The tree frame is expanded to
 * show that catalogue. The same id is then renamed with tag 2 and deleted with tag 1, while its
 * sibling stays.
 */
package com.ralsarex.component.view.cata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.component.view.CodingStr;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * 目录维护(component.cata.CatalogList 以 X_CODING_STR 提交: X_TAG 0 新增、2 修改、1 删除),
 * 目录树(component.cata.CatalogFrame)按需展开下级
 */
public class CatalogListTest {

	@Test
	public void catalogueRowsByXTag() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		// Both rows leave the id empty. The first description holds a comma, which must come back
		// in one field.
		String list = browser.post("/app", "service", "page/component.cata.CatalogList", "listener", "submitCatalogs",
				"PARENT_CATA_ID", "1", "X_CODING_STR", CodingStr.of("0||甲目录|说明, 含逗号|1", "0||乙目录||2"));
		// Captures the hidden CATA_ID in the row whose name input holds 乙目录; this is how the test
		// learns the id the server assigned.
		Matcher m = Pattern.compile("col=\"CATA_ID\" type=\"hidden\" value=\"(\\d+)\"></input>\\d+</td>\n<td><input col=\"CATA_NAME\"[^>]*value=\"乙目录\"").matcher(list);
		assertTrue(list, list.contains("value=\"甲目录\"") && list.contains("value=\"说明, 含逗号\"") && m.find());
		String second = m.group(1);

		String frame = browser.get("/app?service=page/component.cata.CatalogFrame&listener=loadTree&root_id=1");
		assertTrue(frame, frame.contains("listener=loadTree&amp;root_id=1&amp;parent_id=1&amp;group=&amp;CATA_ID=1\""));
		// Expanding node 1 must list the new catalogue as a child, whose link loads its own
		// sub-catalogues through PARENT_CATA_ID set to that id.
		String children = browser.get("/app?service=page/component.cata.CatalogFrame&listener=loadTree&root_id=1&parent_id=1&CATA_ID=1");
		assertTrue(children, children.contains("'&amp;PARENT_CATA_ID=" + second + "', 'catas');") && children.contains(">乙目录</a>"));

		browser.post("/app", "service", "page/component.cata.CatalogList", "listener", "submitCatalogs", "PARENT_CATA_ID", "1",
				"X_CODING_STR", CodingStr.of("2|" + second + "|丙目录||3"));
		list = browser.get("/app?service=page/component.cata.CatalogList&listener=queryCatalogs&PARENT_CATA_ID=1");
		assertTrue(list.contains("value=\"丙目录\"") && !list.contains("乙目录"));

		// Tag 1 needs only the id, so the other fields are empty. The reply is the refreshed list,
		// which must still hold 甲目录.
		list = browser.post("/app", "service", "page/component.cata.CatalogList", "listener", "submitCatalogs", "PARENT_CATA_ID", "1",
				"X_CODING_STR", CodingStr.of("1|" + second + "|||"));
		assertFalse(list.contains("丙目录"));
		assertTrue(list.contains("value=\"甲目录\""));
	}
}
