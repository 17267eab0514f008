/*
 * Manages configurable check items with their options, templates that group items, and documents
 * built from a template. The factory field supplies table names, the document id column, the
 * category value and status constants, so one bean works with whichever configuration it was built
 * with. Each method opens its own DocumentDAO: on sdcen1 for items, templates and configs, and
 * without a connection name for documents. Parent rows are written before their child rows.
 * Updates rebuild the children by deleting them and creating them again from the submitted data.
 * Deletes remove the children only after the parent delete reports success.
 */
package com.ralsarex.component.bean.doc;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.util.Pagination;

/**
 * 文档管理系统公共方法管理类
 * 支持按应用配置信息综合管理实际配置的文档对象
 * 支持实现的文档对象操作包括：
 * 模板管理
 *   1. 创建模板；2. 修改模板；3. 删除模板；4. 查看模板；5. 查看模板列表；
 * 检查项管理
 *   1. 创建检查项；2. 修改检查项；3. 删除检查项；4. 查看检查项；5. 查看检查项列表；
 * 规范文档管理
 *   1. 创建规范检查文档；2. 修改规范检查文档；3. 删除规范检查文档；4. 查看规范检查文档；
 * 
 */

public class DocumentBean extends AppBean
{
	/*文档配置信息*/
	private DocumentFactory factory;
	
	/**
	 * The factory built here fixes every table name and category this bean uses for its whole
	 * life.
	 */
	public DocumentBean() throws Exception
	{
		factory = new DocumentFactory();
	}
	
	public DocumentBean(String config) throws Exception
	{
		factory = new DocumentFactory(config);
	}
	
	/**
	 * Returns the new ITEM_ID. All generated and stamped fields are written into the caller's map,
	 * which is then inserted as is and passed on to createItemOptions.
	 */
	public String createItem(PageData pd, IData data) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		/*检查项编码不能重复*/
		String item_code = (String)data.get("ITEM_CODE");
		// An empty code skips the duplicate check. A code already present in the item table is
		// reported through common.error before anything is written.
		if (item_code != null && !"".equals(item_code))
		{
			IData item = dao.queryByPK(factory.getItemName(), new String[]{"ITEM_CODE"}, new String[]{item_code});
			if (item != null)
			{
				common.error("项目编码已经存在");
			}
		}
		/*自动生成检查项ID*/
		String item_id = dao.getSequence("SEQ_ITEM_ID");
		// The sequence is drawn after the code check, so a rejected code draws no id.
		data.put("ITEM_ID", item_id);
		/*添加分类信息*/
		data.put("TEMP_CATEGORY", factory.getConfig());
		data.put("ITEM_STATUS", DocumentFactory.ITEM_STATUS_EDITABLE);
		data.put("CREATE_STAFF_ID", pd.getContext().getStaffId());
		data.put("CREATE_TIME", common.getSysTime());
		data.put("DEPART_ID", pd.getContext().getDeptId());
		data.put("CITY_CODE", pd.getContext().getCityId());
		/**写入数据**/
		dao.insert(factory.getItemName(), data);
		/**创建检查项选项**/
		this.createItemOptions(pd, data);
		
		return item_id;
	}

	public boolean updateItem(PageData pd, IData data) throws Exception
	{
		return this.updateItem(pd, data, null);
	}
	
	public boolean updateItem(PageData pd, IData data, String[] values) throws Exception
	{
		// When values is given, the lookup and the update both match ITEM_ID and ITEM_STATUS, in
		// that order. For example, values {"12","0"} only touches item 12 while its status is "0".
		// Otherwise the primary key in data is used.
		String[] keys = (values == null?null:new String[]{"ITEM_ID", "ITEM_STATUS"});
		String item_code = (String)data.get("ITEM_CODE");
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		
		IData item = (keys == null?dao.queryByPK(factory.getItemName(), data):dao.queryByPK(factory.getItemName(), keys, values));
		if (item == null)
		{
			return false;
		}
		String old_item_code = (String)item.get("ITEM_CODE");
		
		// Only a change to a different non-empty code is checked. Resubmitting the item's own
		// code, or clearing it, is not reported as a duplicate.
		if (item_code != null && !"".equals(item_code) && old_item_code != null && !"".equals(old_item_code) && !item_code.equals(old_item_code))
		{
			/*项目编码如果和现有项目编码重复则不能保存*/
			IData params = dao.queryByPK(factory.getItemName(), new String[]{"ITEM_CODE"}, new String[]{item_code});
			if (params != null) 
			{
				common.error("项目编码已经存在");
			}
		}
		
		// Submitted fields overwrite the stored row. The creator fields and CREATE_TIME are then
		// stamped with the current user and time, so they end up recording the last editor.
		item.putAll(data);
		item.put("CREATE_STAFF_ID", pd.getContext().getStaffId());
		item.put("CREATE_TIME", common.getSysTime());
		item.put("DEPART_ID", pd.getContext().getDeptId());
		item.put("CITY_CODE", pd.getContext().getCityId());
		
		if (!dao.update(factory.getItemName(), item, keys, values))
		{
			return false;
		}
				
		// Options are rebuilt from data, not from the merged item, so data itself must carry
		// ITEM_ID and ITEM_TYPE.
		this.deleteItemOptions(pd, data);
		this.createItemOptions(pd, data);
		
		return true;
	}

	public boolean deleteItem(PageData pd, String item_id) throws Exception
	{
		return this.deleteItem(pd, item_id, null);
	}
	
	public boolean deleteItem(PageData pd, String item_id, String item_status) throws Exception
	{
		// With item_status, the delete must match both ITEM_ID and ITEM_STATUS. Without it, keys
		// is null and data holds only ITEM_ID.
		String[] keys = (item_status == null?null:new String[]{"ITEM_ID", "ITEM_STATUS"});
		
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		
		IData data = new DataMap();
		data.put("ITEM_ID", item_id);
		if (item_status != null)
		{
			data.put("ITEM_STATUS", item_status);
		}
		if (!dao.delete(factory.getItemName(), data, keys))
		{
			return false;
		}	
		/**删除检查项的所有选项数据**/
		this.deleteItemOptions(pd, data);
		
		return true;
	}

	/**
	 * Option fields arrive as parallel arrays in data, indexed by option position: OPTION_ID,
	 * OPTION_DESC, and one array per type-2 config CONF_NAME. Every array must be at least as long
	 * as OPTION_ID.
	 */
	public void createItemOptions(PageData pd, IData data) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		
		String item_id = (String)data.get("ITEM_ID");
		String item_type = (String)data.get("ITEM_TYPE");
		
		// Only item types 3, 4 and 5 produce option rows; any other type writes nothing.
		if (item_type.equals("3") || item_type.equals("4") || item_type.equals("5"))
		{
			IData optionExpands = new DataMap();
			IDataset optionConfigs =  this.queryItemConfigs(pd, "2");
			for (int i = 0; i < optionConfigs.size(); i++)
			{
				IData optionConfig = (IData)optionConfigs.get(i);
				String conf_name = (String)optionConfig.get("CONF_NAME");
				optionExpands.put(conf_name, common.getValues(data.get(conf_name)));
			}
			String[] optionIds = common.getValues(data.get("OPTION_ID"));
			String[] optionDescs = common.getValues(data.get("OPTION_DESC"));
			// OPTION_TYPE here is a single option id, trimmed, that marks which option is the
			// text-field option.
			String optionCheck = data.getString("OPTION_TYPE", "").trim();
			IDataset options = new DatasetList();
			/*加入每一个选项的值*/
			for (int i = 0 ; i < optionIds.length; i++)
			{
				IData option = new DataMap();
				option.put("ITEM_ID", item_id);
				option.put("OPTION_ID", optionIds[i]);
				option.put("OPTION_DESC", optionDescs[i]);
				if (item_type.equals("4") || item_type.equals("5"))
				{
					// For example, ids {"A","B","C"} with OPTION_TYPE "C" mark C as the text field
					// and A and B as normal. Type 3 options get no OPTION_TYPE.
					option.put("OPTION_TYPE", optionIds[i].trim().equals(optionCheck)?DocumentFactory.OPTION_TYPE_TEXTFIELD:DocumentFactory.OPTION_TYPE_NORMAL);
				}
				String[] optionExpandNames = optionExpands.getNames();
				for(int j = 0; j < optionExpandNames.length; j++)
				{
					// The expand value at the same index i as the option id is used, keeping each
					// config column aligned with its option.
					option.put(optionExpandNames[j], ((String[])optionExpands.get(optionExpandNames[j]))[i]);
				}
				options.add(option);
			}
			// All option rows of the item go to the DAO in a single insert call.
			dao.insert(factory.getItemOptionName(), options);
		}
		
	}
	
	public void deleteItemOptions(PageData pd, IData data) throws Exception
	{
		// Only ITEM_ID is read from data.
		String item_id = (String)data.get("ITEM_ID");
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		dao.deleteItemOptions(item_id);
	}
	
	public boolean modifyItemStatus(PageData pd, String item_id, String item_status) throws Exception
	{
		return this.modifyItemStatus(pd, item_id, item_status, null);
	}
	
	/**
	 * old_item_status is handed to the DAO unchanged; the shorter overload passes null.
	 */
	public boolean modifyItemStatus(PageData pd, String item_id, String item_status, String old_item_status) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		return dao.modifyItemStatus(item_id, item_status, old_item_status);
	}
	
	public IData queryItem(PageData pd, String item_id) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		
		IData data = new DataMap();
		data.put("ITEM_ID", item_id);
		
		// The lookup uses ITEM_ID alone.
		return dao.queryByPK(factory.getItemName(), data);
	}
	
	public IDataset queryItems(PageData pd, IData param, Pagination pagination) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		return dao.queryItems(param, pagination);
	}
	
	public IDataset queryOptionsByItem(PageData pd, String item_id) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		return dao.queryOptionsByItem(item_id);
	}
	
	/**
	 * Works like createItem but without a code check. It takes a new TEMP_ID from SEQ_TEMP_ID and
	 * stamps category, editable status, creator, time, department and city into data. It then
	 * inserts the template and creates its item links from the SELECTED_ITEM and NULLABLE_ITEM
	 * arrays in data.
	 */
	public String createTemplet(PageData pd, IData data) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		/*自动生成模板ID*/
		String temp_id = dao.getSequence("SEQ_TEMP_ID");
		data.put("TEMP_ID", temp_id);
		/*自动添加分类*/
		data.put("TEMP_CATEGORY", factory.getConfig());
		data.put("TEMP_STATUS", DocumentFactory.TEMPLET_STATUS_EDITABLE);
		data.put("CREATE_STAFF_ID", pd.getContext().getStaffId());
		data.put("CREATE_TIME", common.getSysTime());
		data.put("DEPART_ID", pd.getContext().getDeptId());
		data.put("CITY_CODE", pd.getContext().getCityId());
		/**写入数据**/
		dao.insert(factory.getTempletName(), data);
		/**写入数据**/
		dao.createTempletItems(temp_id, common.getValues(data.get("SELECTED_ITEM")), common.getValues(data.get("NULLABLE_ITEM")));

		return temp_id;
	}
	
	public boolean updateTemplet(PageData pd, IData data) throws Exception
	{
		return this.updateTemplet(pd, data, null);
	}
	
	public boolean updateTemplet(PageData pd, IData data, String[] values) throws Exception
	{
		// Unlike updateItem, no stored row is read or merged: data itself goes to save, with the
		// stamps written into the caller's map.
		String[] keys = (values == null?null:new String[]{"TEMP_ID", "TEMP_STATUS"});
		
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		data.put("CREATE_STAFF_ID", pd.getContext().getStaffId());
		data.put("CREATE_TIME", common.getSysTime());
		data.put("DEPART_ID", pd.getContext().getDeptId());
		data.put("CITY_CODE", pd.getContext().getCityId());
		/**保存数据**/
		if (!dao.save(factory.getTempletName(), data, keys, values))
		{
			return false;
		}
		// Item links are replaced using TEMP_ID from data, so data must hold it even when values
		// pick the row.
		String temp_id = (String)data.get("TEMP_ID");
		dao.deleteTempletItems(temp_id);
		dao.createTempletItems(temp_id, common.getValues(data.get("SELECTED_ITEM")), common.getValues(data.get("NULLABLE_ITEM")));
		
		return true;
	}
	
	public boolean deleteTemplet(PageData pd, String temp_id, String temp_status) throws Exception
	{
		// With temp_status, the delete matches TEMP_ID and TEMP_STATUS; otherwise it matches
		// TEMP_ID alone.
		String[] keys = (temp_status == null?null:new String[]{"TEMP_ID", "TEMP_STATUS"});
		
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		IData data = new DataMap();
		data.put("TEMP_ID", temp_id);
		if (temp_status != null) 
		{
			data.put("TEMP_STATUS", temp_status);
		}
		if (!dao.delete(factory.getTempletName(), data, keys))
		{
			return false;
		}	
		dao.deleteTempletItems(temp_id);
		
		return true;
	}
	
	public boolean modifyTempletStatus(PageData pd, String temp_id, String temp_status) throws Exception
	{
		return this.modifyTempletStatus(pd, temp_id, temp_status, null);
	}
	
	public boolean modifyTempletStatus(PageData pd, String temp_id, String temp_status, String old_temp_status) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		return dao.modifyTempletStatus(temp_id, temp_status, old_temp_status);
	}
	
	public IData queryTemplet(PageData pd, String temp_id) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		
		IData data = new DataMap();
		data.put("TEMP_ID", temp_id);
		
		return dao.queryByPK(factory.getTempletName(), data);
	}
	
	public IDataset queryTemplets(PageData pd, IData param, Pagination pagination) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		return dao.queryTemplets(param, pagination);
	}
	
	/**
	 * Lists released templates of one type with no paging, since pagination is null.
	 */
	public IDataset queryTemplets(PageData pd, String temp_type) throws Exception
	{
		IData param = new DataMap();
		param.put("TEMP_STATUS", DocumentFactory.TEMPLET_STATUS_RELEASE);
		param.put("TEMP_TYPE", temp_type);
		return queryTemplets(pd, param, null);
	}
	
	public IDataset queryItemsByTemplet(PageData pd, String temp_id) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		return dao.queryItemsByTemplet(temp_id);
	}
	
	/**
	 * The document id is read from data under the column name the factory gives.
	 */
	public void createDocument(PageData pd, IData data) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, factory);
		String temp_id = (String)data.get("TEMP_ID");
		String doc_id = (String)data.get(factory.getDocId());
		// The creator fields are stamped only when the page has a context; CREATE_TIME is always
		// set.
		if (pd.getContext() != null)
		{
			data.put("CREATE_STAFF_ID", pd.getContext().getStaffId());
			data.put("DEPART_ID", pd.getContext().getDeptId());
			data.put("CITY_CODE", pd.getContext().getCityId());
			data.put("EPARCHY_CODE", pd.getContext().getEpachyId());
		}
		data.put("CREATE_TIME", common.getSysTime());

		dao.insert(factory.getDocumentName(), data);
		/*只有在指定模板的情况下才自动添加文档项内容*/
		if (temp_id != null && !"".equals(temp_id))
		{
			/**写入数据**/
			dao.createDocumentItems(temp_id, doc_id);
		}
	}
	
	/**
	 * Passing null keys makes the lookup use the primary key in data.
	 */
	public boolean updateDocument(PageData pd, IData data) throws Exception
	{
		return updateDocument(pd, data, null, null);
	}
	
	public boolean updateDocument(PageData pd, IData data, String[] keys, String[] values) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, factory);

		IData document = (keys == null?dao.queryByPK(factory.getDocumentName(), data):dao.queryByPK(factory.getDocumentName(), keys, values));
		
		if (document == null)
		{
			return false;
		}
		document.putAll(data);
		// The id and TEMP_ID are read after the merge, so submitted values take precedence over
		// stored ones.
		String doc_id = (String)document.get(factory.getDocId());
		String temp_id = (String)document.get("TEMP_ID");
		/**保存数据**/
		if (!dao.update(factory.getDocumentName(), document, keys, values))
		{
			return false;
		}
		// Document items are deleted and recreated from the template each time the update
		// succeeds.
		dao.deleteDocumentItems(doc_id);
		dao.createDocumentItems(temp_id, doc_id);
		
		return true;
	}
	
	/**
	 * keys and values pair by index, so values must be at least as long as keys. The item cleanup
	 * takes the document id from these pairs, so it gets null when keys omit the factory's id
	 * column.
	 */
	public boolean deleteDocument(PageData pd, String[] keys, String[] values) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, factory);
		IData data = new DataMap();
		for(int i = 0; i < keys.length; i++)
		{
			data.put(keys[i], values[i]);
		}
		String doc_id = (String)data.get(factory.getDocId());
		if (!dao.delete(factory.getDocumentName(), data, keys))
		{
			return false;
		}	
		dao.deleteDocumentItems(doc_id);
		
		return true;
	}
	
	public IData queryDocument(PageData pd, IData data) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, factory);
		return dao.queryByPK(factory.getDocumentName(), data);
	}
	
	/**
	 * Builds a lookup map from the paired arrays and delegates to the map form.
	 */
	public IData queryDocument(PageData pd, String[] keys, String[] values) throws Exception
	{
		IData data = new DataMap();
		for(int i = 0; i < keys.length; i++)
		{
			data.put(keys[i], values[i]);
		}
		return this.queryDocument(pd, data);
	}
	
	/**
	 * Returns the template's items with each document answer attached. First it indexes every
	 * document item's ITEM_RESULT and ITEM_REMARK under keys such as "17_ITEM_RESULT" for ITEM_ID
	 * 17. It then copies them onto the template item with the same id. Template items without an
	 * answer get null, and answers for items absent from the template are left out.
	 */
	public IDataset queryItemsByDocument(PageData pd, String temp_id, String doc_id) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, factory);
		IDataset ditems = dao.queryItemsByDocument(doc_id);
		IData result = new DataMap();
		for (int i = 0; i < ditems.size(); i++)
		{
			IData ditem = (IData)ditems.get(i);
			result.put(ditem.get("ITEM_ID") + "_ITEM_RESULT", ditem.get("ITEM_RESULT"));
			result.put(ditem.get("ITEM_ID") + "_ITEM_REMARK", ditem.get("ITEM_REMARK"));
		}
		IDataset titems = dao.queryItemsByTemplet(temp_id);
		for (int i = 0; i < titems.size(); i++)
		{
			IData titem = (IData)titems.get(i);
			titem.put("ITEM_RESULT", result.get(titem.get("ITEM_ID") + "_ITEM_RESULT"));
			titem.put("ITEM_REMARK", result.get(titem.get("ITEM_ID") + "_ITEM_REMARK"));
		}
		return titems;
	}
		
	/**
	 * The raw config rows of conf_type are passed through DocumentFactory.getItemConfigs before
	 * returning. createItemOptions asks for type "2" and reads CONF_NAME from each entry.
	 */
	public IDataset queryItemConfigs(PageData pd, String conf_type) throws Exception
	{
		DocumentDAO dao = new DocumentDAO(pd, "sdcen1", factory);
		IDataset configs = dao.queryItemConfigs(conf_type);
		return DocumentFactory.getItemConfigs(configs);
	}
}
