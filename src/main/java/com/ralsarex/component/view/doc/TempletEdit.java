/*
 * Tapestry page listeners for templates follow the same pattern as item pages: CONFIG from the
 * "cond" group builds a DocumentBean, and update, delete and release pass TEMP_ID with the last
 * seen TEMP_STATUS so that a false result reports a concurrent change. The display listeners also
 * prepare item selection. inputTemplet and queryTemplet fill an "itemcond" filter with the context
 * eparchy code, status "2" and the template class, and queryItems later reads that same itemcond
 * group to list items that can be added. queryTemplet also loads the items already attached to the
 * template and marks the ones whose NULLABLE is "0".
 */
package com.ralsarex.component.view.doc;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.doc.DocumentBean;

import org.apache.tapestry.IRequestCycle;

/**
 * 这个是模板基础页面，用于初始化模板基础界面信息，“模板新增”、“模板修改”、“模板删除”、“模板发布”模板操作，“模板新增”、“模板查询”模板跳转操作
 */
abstract public class TempletEdit extends DocumentBase
{
	/**
	 * Page name of the template list, used by the "返回查询" button after a create.
	 */
	private String TEMPLET_LIST = "component.doc.TempletList";

	public abstract void setItemcond(IData data);

	public abstract void setInfo(IData info);

	public abstract void setAvailableItems(IDataset ds);

	public abstract void setSelectedItems(IDataset ds);

	public void createTemplet(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String config = (String)pd.getData("cond", true).get("CONFIG");
		
		DocumentBean bean = new DocumentBean(config);
		// The whole submitted page data becomes the template record, and the bean returns the new
		// template id, which is handed on as TEMP_ID.
		String temp_id = bean.createTemplet(pd, pd.getData());

		// 前台提示传值
		pd.setTransfer("TEMP_ID", temp_id);
		pd.setTransferData("cond");

		// The arrays line up by index to give the page, the listener method and the button label;
		// for example, "查看详情" reopens this page through queryTemplet.
		redirectToMsg("模板新增成功，选择【继续新增】跳转到[模板新增]页面，选择【查看详情】跳转到[模板详情]页面，选择【返回查询】跳转到[模板查询]页面",
			new String[] { getPageName(), getPageName(), TEMPLET_LIST },
			new String[] { "inputTemplet", "queryTemplet", "setQueryCondition" },
			new String[] { "继续新增", "查看详情", "返回查询" });
	}

	public void updateTemplet(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String temp_id = pd.getParameter("TEMP_ID");
		String temp_status = pd.getParameter("TEMP_STATUS");
		String config = (String)pd.getData("cond", true).get("CONFIG");
		
		DocumentBean bean = new DocumentBean(config);
		boolean flag = bean.updateTemplet(pd, pd.getData(), new String[]
			{ temp_id, temp_status });

		if (!flag)
		{
			common.error("修改失败，模板信息在此操作前已经被操作过");
		}

		// 前台提示传值
		pd.setTransfer("TEMP_ID", temp_id);
		pd.setTransferData("cond");

		redirectToMsg("模板修改成功，选择【查看详情】跳转到[模板详情]页面",
			new String[] { getPageName() },
			new String[] { "queryTemplet" },
			new String[] { "查看详情" });
	}

	public void deleteTemplet(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String temp_id = pd.getParameter("TEMP_ID");
		String temp_status = pd.getParameter("TEMP_STATUS");
		String config = (String)pd.getData("cond", true).get("CONFIG");
		
		DocumentBean bean = new DocumentBean(config);
		boolean flag = bean.deleteTemplet(pd, temp_id, temp_status);

		if (!flag)
			common.error("删除失败，模板信息在此操作前已经被操作过");
		// 前台提示传值
		pd.setTransferData("cond");

		redirectToMsg("模板删除成功");
	}

	public void releaseTemplet(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String temp_id = pd.getParameter("TEMP_ID");
		String temp_status = pd.getParameter("TEMP_STATUS");
		String config = (String)pd.getData("cond", true).get("CONFIG");

		DocumentBean bean = new DocumentBean(config);
		// "2" is the target status and temp_status is the status the page last saw.
		boolean flag = bean.modifyTempletStatus(pd, temp_id, "2", temp_status);

		if (!flag)
		{
			common.error("发布失败，模板信息在此操作前已经被操作过");
		}

		// 前台提示传值
		pd.setTransferData("cond");

		redirectToMsg("模板发布成功");
	}

	/** ****************************转发操作******************************************************* */
	public void inputTemplet(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String temp_class = pd.getParameter("cond_TEMP_CLASS");
		

		// The keys carry the itemcond_ prefix so the filter posts back as the itemcond group that
		// queryItems reads.
		IData itemcond = new DataMap();
		itemcond.put("itemcond_EPARCHY_CODE", pd.getContext().getEpachyId());
		itemcond.put("itemcond_ITEM_STATUS", "2");
		itemcond.put("itemcond_TEMP_CLASS", temp_class);
		
		setItemcond(itemcond);

		IData info = new DataMap();
		info.put("EPARCHY_CODE", pd.getContext().getEpachyId());
		info.put("TEMP_CLASS", temp_class);
		setInfo(info);
		// TEMP_CLASS is put in as a request parameter just before queryTypes so that the call sees
		// the class chosen on the list page.
		pd.setParameter("TEMP_CLASS", temp_class);
		queryTypes(cycle);
		pd.setTransferData("cond");
	}

	public void queryTemplet(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String temp_id = pd.getParameter("TEMP_ID");
		String config = (String)pd.getData("cond", true).get("CONFIG");
		
		DocumentBean bean = new DocumentBean(config);
		IData info = bean.queryTemplet(pd, temp_id);
		
		if (info == null)
		{
			common.error("您要查看的记录已不存在");
		}

		// The class comes from the stored template, not from the request, so the types and the
		// item filter match the record being viewed.
		String temp_class = (String)info.get("TEMP_CLASS");
	
		pd.setParameter("TEMP_CLASS", temp_class);
		queryTypes(cycle);

		IDataset selectedItems = bean.queryItemsByTemplet(pd, temp_id);
		StringBuffer nullables = new StringBuffer();

		// The loop builds a comma list of the ids of items whose NULLABLE is "0", and a missing
		// NULLABLE counts as "1"; items A(0), B(1) and C(0) give "A,C," with a trailing comma.
		for (int i = 0; i < selectedItems.size(); i++)
		{
			IData selectedItem = (IData)selectedItems.get(i);
			String item_id = (String)selectedItem.get("ITEM_ID");
			String nullable = (String)selectedItem.get("NULLABLE", "1");

			if (nullable.equals("0"))
			{
				nullables.append(item_id + ",");
			}
		}

		info.put("NULLABLES", nullables.toString());

		setSelectedItems(selectedItems);
		setInfo(info);

		IData itemcond = new DataMap();
		itemcond.put("itemcond_EPARCHY_CODE", pd.getContext().getEpachyId());
		itemcond.put("itemcond_ITEM_STATUS", "2");
		itemcond.put("itemcond_TEMP_CLASS", temp_class);
		

		setItemcond(itemcond);
		// 前台提示传值
		pd.setTransferData("cond");
	}

	public void queryItems(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String config = (String)pd.getData("cond", true).get("CONFIG");
		
		DocumentBean bean = new DocumentBean(config);
		// The filter comes from the itemcond fields, and ITEM_STATUS is forced to "2" whatever the
		// form sent, so only items with that status are offered.
		IData condition = pd.getData("itemcond", true);
		condition.put("ITEM_STATUS", "2");
		
		IDataset dataset = bean.queryItems(pd, condition, null);
		
		setAvailableItems(dataset);
	}
}
