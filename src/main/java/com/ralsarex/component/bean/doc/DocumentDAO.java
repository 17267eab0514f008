/*
 * Builds and runs the SQL for document templates, their items, item options and the item results
 * stored for each document. Table names and the document-id column are not fixed in the SQL: each
 * method asks the DocumentFactory for them on every call, so the DAO's one set of queries serves
 * whichever table set the factory's config names. The expected order of use is to define items and
 * their options first, then link items to a template, then fill document items.
 * createDocumentItems reads the template's item list back through queryItemsByTemplet and takes
 * the values from the current page's request parameters.
 */
package com.ralsarex.component.bean.doc;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.dbframework.util.Parameter;

import java.util.Arrays;
import java.util.List;

public class DocumentDAO extends AppEntity {
	/**
	 * Supplies the configured table names and the document-id column. It also supplies the
	 * category that queryItems, queryTemplets and queryItemConfigs use as a filter.
	 */
	private DocumentFactory factory;
	
	public DocumentDAO(PageData pd, DocumentFactory factory) throws Exception {
		super(pd);
		this.factory = factory;
	}
	
	public DocumentDAO(PageData pd, String connName, DocumentFactory factory) throws Exception {
		super(pd, connName);
		this.factory = factory;
	}
	
	/**
	 * 修改指标状态
	 * @param item_id - 项目ID
	 * @param item_status - 项目状态
	 * @param old_item_status - 原项目状态
	 */
	public boolean modifyItemStatus(String item_id, String item_status, String old_item_status) throws Exception {
		// Values are added in the order the placeholders appear: new status, then item id. The
		// optional old status comes last because its clause is appended last.
		Parameter param = new Parameter();
		param.add(item_status);
		param.add(item_id);
		StringBuffer sql = new StringBuffer();
		sql.append("update " + factory.getItemName() + " set ITEM_STATUS = ?");
		sql.append(" where ITEM_ID = ?");
		// With an old status, the update only hits the row if it is still in that status, so two
		// competing changes cannot both succeed. For example, going from "1" to "2" with old "1"
		// fails if another user already set "2".
		if (old_item_status != null) {
			sql.append(" and ITEM_STATUS = ?");
			param.add(old_item_status);
		}
		int result = executeUpdate(sql.toString(), param);
		// False when no row matched: either the id does not exist or the status was no longer the
		// expected old one.
		return result != 0;
	}
	
	/**
	 * 根据条件获取项目
	 * @param param - 查询条件
	 * @return IDataset
	 */
	public IDataset queryItems(IData param, Pagination pagination) throws Exception {
		// This overwrites any TEMP_CATEGORY the caller put in param and changes the caller's map,
		// so results always stay within the factory's category.
		param.put("TEMP_CATEGORY", factory.getConfig());
		SQLParser parser = new SQLParser(param);
		// "where 1 = 1" lets every following condition start with "and".
		parser.addSQL("select item.* from " + factory.getItemName() + " item where 1 = 1");
		// CREATE_TIME is turned into a 'yyyy-mm-dd' string, so START_DATE, END_DATE and
		// CREATE_TIME must be passed in that format. Strings in that form compare in date order.
		parser.addSQL(" and to_char(item.CREATE_TIME, 'yyyy-mm-dd') >= :START_DATE");
		parser.addSQL(" and to_char(item.CREATE_TIME, 'yyyy-mm-dd') <= :END_DATE");
		parser.addSQL(" and to_char(item.CREATE_TIME, 'yyyy-mm-dd') = :CREATE_TIME");
		// Rows coded '0000' and rows for the context's province match, plus the caller's
		// EPARCHY_CODE.
		parser.addSQL(" and item.EPARCHY_CODE in ('0000', '" + pd.getContext().getProvinceId() + "', :EPARCHY_CODE)");
		parser.addSQL(" and item.TEMP_CATEGORY = :TEMP_CATEGORY");
		parser.addSQL(" and item.TEMP_CLASS = :TEMP_CLASS");
		parser.addSQL(" and item.TEMP_TYPE = :TEMP_TYPE");
		parser.addSQL(" and item.ITEM_TYPE = :ITEM_TYPE");
		parser.addSQL(" and item.ITEM_STATUS = :ITEM_STATUS");
		parser.addSQL(" and item.ITEM_DESC like '%' || :ITEM_DESC || '%'");
		// Groups by status, then shows the newest items first within each status.
		parser.addSQL(" order by item.ITEM_STATUS,item.CREATE_TIME desc");
		return queryList(parser, pagination);
	}
	
	/**
	 * 新增项目选项
	 * @param item_id - 项目ID
	 * @param option_ids - 选项ID
	 * @param option_descs - 选项描述
	 */
	public void createItemOptions(String item_id, String[] option_ids, String[] option_descs) throws Exception {
		String sql = "insert into " + factory.getItemOptionName() + "(ITEM_ID, OPTION_ID, OPTION_DESC) values(?, ?, ?)";
		// One batch row per option id, so option_descs needs at least option_ids.length entries.
		// Extra descriptions are ignored.
		Parameter[] params = new Parameter[option_ids.length];
		for (int i = 0; i < params.length; i++) {
			params[i] = new Parameter();
			params[i].add(item_id);
			params[i].add(option_ids[i]);
			params[i].add(option_descs[i]);
		}
		executeBatch(sql, params);
	}
	
	/**
	 * 删除项目选项
	 * @param item_id - 项目ID
	 */
	public void deleteItemOptions(String item_id) throws Exception {
		// Oracle accepts DELETE without FROM. This removes every option of the item, for example
		// before createItemOptions writes a new set.
		String sql = "delete " + factory.getItemOptionName() + " where ITEM_ID = ?";
		executeUpdate(sql, new Object[] { item_id });
	}
	
	/**
	 * 根据项目获取选项
	 * @param item_id - 项目ID
	 * @return IDataset
	 */
	public IDataset queryOptionsByItem(String item_id) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("select opt.* from " + factory.getItemOptionName() + " opt");
		sql.append(" where opt.ITEM_ID = ?");
		// Numeric ordering puts option "10" after "9", whereas string ordering would put it after
		// "1".
		sql.append(" order by to_number(opt.OPTION_ID)");
		return queryList(sql.toString(), new Object[] { item_id });
	}
	
	/**
	 * 修改模板状态
	 * @param temp_id - 模板ID
	 * @param temp_status - 模板状态
	 * @param old_temp_status - 原模板状态
	 */
	public boolean modifyTempletStatus(String temp_id, String temp_status, String old_temp_status) throws Exception {
		// Same ordering as modifyItemStatus: new status, id, then the optional old status,
		// matching the placeholders.
		Parameter param = new Parameter();
		param.add(temp_status);
		param.add(temp_id);
		StringBuffer sql = new StringBuffer();
		sql.append("update " + factory.getTempletName() + " set TEMP_STATUS = ?");
		sql.append(" where TEMP_ID = ?");
		if (old_temp_status != null) {
			sql.append(" and TEMP_STATUS = ?");
			param.add(old_temp_status);
		}
		int result = executeUpdate(sql.toString(), param);
		return result != 0;
	}
	
	/**
	 * 根据条件获取模板
	 * @param param - 查询条件
	 * @return IDataset
	 */
	public IDataset queryTemplets(IData param, Pagination pagination) throws Exception {
		// As in queryItems, this forces the factory's category onto the caller's map.
		param.put("TEMP_CATEGORY", factory.getConfig());
		SQLParser parser = new SQLParser(param);
		parser.addSQL("select temp.* from " + factory.getTempletName() + " temp where 1 = 1");
		parser.addSQL(" and to_char(temp.CREATE_TIME, 'yyyy-mm-dd') >= :START_DATE");
		parser.addSQL(" and to_char(temp.CREATE_TIME, 'yyyy-mm-dd') <= :END_DATE");
		parser.addSQL(" and to_char(temp.CREATE_TIME, 'yyyy-mm-dd') = :CREATE_TIME");
		parser.addSQL(" and temp.EPARCHY_CODE in ('0000', '" + pd.getContext().getProvinceId() + "', :EPARCHY_CODE)");
		parser.addSQL(" and temp.TEMP_CATEGORY = :TEMP_CATEGORY");
		parser.addSQL(" and temp.TEMP_CLASS = :TEMP_CLASS");
		parser.addSQL(" and temp.TEMP_TYPE = :TEMP_TYPE");
		parser.addSQL(" and temp.TEMP_STATUS = :TEMP_STATUS");
		parser.addSQL(" and temp.TEMP_NAME like '%' || :TEMP_NAME || '%'");
		// Sorts by status, then area code, then newest first.
		parser.addSQL(" order by temp.TEMP_STATUS,temp.EPARCHY_CODE,temp.CREATE_TIME desc");
		return queryList(parser, pagination);
	}
	
	/**
	 * 新增模板指标
	 * @param temp_id - 模板ID
	 * @param items - 指标ID
	 * @param nullable_items - 可空余指标ID
	 */
	public void createTempletItems(String temp_id, String[] items, String[] nullable_items) throws Exception {
		String sql = "insert into " + factory.getTempletItemName() + "(TEMP_ID, ITEM_ID, ITEM_IDX, NULLABLE) values(?, ?, ?, ?)";
		// nullable_items must not be null, since Arrays.asList rejects a null array. Pass an empty
		// array when no items are nullable.
		List nullableItems = Arrays.asList(nullable_items);
		Parameter[] params = new Parameter[items.length];
		for (int i = 0; i < params.length; i++) {
			params[i] = new Parameter();
			params[i].add(temp_id);
			params[i].add(items[i]);
			// The position in items becomes a 1-based ITEM_IDX, which queryItemsByTemplet later
			// sorts by. Items {"A","B"} get 1 and 2.
			params[i].add(String.valueOf(i + 1));
			// Items listed in nullable_items are written as "0" and all others as "1". With items
			// {"A","B"} and nullable {"B"}, A gets "1" and B gets "0".
			params[i].add(nullableItems.contains(items[i]) ? "0" : "1");
		}
		executeBatch(sql, params);
	}
	
	/**
	 * 删除模板指标
	 * @param temp_id - 模板ID
	 */
	public void deleteTempletItems(String temp_id) throws Exception {
		String sql = "delete " + factory.getTempletItemName() + " where TEMP_ID = ?";
		executeUpdate(sql, new Object[] { temp_id });
	}
	
	/**
	 * 根据模板获取指标
	 * @param temp_id - 模板ID
	 * @return IDataset
	 */
	public IDataset queryItemsByTemplet(String temp_id) throws Exception {
		StringBuffer sql = new StringBuffer();
		// The join returns each linked item's definition together with its link row, including
		// ITEM_IDX and NULLABLE.
		sql.append("select item.*, titem.* from " + factory.getItemName() + " item, " + factory.getTempletItemName() + " titem");
		sql.append(" where item.ITEM_ID = titem.ITEM_ID");
		sql.append(" and titem.TEMP_ID = ?");
		sql.append(" order by titem.ITEM_IDX");
		return queryList(sql.toString(), new Object[] { temp_id });
	}
	
	/**
	 * 新增文档指标
	 * @param temp_id - 模板ID
	 * @param doc_id - 文档ID
	 */
	public void createDocumentItems(String temp_id, String doc_id) throws Exception {
		String sql = "insert into " + factory.getDocumentItemName() + "(" + factory.getDocId() + ", ITEM_ID, ITEM_RESULT, ITEM_REMARK) values(?, ?, ?, ?)";
		// One batch row per item linked to the template, in ITEM_IDX order. The request values are
		// read by each ITEM_ID.
		IDataset items = queryItemsByTemplet(temp_id);
		Parameter[] params = new Parameter[items.size()];
		for (int i = 0; i < params.length; i++) {
			String item_id = (String) ((IData) items.get(i)).get("ITEM_ID");
			// The request parameter named by the item id holds the chosen values, possibly more
			// than one.
			String[] item_result = pd.getParameters(item_id);
			String item_remark = "";
			// For each value v, the remark comes from parameter "<item_id>_v", and the last
			// non-empty one wins. With values ["2","3"], where A1_2 is "" and A1_3 is "other", the
			// remark becomes "other".
			for (int j = 0; j < item_result.length; j++) {
				String temp = pd.getParameter(item_id + "_" + item_result[j], "");
				if (!"".equals(temp)) {
					item_remark = temp;
				}
			}
			params[i] = new Parameter();
			params[i].add(doc_id);
			params[i].add(item_id);
			params[i].add(common.getStrByArray(item_result));
			params[i].add(item_remark);
		}
		executeBatch(sql, params);
	}
	
	/**
	 * 删除文档指标
	 * @param doc_id - 文档ID
	 */
	public void deleteDocumentItems(String doc_id) throws Exception {
		// The id column name comes from config, so the delete matches the column
		// createDocumentItems wrote.
		String sql = "delete " + factory.getDocumentItemName() + " where " + factory.getDocId() + " = ?";
		executeUpdate(sql, new Object[] { doc_id });
	}
	
	/**
	 * 根据文档获取指标
	 * @param doc_id - 文档ID
	 * @return IDataset
	 */
	public IDataset queryItemsByDocument(String doc_id) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("select ditem.* from " + factory.getDocumentItemName() + " ditem");
		sql.append(" where ditem." + factory.getDocId() + " = ?");
		return queryList(sql.toString(), new Object[] { doc_id });
	}
	
	/**
	 * 根据类型获取指标配置
	 * @param conf_type - 配置类型
	 * @return IDataset
	 */
	public IDataset queryItemConfigs(String conf_type) throws Exception {
		StringBuffer sql = new StringBuffer();
		// This table name is fixed rather than taken from the factory. Rows are separated by
		// CONF_CATEGORY instead.
		sql.append("select * from TD_S_ITEM_CONFIG");
		sql.append(" where CONF_CATEGORY = ?");
		sql.append(" and CONF_TYPE = ?");
		sql.append(" order by CONF_IDX");
		// The factory's config is the category, so only configs of the current document setup are
		// returned.
		return queryList(sql.toString(), new Object[] { factory.getConfig(), conf_type });
	}
	
}
