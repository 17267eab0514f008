/*
 * Builds a questionnaire through the item and template pages with one shared browser. Items of
 * several types are created with options; three are released and one stays a draft. A template is
 * made from the released items, and its preview is checked for the widget each item type produces.
 * The helpers merge fixed fields with the caller's pairs before posting, and ids assigned by the
 * server are parsed from the returned HTML so that later steps can use them.
 */
package com.ralsarex.component.view.doc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * Items with options (component.doc.ItemEdit), released under the status check, a template of released items
 * (component.doc.TempletEdit) and its preview through jwcs/doc/Document (component.doc.TempletPreview).
 */
public class DocTest {

	/**
	 * JUnit 4 creates a new instance for each test method, so each test gets its own browser, and
	 * the login in the test body covers every helper call.
	 */
	private final Browser browser = new Browser();

	/**
	 * Posts to an ItemEdit listener with cond_CONFIG doc. The extra name/value pairs in more are
	 * appended after the fixed ones, so repeated names such as OPTION_ID are sent in order.
	 */
	private String item(String listener, String... more) throws Exception {
		String[] fields = { "service", "page/component.doc.ItemEdit", "listener", listener, "cond_CONFIG", "doc" };
		String[] all = new String[fields.length + more.length];
		System.arraycopy(fields, 0, all, 0, fields.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		return browser.post("/app", all);
	}

	/** a new item of class 1; its id from the transfer fields of the result page */
	private String createItem(String type, String desc, String... options) throws Exception {
		// Fixed fields give layout 1, class 1, template type 11, area 0731, an empty item code and
		// option type 3. Options follow as OPTION_ID/OPTION_DESC pairs.
		String[] fields = { "ITEM_TYPE", type, "ITEM_DESC", desc, "ITEM_LAYOUT", "1", "TEMP_CLASS", "1", "TEMP_TYPE", "11",
				"EPARCHY_CODE", "0731", "ITEM_CODE", "", "OPTION_TYPE", "3" };
		String[] all = new String[fields.length + options.length];
		System.arraycopy(fields, 0, all, 0, fields.length);
		System.arraycopy(options, 0, all, fields.length, options.length);
		String done = item("createItem", all);
		// The new id comes from the hidden ITEM_ID field of the success page.
		Matcher m = Pattern.compile("name=\"ITEM_ID\" value=\"(\\d+)\"").matcher(done);
		assertTrue(done, done.contains("[提示] 项目新增成功") && m.find());
		return m.group(1);
	}

	@Test
	public void releasedItemsMakeTemplateAndPreview() throws Exception {
		browser.login("ADMIN01", "123456");
		// Types 5 and 4 get options, and the preview later renders them as radio and checkbox
		// inputs; type 6, with no options, renders as a textarea.
		String radio = createItem("5", "服务满意吗", "OPTION_ID", "1", "OPTION_DESC", "满意", "OPTION_ID", "2", "OPTION_DESC", "不满意");
		String check = createItem("4", "用过的业务", "OPTION_ID", "1", "OPTION_DESC", "短信", "OPTION_ID", "3", "OPTION_DESC", "其他");
		String editor = createItem("6", "其他意见");
		String draft = createItem("1", "未发布的指标");
		String edit = item("queryItem", "ITEM_ID", check);
		assertTrue(edit, edit.contains("value=\"3\" name=\"OPTION_ID\"") && edit.contains("value=\"其他\" name=\"OPTION_DESC\""));

		// status check: the status the page showed must still hold
		assertTrue(item("releaseItem", "ITEM_ID", radio, "ITEM_STATUS", "2").contains("[错误] 发布失败"));
		// Each of the three is released with ITEM_STATUS 1. The draft is never released, so it
		// must stay out of the template's selectable items.
		String[] released = { radio, check, editor };
		for (int i = 0; i < released.length; i++) {
			assertTrue(item("releaseItem", "ITEM_ID", released[i], "ITEM_STATUS", "1").contains("[提示] 项目发布成功"));
		}
		// A released item cannot be deleted, even when the status sent matches.
		assertTrue(item("deleteItem", "ITEM_ID", radio, "ITEM_STATUS", "1").contains("[错误] 删除失败"));

		// Only released items for area 0731 and class 1 may appear as SELECTED_ITEM checkboxes.
		String available = browser.post("/app", "service", "page/component.doc.TempletEdit", "listener", "queryItems",
				"cond_CONFIG", "doc", "itemcond_EPARCHY_CODE", "0731", "itemcond_TEMP_CLASS", "1");
		assertTrue(available, available.contains("name=\"SELECTED_ITEM\" type=\"checkbox\" value=\"" + radio + "\""));
		assertFalse(available.contains("value=\"" + draft + "\""));

		// The radio item is sent in both SELECTED_ITEM and NULLABLE_ITEM. The new template id is
		// read back from the hidden TEMP_ID field.
		String done = browser.post("/app", "service", "page/component.doc.TempletEdit", "listener", "createTemplet",
				"cond_CONFIG", "doc", "TEMP_NAME", "满意度调查", "TEMP_CLASS", "1", "TEMP_TYPE", "11", "EPARCHY_CODE", "0731",
				"SELECTED_ITEM", radio, "SELECTED_ITEM", check, "SELECTED_ITEM", editor, "NULLABLE_ITEM", radio);
		Matcher m = Pattern.compile("name=\"TEMP_ID\" value=\"(\\d+)\"").matcher(done);
		assertTrue(done, done.contains("[提示] 模板新增成功") && m.find());

		String preview = browser.get("/app?service=page/component.doc.TempletPreview&listener=queryItemsByTemplet&TEMP_ID="
				+ m.group(1) + "&cond_CONFIG=doc");
		assertTrue(preview, preview.contains("<span class=\"e_required\">服务满意吗</span>"));
		// The radio item's first option is rendered checked. Option 3 of the checkbox item, 其他,
		// also gets an extra input named with the item id plus _3.
		assertTrue(preview.contains("<input id=\"" + radio + "\" name=\"" + radio + "\" value=\"1\" type=\"radio\" checked=\"true\">"));
		assertTrue(preview.contains("<input name=\"" + check + "\" id=\"" + check + "\" type=\"checkbox\" value=\"3\">"));
		assertTrue(preview.contains("<input name=\"" + check + "_3\""));
		assertTrue(preview.contains("<textarea name=\"" + editor + "\""));
	}
}
