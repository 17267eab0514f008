/*
 * Static helpers for pages that show code tables. Lookups in TD_S_STATIC run through BaseEntity
 * with the type, and optionally a data id or parent id, as bound parameters. Lookups in other
 * tables go through CommonBean. getSelection copies a dataset into KEY/NAME pairs and wraps them
 * in a Tapestry IPropertySelectionModel for drop-down lists.
 */
package com.ralsarex.webframework.tapestry.util;

import org.apache.log4j.Logger;
import org.apache.tapestry.form.IPropertySelectionModel;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.BaseEntity;
import com.ralsarex.dbframework.bean.CommonBean;
import com.ralsarex.webframework.tapestry.BaseData;

/**
 * 页面工具: 静态参数(TD_S_STATIC: TYPE_ID, DATA_ID, DATA_NAME, PDATA_ID)与表数据的编码转名称、
 * 列表和下拉选择模型。
 */
public class BaseUtil {

	protected static Logger log = Logger.getLogger(BaseUtil.class);
	protected static Common common = Common.getInstance();

	/**
	 * Every static query appends its own conditions to this select, with type_id always the first
	 * bound parameter.
	 */
	private static final String STATIC_SQL = "select TYPE_ID, DATA_ID, DATA_NAME, PDATA_ID from TD_S_STATIC where TYPE_ID = ?";

	/** 类型 type_id 的全部静态数据: DATA_ID -> DATA_NAME */
	public static IData getStaticData(BaseData pd, String type_id) throws Exception {
		IDataset list = getStaticList(pd, type_id);
		IData data = new DataMap();
		for (int i = 0; i < list.size(); i++) {
			// A later row with the same DATA_ID replaces an earlier one in the map.
			data.put(list.get(i, "DATA_ID"), list.get(i, "DATA_NAME"));
		}
		return data;
	}

	/** 静态数据的名称; 无此数据时为空串 */
	public static String getStaticValue(BaseData pd, String type_id, String data_id) throws Exception {
		IDataset list = new BaseEntity(pd).queryList(STATIC_SQL + " and DATA_ID = ?", new Object[] { type_id, data_id });
		// When several rows match, the first returned row is used.
		return list.isEmpty() ? "" : (String) list.get(0, "DATA_NAME");
	}

	/** 表 table_name 中 key = value 的行的 name 列; 无此行时为空串 */
	public static String getStaticValue(BaseData pd, String table_name, String key, String name, String value)
			throws Exception {
		return getStaticValue(pd, table_name, new String[] { key }, name, new String[] { value });
	}

	/** 表 table_name 中 keys[i] = values[i] 的行的 name 列; 无此行时为空串 */
	public static String getStaticValue(BaseData pd, String table_name, String[] keys, String name, String[] values)
			throws Exception {
		// keys must have at least one element, since keys[0] is read here; keys and values are
		// paired by index.
		IDataset list = new CommonBean().queryListByTable(pd, table_name, keys[0], name, keys, values);
		// The result column is read under name.toUpperCase(), so "staff_name" reads the key
		// STAFF_NAME.
		return list.isEmpty() ? "" : (String) list.get(0, name.toUpperCase());
	}

	public static IDataset getStaticList(BaseData pd, String type_id) throws Exception {
		// Ordered by DATA_ID, so lists come out in code order.
		return new BaseEntity(pd).queryList(STATIC_SQL + " order by DATA_ID", new Object[] { type_id });
	}

	/** 类型 type_id 中以 data_id 为上级的数据 */
	public static IDataset getStaticList(BaseData pd, String type_id, String data_id) throws Exception {
		// data_id is matched against PDATA_ID, not DATA_ID, so this returns the children of that
		// entry.
		return getStaticListByParent(pd, type_id, data_id);
	}

	public static IDataset getStaticListByParent(BaseData pd, String type_id, String pdata_id) throws Exception {
		return new BaseEntity(pd).queryList(STATIC_SQL + " and PDATA_ID = ? order by DATA_ID",
				new Object[] { type_id, pdata_id });
	}

	/** 下拉选择模型: 值取 key 列, 显示取 name 列; isfull 时首项为空值的"全部" */
	public static IPropertySelectionModel getSelection(IDataset dataset, String key, String name, boolean isfull) {
		// Options go into a new list, so rows later added to or removed from dataset do not change
		// the model.
		final IDataset options = new DatasetList();
		if (isfull) {
			IData all = new DataMap();
			all.put("KEY", "");
			all.put("NAME", "--全部--");
			options.add(all);
		}
		// A null dataset gives only the optional "all" entry.
		for (int i = 0; dataset != null && i < dataset.size(); i++) {
			IData option = new DataMap();
			// key and name are upper-cased to match the dataset's column keys, e.g. "data_id"
			// reads DATA_ID.
			option.put("KEY", dataset.get(i, key.toUpperCase()));
			option.put("NAME", dataset.get(i, name.toUpperCase()));
			options.add(option);
		}
		return new IPropertySelectionModel() {
			public int getOptionCount() {
				return options.size();
			}

			public Object getOption(int index) {
				// getOption and getValue both return the KEY, and translateValue returns the
				// submitted string unchanged, so the bound value is the KEY text.
				return options.get(index, "KEY");
			}

			public String getLabel(int index) {
				return (String) options.get(index, "NAME");
			}

			public String getValue(int index) {
				return (String) options.get(index, "KEY");
			}

			public Object translateValue(String value) {
				return value;
			}
		};
	}

	public static String getSysTime() {
		return common.getSysTime();
	}

	/** 登录表单按原文提交口令, 此处即原文 */
	public static String decodePasswd(String passwd) {
		return passwd;
	}
}
