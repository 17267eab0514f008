/*
 * Renders a form of data items, such as a questionnaire, from a dataset of rows. Each row becomes
 * a label in a dt and an input control in a dd, inside a div whose id is the config value.
 * ITEM_TYPE picks the control, NULLABLE marks required items, and ITEM_RESULT pre-fills or
 * pre-selects the saved answer. Checkbox, radio, select and editor items each create a
 * DocumentBean from the same config and query the item's options through it. This happens per item
 * on every render.
 */
package com.ralsarex.component.jwcs.doc;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.doc.DocumentBean;
import com.ralsarex.component.jwcs.AppComponent;
import com.ralsarex.webframework.tapestry.components.ComponentFactory;

import org.apache.tapestry.IComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

public abstract class Document extends AppComponent {

	public abstract String getConfig();

	public abstract IDataset getSource();

	public abstract String getPrint();

	/**
	 * Nothing is written on rewind or when the source is null. Exceptions are logged and
	 * rethrown by common.error, so the render fails instead of continuing with unclosed markup.
	 */
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		if (cycle.isRewinding()) {
			return;
		}

		try {
			String config = getConfig();
			IDataset items = getSource();
			// A null source writes nothing at all. An empty dataset still writes the wrapper div
			// and an empty dl.
			if (items == null) {
				return;
			}

			writer.begin("div");
			writer.attribute("class", "c_ask");
			writer.attribute("id", config);
			writer.println();

			writer.begin("dl");
			writer.println();
			// renderItems calls getSource itself instead of taking the items checked above.
			renderItems(writer, cycle);
			writer.end("dl");
			writer.println();

			writer.end("div");
			writer.println();

		} catch (Exception e) {
			common.error(e);
		}
	}

	/**
	 * 绘制资料项集合
	 * @param writer
	 * @param cycle
	 * @throws Exception
	 */
	private void renderItems(IMarkupWriter writer, IRequestCycle cycle)
			throws Exception {
		IDataset items = getSource();
		for (int i = 0; i < items.size(); i++) {
			IData item = (IData) items.get(i);
			String item_desc = (String) item.get("ITEM_DESC");
			writer.begin("dt");
			writer.begin("span");
			// NULLABLE defaults to "1", meaning optional. Any other value, for example "0", gives
			// the label the e_required class. The controls use the same test for their nullable
			// attribute.
			writer.attribute("class", item.getString("NULLABLE", "1").equals(
					"1") ? "" : "e_required");
			writer.printRaw(item_desc);
			writer.end("span");
			writer.end("dt");
			writer.println();

			writer.begin("dd");
			renderItemOptions(writer, cycle, item);
			writer.end("dd");
			writer.println();
		}
	}

	/**
	 * 绘制资料项明细
	 * @param writer
	 * @param cycle
	 * @param item
	 * @throws Exception
	 */
	private void renderItemOptions(IMarkupWriter writer, IRequestCycle cycle,
			IData item) throws Exception {
		String item_type = (String) item.get("ITEM_TYPE");
		// ITEM_LAYOUT defaults to "1", which gives the list the class "short". Any other value
		// gives "long".
		String item_layout = (String) item.get("ITEM_LAYOUT", "1");
		
		// "4" gives checkboxes, "5" radios, "3" a select, "2" a textarea and "6" a rich editor.
		// Any other value, including a missing ITEM_TYPE, falls through to a single text field.
		if ("4".equals(item_type)) {
			/* 复选框（多选） */
			writer.begin("ul");
			writer.attribute("class", item_layout.equals("1") ? "short"
					: "long");
			writer.println();
			rendCheckBox(writer, item);
			writer.end("ul");
			writer.println();
		} else if ("5".equals(item_type)) {
			/* 单选框 */
			writer.begin("ul");
			writer.attribute("class", item_layout.equals("1") ? "short"
					: "long");
			writer.println();
			rendRadio(writer, item);
			writer.end("ul");
			writer.println();
		} else if ("3".equals(item_type)) {
			/* 下拉列表框 */
			writer.begin("div");
			writer.attribute("class", "select");
			writer.println();
			rendSelect(writer, item);
			writer.end("div");
			writer.println();
		} else if ("2".equals(item_type)) {
			/* 信息输入框 */
			writer.begin("div");
			writer.attribute("class", "inputArea");
			writer.println();
			writer.begin("table");
			writer.begin("tr");
			writer.begin("td");
			writer.attribute("class", "input");
			writer.println();
			rendTextArea(writer, item);
			writer.end("td");
			writer.end("tr");
			writer.end("table");
			writer.println();
			writer.end("div");
			writer.println();
		} else if ("6".equals(item_type)) {
			/* 富文本输入框 */
			writer.begin("div");
			writer.attribute("class", "inputArea");
			writer.println();
			rendEditor(writer, cycle, item);
			writer.end("div");
			writer.println();
		} else {
			/* 文本输入框 */
			writer.begin("div");
			writer.attribute("class", "inputArea");
			writer.println();
			writer.begin("table");
			writer.begin("tr");
			writer.begin("td");
			writer.attribute("class", "input");
			writer.println();
			rendTextField(writer, item);
			writer.end("td");
			writer.end("tr");
			writer.end("table");
			writer.println();
			writer.end("div");
			writer.println();
		}
	}

	/**
	 * 绘制多选框
	 * @param writer
	 * @param item
	 * @throws Exception
	 */
	private void rendCheckBox(IMarkupWriter writer, IData item)
			throws Exception {
		PageData pd = this.getPageData();
		DocumentBean bean = new DocumentBean(getConfig());
	
		IDataset options = bean.queryOptionsByItem(pd,
				item.getString("ITEM_ID"));
		// With no options the method returns early, so the caller writes an empty ul.
		if (options == null) {
			return;
		}

		// ITEM_RESULT holds a comma-separated list of checked option ids. For example, "A,C"
		// checks the options with ids A and C. An empty result splits into one empty string, which
		// matches only an option whose id is empty.
		String itemResult[] = item.getString("ITEM_RESULT", "").split(",");

		for (int i = 0; i < options.size(); i++) {
			IData option = (IData) options.get(i);
			writer.begin("li");
			writer.println();

			writer.begin("label");
			writer.println();

			writer.begin("input");
			// The name comes from the option's ITEM_ID, so all boxes of one item share a name and
			// submit as one multi-valued parameter.
			writer.attribute("name", option.getString("ITEM_ID"));
			writer.attribute("id", option.getString("ITEM_ID"));
			writer.attribute("type", "checkbox");
			writer.attribute("value", option.getString("OPTION_ID"));
			// For a required item, unchecking the last checked box shows an alert and checks it
			// again, so at least one stays checked. With no saved result, the first option starts
			// out checked.
			if (item.getString("NULLABLE", "1").equals("0")) {
				// 设置onclick属性
				writer
						.attribute(
								"onclick",
								"if(!checked){var checkedBoxL = getCheckedBoxNum('"
										+ option.getString("ITEM_ID")
										+ "'); if(checkedBoxL==0){alert('"
										+ item.get("ITEM_DESC")
										+ "不可以为空'); this.checked=true; return;}}");

				// 如果ITEM_RESULT为空，则取第一项
				if ("".equals(item.getString("ITEM_RESULT", "")) && i == 0)
					writer.attribute("checked", "true");
			}

			// The search stops at the first id that matches this option, so each option is tested
			// against every saved id at most once.
			for (int j = 0; j < itemResult.length; j++) {
				// 如果ITEM_RESULT等于选项的value
				if (itemResult[j].equals(option.getString("OPTION_ID"))) {
					writer.attribute("checked", "true");
					break;
				}
			}

			if (!"".equals(item.getString("ITEM_STYLE", ""))) {
				writer.attribute("style", item.getString("ITEM_STYLE"));
			}

			// OPTION_TYPE "2" adds a remark text box after the option text, with name and id
			// ITEM_ID_OPTION_ID, for example "Q1_9". It is filled from ITEM_REMARK, so every such
			// option of the item shows the same remark.
			if ("2".equals(option.getString("OPTION_TYPE", ""))) {
				writer.end("input");
				writer.println();
				writer.printRaw(option.getString("OPTION_DESC"));

				writer.begin("input");
				writer
						.attribute("name", option.getString("ITEM_ID") + "_"
								+ option.getString("OPTION_ID"));
				writer.attribute("id", option.getString("ITEM_ID") + "_"
						+ option.getString("OPTION_ID"));
				writer.attribute("type", "text");
				writer.attribute("value", item.getString("ITEM_REMARK", ""));
				writer.attribute("class", "e_input e_input3");
				writer.attribute("maxsize", "100");
				writer.attribute("desc", option.getString("OPTION_DESC")
						+ "选项备注");
				writer.end("input");
				writer.println();
			} else {
				writer.end("input");
				writer.println();
				writer.printRaw(option.getString("OPTION_DESC"));
			}

			writer.end("label");
			writer.println();

			writer.end("li");
			writer.println();
		}
	}

	/**
	 * 绘制单选框
	 * @param writer
	 * @param item
	 * @throws Exception
	 */
	private void rendRadio(IMarkupWriter writer, IData item) throws Exception {
		PageData pd = this.getPageData();
		DocumentBean bean = new DocumentBean(getConfig());
	
		IDataset options = bean.queryOptionsByItem(pd,
				item.getString("ITEM_ID"));
		if (options == null) {
			return;
		}

		for (int i = 0; i < options.size(); i++) {
			IData option = (IData) options.get(i);
			writer.begin("li");
			writer.println();

			writer.begin("label");
			writer.println();

			writer.begin("input");
			writer.attribute("id", option.getString("ITEM_ID"));
			writer.attribute("name", option.getString("ITEM_ID"));
			writer.attribute("value", option.getString("OPTION_ID"));
			writer.attribute("type", "radio");
			// 如果ITEM_RESULT为空并且第一项 并且是必填项,则check
			if ("".equals(item.getString("ITEM_RESULT", "").trim())
					&& i == 0 && item.getString("NULLABLE", "1").equals("0")) {
				writer.attribute("checked", "true");

			} else if (item.getString("ITEM_RESULT", "").equals(
					option.getString("OPTION_ID"))) {
				// 回填时check选中的项目
				writer.attribute("checked", "true");
			}

			if (!"".equals(item.getString("ITEM_STYLE", ""))) {
				writer.attribute("style", item.getString("ITEM_STYLE"));
			}

			if ("2".equals(option.getString("OPTION_TYPE", ""))) {
				writer.end("input");
				writer.println();
				writer.printRaw(option.getString("OPTION_DESC"));

				writer.begin("input");
				writer
						.attribute("name", option.getString("ITEM_ID") + "_"
								+ option.getString("OPTION_ID"));
				writer.attribute("id", option.getString("ITEM_ID") + "_"
						+ option.getString("OPTION_ID"));
				writer.attribute("type", "text");
				writer.attribute("value", item.getString("ITEM_REMARK", ""));
				writer.attribute("class", "e_input e_input3");
				writer.attribute("maxsize", "100");
				writer.attribute("desc", option.getString("OPTION_DESC")
						+ "选项备注");
				writer.end("input");
				writer.println();
			} else {
				writer.end("input");
				writer.println();
				writer.printRaw(option.getString("OPTION_DESC"));
			}

			writer.end("label");
			writer.println();

			writer.end("li");
			writer.println();
		}
	}

	/**
	 * 绘制下拉列表框
	 * @param writer
	 * @param item
	 * @throws Exception
	 */
	private void rendSelect(IMarkupWriter writer, IData item)
			throws Exception {
		PageData pd = this.getPageData();
		DocumentBean bean = new DocumentBean(getConfig());
	
		IDataset options = bean.queryOptionsByItem(pd,
				item.getString("ITEM_ID"));
		if (options == null) {
			return;
		}

		// The select is written only when options exist. Its first option has an empty value and
		// acts as the placeholder, so leaving it selected submits an empty string.
		writer.begin("select");
		writer.attribute("name", item.getString("ITEM_ID"));
		writer.attribute("id", item.getString("ITEM_ID"));
		writer.attribute("desc", item.getString("ITEM_DESC"));
		writer.attribute("nullable", item.getString("NULLABLE", "1")
				.equals("1") ? "yes" : "no");
		if (!"".equals(item.getString("ITEM_STYLE", ""))) {
			writer.attribute("style", item.getString("ITEM_STYLE"));
		}
		writer.println();

		writer.begin("option");
		writer.attribute("value", "");
		writer.print("-----选择-----");
		writer.end("option");
		writer.println();

		for (int i = 0; i < options.size(); i++) {
			IData option = (IData) options.get(i);
			writer.begin("option");
			writer.attribute("value", option.getString("OPTION_ID"));
			// An empty result selects no option, so the placeholder stays shown.
			if (!"".equals(item.getString("ITEM_RESULT", ""))
					&& item.getString("ITEM_RESULT", "").equals(
							option.getString("OPTION_ID"))) {
				writer.attribute("selected", "selected");
			}
			writer.printRaw(option.getString("OPTION_DESC"));
			writer.end("option");
			writer.println();
		}

		writer.end("select");
		writer.println();
	}

	/**
	 * 绘制信息输入框
	 * @param writer
	 * @param item
	 * @throws Exception
	 */
	private void rendTextArea(IMarkupWriter writer, IData item)
			throws Exception {
		writer.begin("textarea");
		writer.attribute("id", item.getString("ITEM_ID"));
		writer.attribute("name", item.getString("ITEM_ID"));
		writer.attribute("desc", item.getString("ITEM_DESC"));
		writer.attribute("maxsize", "1024");
		writer.attribute("nullable", item.getString("NULLABLE", "1").equals(
				"1") ? "yes" : "no");
		if (!"".equals(item.getString("ITEM_STYLE", ""))) {
			writer.attribute("style", item.getString("ITEM_STYLE"));
		}
		// 设置value
		writer.print(item.getString("ITEM_RESULT"));
		writer.end("textarea");
		writer.println();
	}

	/**
	 * 绘制文本输入框
	 * @param writer
	 * @param item
	 * @throws Exception
	 */
	private void rendTextField(IMarkupWriter writer, IData item)
			throws Exception {
		writer.begin("input");
		writer.attribute("name", item.getString("ITEM_ID"));
		writer.attribute("id", item.getString("ITEM_ID"));
		writer.attribute("type", "text");
		writer.attribute("class", "e_input");
		writer.attribute("desc", item.getString("ITEM_DESC"));
		writer.attribute("value", item.getString("ITEM_RESULT"));
		writer.attribute("maxsize", "1024");
		writer.attribute("nullable", item.getString("NULLABLE", "1").equals(
				"1") ? "yes" : "no");
		if (!"".equals(item.getString("ITEM_STYLE", ""))) {
			writer.attribute("style", item.getString("ITEM_STYLE"));
		}
		writer.end("input");
		writer.println();
	}

	/**
	 * 绘制文本编辑框
	 * @param writer
	 * @param cycle
	 * @param item
	 * @throws Exception
	 */
	private void rendEditor(IMarkupWriter writer, IRequestCycle cycle,
			IData item) throws Exception {
		PageData pd = this.getPageData();
		DocumentBean bean = new DocumentBean(getConfig());
	
		IDataset options = bean.queryOptionsByItem(pd,
				item.getString("ITEM_ID"));
		// The queried options are only checked for null here. They gate whether the editor is
		// built but are not passed to it.
		if (options == null) {
			return;
		}

		// These settings go to the built editor as its configuration: description, a 200-character
		// limit and text data type.
		IData config = new DataMap();
		config.put("desc", "编辑器");
		config.put("maxsize", "200");
		config.put("datatype", "text");

		// The component is built on each render from a spec string made of the item id and the
		// editor type. For example, item "Q7" gives "Q7@wade:Editor". When the builder returns
		// null, nothing is written inside the wrapper div.
		IComponent editor = ComponentFactory.builderComponent(getPage(),
				getLocation(), getContainer(), getNamespace(), item
						.getString("ITEM_ID")
						+ "@wade:Editor", config);

		if (editor != null) {
			editor.render(writer, cycle);
		}
	}
}
