/*
 * Holds one config key and derives from it the table and column names that DocumentDAO builds its
 * SQL with. Each lookup reads the setting "document/<config>/<name>", so changing the key switches
 * to a whole different set of tables. The string constants give the status, type, layout and flag
 * codes that are stored in those tables. The static getItemConfigs expands the packed CONF_PARAM
 * text of each config row into separate fields.
 */
package com.ralsarex.component.bean.doc;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppFactory;

public class DocumentFactory extends AppFactory {
	
	// 模板状态：（1-可编辑；2-已启用；3-已失效）
	public static final String TEMPLET_STATUS_EDITABLE = "1";
	public static final String TEMPLET_STATUS_RELEASE = "2";
	public static final String TEMPLET_STATUS_DISUSE = "3";
	
	// 项目类型：（1-文本输入框；2-多行文本框；3-下拉框；4-复选框；5-单选框；6-编辑框）
	public static final String ITEM_TYPE_TEXTFIELD = "1";
	public static final String ITEM_TYPE_TEXTAREA = "2";
	public static final String ITEM_TYPE_SELECT = "3";
	public static final String ITEM_TYPE_CHECKBOX = "4";
	public static final String ITEM_TYPE_RADIOBOX = "5";
	public static final String ITEM_TYPE_EDITOR = "6";
	
	// 项目布局：（1-水平；2-垂直）
	public static final String ITEM_LAYOUT_HORIZONTAL = "1";
	public static final String ITEM_LAYOUT_VERTICAL = "2";
	
	// 项目全选：（0-否；1-是）
	public static final String ITEM_CHECKED_ALL_NO = "0";
	public static final String ITEM_CHECKED_ALL_YES = "1";
	
	// 项目状态：（1-可编辑；2-已启用；3-已失效）
	public static final String ITEM_STATUS_EDITABLE = "1";
	public static final String ITEM_STATUS_RELEASE = "2";
	public static final String ITEM_STATUS_DISUSE = "3";
	
	// 模板项目可空余：（0-否；1-是）
	public static final String TEMPLET_ITEM_NULLABLE_NO = "0";
	public static final String TEMPLET_ITEM_NULLABLE_YES = "1";
	
	// 指标配置类型：（1-指标域配置；2-指标自定义配置）
	public static final String ITEM_CONFIG_TYPE_FIELD = "1";
	public static final String ITEM_CONFIG_TYPE_OPTION = "2";
	// 指标配置项目类型：（1-普通；2-文本项目类型）
	public static final String OPTION_TYPE_NORMAL = "1";
	public static final String OPTION_TYPE_TEXTFIELD = "2";
	
	/**
	 * Key naming the settings group used by every getter below, and also used by DocumentDAO as
	 * the category filter value.
	 */
	private String config;
	
	public DocumentFactory() throws Exception {
		// With no key given, the key itself is read from the "document/default" setting.
		config = common.getConfig("document/default");
	}
	
	public DocumentFactory(String config) throws Exception {
		this.config = config;
	}
	
	public String getConfig() throws Exception {
		return config;
	}
	
	public String getTempletName() throws Exception {
		// For config "demo" this reads "document/demo/templet". The getters below follow the same
		// pattern with other final names.
		return common.getConfig("document/" + config + "/templet");
	}
	
	public String getItemName() throws Exception {
		return common.getConfig("document/" + config + "/item");
	}
	
	public String getItemOptionName() throws Exception {
		return common.getConfig("document/" + config + "/item_option");
	}
	
	public String getTempletItemName() throws Exception {
		return common.getConfig("document/" + config + "/templet_item");
	}
	
	public String getDocumentName() throws Exception {
		return common.getConfig("document/" + config + "/document");
	}
	
	public String getDocumentItemName() throws Exception {
		return common.getConfig("document/" + config + "/document_item");
	}
	
	public String getDocId() throws Exception {
		return common.getConfig("document/" + config + "/doc_id");
	}
	
	public String getDocStatus() throws Exception {
		return common.getConfig("document/" + config + "/doc_status");
	}
	
	public String getParamClass() throws Exception {
		return common.getConfig("document/" + config + "/class_param");
	}
	
	public String getParamType() throws Exception {
		return common.getConfig("document/" + config + "/type_param");
	}
	
	public String getParamItemtype() throws Exception {
		// Unlike the other getters, this one passes "ITEM_ITEMTYPE" as a second argument to
		// common.getConfig.
		return common.getConfig("document/" + config + "/itemtype_param", "ITEM_ITEMTYPE");
	}
	
	/**
	 * Changes each row in place and returns the same dataset. A row whose CONF_PARAM is "a=1;b"
	 * gains a="1" and b="". Rows without CONF_PARAM, or with it null or empty, are left as they
	 * were.
	 */
	public static IDataset getItemConfigs(IDataset dataset) throws Exception {
		for (int i = 0; i < dataset.size(); i++) {
			IData data = (IData) dataset.get(i);
			String[] names = data.getNames();
			for (int j = 0; j < names.length; j++) {
				if ("CONF_PARAM".equals(names[j])) {
					String conf_param = (String) data.get(names[j]);
					if (conf_param != null && !"".equals(conf_param)) {
						// Split drops trailing empty pieces, so "a=1;" yields only "a=1". An empty
						// piece in the middle, as in "a=1;;b", adds an entry with an empty key.
						String[] params = conf_param.split(";");
						for (int k = 0; k < params.length; k++) {
							String param = params[k];
							String[] pair = param.split("=");
							// Only the text between the first and second "=" is kept. "k=x=y"
							// stores k="x", and a piece with no "=" stores its whole text with an
							// empty value.
							data.put(pair[0], pair.length > 1 ? pair[1] : "");
						}
					}
					// Stops scanning the names once CONF_PARAM is handled. The names array was
					// read before any entries were added, so the new keys are not scanned.
					break;
				}
			}
		}
		return dataset;
	}
	
}
