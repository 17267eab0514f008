/*
 * Builds a catalogue parent under root catalogue 1 with two child catalogues, stores a knowledge
 * item in one child, and checks the list queries. A query on the parent finds the item (the
 * subtree is searched), a query on the sibling does not, and title queries match part of the
 * title. It then edits and deletes the item, checking each change through the parent query.
 * `subCatalogue` and `knowledges` both use the shared session field.
 */
package com.ralsarex.component.view.know;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.component.view.CodingStr;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * 知识库(component.know.KnowledgeEdit 新增、修改、删除; component.know.KnowledgeList 按目录查询时含整棵下级目录
 * (CATA_FRAME 前缀), 按标题查询)
 */
public class KnowledgeTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own session.
	 */
	private final Browser browser = new Browser();

	/**
	 * Submits one new catalogue row under `parent` and reads its id from the returned list. The id
	 * sits in the cell just before the CATA_NAME input with this name, so the regex depends on
	 * that exact markup, including the newline between the cells.
	 */
	private String subCatalogue(String parent, String name) throws Exception {
		String list = browser.post("/app", "service", "page/component.cata.CatalogList", "listener", "submitCatalogs",
				"PARENT_CATA_ID", parent, "X_CODING_STR", CodingStr.of("0||" + name + "||1"));
		Matcher m = Pattern.compile("value=\"(\\d+)\"></input>\\d+</td>\n<td><input col=\"CATA_NAME\"[^>]*value=\"" + name + "\"").matcher(list);
		assertTrue(list, m.find());
		return m.group(1);
	}

	/**
	 * Posts a catalogue id and a title condition; the test passes "" to query by catalogue alone.
	 */
	private String knowledges(String cata, String title) throws Exception {
		return browser.post("/app", "service", "page/component.know.KnowledgeList", "listener", "queryKnowledges",
				"cond_CATA_ID", cata, "cond_KNOW_TITLE", title);
	}

	@Test
	public void knowledgeInCatalogueSubtree() throws Exception {
		browser.login("ADMIN01", "123456");
		String parent = subCatalogue("1", "知识父目录");
		String child = subCatalogue(parent, "资费子目录");
		String sibling = subCatalogue(parent, "其他子目录");

		String done = browser.post("/app", "service", "page/component.know.KnowledgeEdit", "listener", "createKnowledge",
				"CATA_ID", child, "KNOW_TITLE", "套餐资费说明", "KNOW_KEYWORD", "资费", "KNOW_CONTENT", "月租58元");
		assertTrue(done, done.contains("[提示] 知识新增成功"));
		// The item was stored in the child catalogue, yet a query on the parent returns it, and
		// its link carries the child's CATA_ID.
		String found = knowledges(parent, "");
		Matcher m = Pattern.compile("KNOW_ID=(\\d+)&amp;CATA_ID=" + child).matcher(found);
		assertTrue(found, found.contains("<td>套餐资费说明</td>") && m.find());
		String know = m.group(1);
		// "资费说明" is only part of the stored title, and it still matches from root 1.
		assertTrue(knowledges("1", "资费说明").contains("<td>套餐资费说明</td>"));
		// The sibling catalogue shares the parent but not the item, so its query must not return
		// the item.
		assertFalse(knowledges(sibling, "").contains("套餐资费说明"));
		assertFalse(knowledges("1", "没有这个标题").contains("套餐资费说明"));

		String edit = browser.get("/app?service=page/component.know.KnowledgeEdit&listener=queryKnowledge&KNOW_ID=" + know + "&CATA_ID=" + child);
		assertTrue(edit, edit.contains("value=\"updateKnowledge\"") && edit.contains(">月租58元</textarea>"));
		// The update response is not checked; the parent query below confirms the new title.
		browser.post("/app", "service", "page/component.know.KnowledgeEdit", "listener", "updateKnowledge", "CATA_ID", child,
				"KNOW_ID", know, "KNOW_TITLE", "套餐资费说明(新)", "KNOW_CONTENT", "月租68元");
		assertTrue(knowledges(parent, "").contains("<td>套餐资费说明(新)</td>"));

		// Delete takes the item's catalogue id along with its KNOW_ID.
		done = browser.post("/app", "service", "page/component.know.KnowledgeEdit", "listener", "deleteKnowledge", "CATA_ID",
				child, "KNOW_ID", know);
		assertTrue(done.contains("[提示] 知识删除成功"));
		assertFalse(knowledges(parent, "").contains("套餐资费说明"));
	}
}
