/*
 * Tapestry page listeners create, update, delete, release and display item records. Each action
 * reads CONFIG from the "cond" request group, builds a DocumentBean with it and makes one bean
 * call with the page data. Update, delete and release send ITEM_ID together with the ITEM_STATUS
 * the page last saw, and a false result is reported as the record having been changed already.
 * Write actions then carry "cond" forward and redirect to a message page. inputItem and queryItem
 * fill the abstract properties for the form, and both use initItem for field layout.
 */
package com.ralsarex.component.view.doc;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.doc.DocumentBean;

import org.apache.tapestry.IRequestCycle;

/**
 * 这个是项目基础页面，用于初始化项目基础界面信息，“项目新增”、“项目修改”、“项目删除”、“项目发布”项目操作，“项目新增”、“项目查询”项目跳转操作
 */
abstract public class ItemEdit extends DocumentBase
{
	/**
	 * Page name of the item list, used as the target of the "返回查询" button after a create.
	 */
	private String ITEM_LIST = "component.doc.ItemList";

	/**
	 * The abstract setters are implemented outside this class, and the listener methods below push
	 * data through them for rendering.
	 */
	public abstract void setFieldConfigs(IDataset ds);

	public abstract void setOptionConfigs(IDataset ds);
	
	public abstract void setInfo(IData data);

	public abstract void setOptions(IDataset ds);
	
	public abstract void setOption(IData data);

	public void initItem(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		// CONFIG selects the DocumentBean configuration, and every action in this class reads it
		// this same way from the cond group.
		String config = (String)pd.getData("cond", true).get("CONFIG");
		
		DocumentBean bean = new DocumentBean(config);
		// The same query runs twice, with selector "1" feeding field configs and "2" feeding
		// option configs.
		IDataset itemConfigs = bean.queryItemConfigs(pd, "1");
		IDataset optionConfigs = bean.queryItemConfigs(pd, "2");
		setFieldConfigs(itemConfigs);
		setOptionConfigs(optionConfigs);
	}

	public void createItem(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String config = (String)pd.getData("cond", true).get("CONFIG");
		
		DocumentBean bean = new DocumentBean(config);
		// The whole submitted page data is passed as the record, and the bean returns the new item
		// id.
		String item_id = bean.createItem(pd, pd.getData());
	
		// 前台提示传值
		pd.setTransfer("ITEM_ID", item_id);
		// Carrying the cond group forward keeps CONFIG available to whichever page the user picks
		// next.
		pd.setTransferData("cond");

		// The three arrays line up by index, so index 0 pairs this page, inputItem and "继续新增", and
		// index 2 pairs ITEM_LIST, setQueryCondition and "返回查询".
		redirectToMsg("项目新增成功，选择【继续新增】跳转到[项目新增]页面，选择【查看详情】跳转到[项目详情]页面，选择【返回查询】跳转到[项目查询]页面",
			new String[] { getPageName(), getPageName(), ITEM_LIST },
			new String[] { "inputItem", "queryItem", "setQueryCondition" },
			new String[] { "继续新增", "查看详情", "返回查询" });
	}

	public void updateItem(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String item_id = pd.getParameter("ITEM_ID");
		String item_status = pd.getParameter("ITEM_STATUS");
		String config = (String)pd.getData("cond", true).get("CONFIG");
		
		DocumentBean bean = new DocumentBean(config);
		boolean flag = bean.updateItem(pd, pd.getData(), new String[]
			{ item_id, item_status });

		if (!flag)
		{
			common.error("修改失败，项目信息在此操作前已经被操作过");
		}

		// 前台提示传值
		pd.setTransfer("ITEM_ID", item_id);
		pd.setTransferData("cond");

		redirectToMsg("项目修改成功，选择【查看详情】跳转到[项目详情]页面",
			new String[] { getPageName() },
			new String[] { "queryItem" },
			new String[] { "查看详情" });
	}

	public void deleteItem(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String item_id = pd.getParameter("ITEM_ID");
		String item_status = pd.getParameter("ITEM_STATUS");
		String config = (String)pd.getData("cond", true).get("CONFIG");
		
		DocumentBean bean = new DocumentBean(config);
		boolean flag = bean.deleteItem(pd, item_id, item_status);

		if (!flag)
		{
			common.error("删除失败，项目信息在此操作前已经被操作过");
		}

		// 前台提示传值
		pd.setTransferData("cond");

		redirectToMsg("项目删除成功");
	}

	public void releaseItem(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String item_id = pd.getParameter("ITEM_ID");
		String item_status = pd.getParameter("ITEM_STATUS");
		String config = (String)pd.getData("cond", true).get("CONFIG");
		
		DocumentBean bean = new DocumentBean(config);
		// "2" is the new status and item_status is the status the page last saw, so the bean can
		// tell whether the record changed in between.
		boolean flag = bean.modifyItemStatus(pd, item_id, "2", item_status);

		if (!flag)
		{
			common.error("发布失败，项目信息在此操作前已经被操作过");
		}

		// 前台提示传值
		pd.setTransferData("cond");

		redirectToMsg("项目发布成功");
	}

	/** ****************************转发操作******************************************************* */
	public void inputItem(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		// Field configs load first, then the blank form is prefilled with the context's eparchy
		// code and the TEMP_CLASS taken from the cond fields.
		initItem(cycle);
		IData info = new DataMap();
		info.put("EPARCHY_CODE", pd.getContext().getEpachyId());
		info.put("TEMP_CLASS", pd.getParameter("cond_TEMP_CLASS"));
		setInfo(info);
		pd.setTransferData("cond");
	}

	public void queryItem(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String item_id = pd.getParameter("ITEM_ID");
		String config = (String)pd.getData("cond", true).get("CONFIG");
		
		DocumentBean bean = new DocumentBean(config);
		IData info = bean.queryItem(pd, item_id);
		
		if (info == null)
		{
			common.error("您要查看的记录已不存在");
		}

		setInfo(info);

		setOptions(bean.queryOptionsByItem(pd, item_id));

		// initItem runs after the record is loaded, so the form gets both the stored values and
		// the field and option configs.
		initItem(cycle);
		
		pd.setTransferData("cond");
	}
}
