/*
 * List page for document items. setQueryCondition stores the search condition, and queryItems runs
 * DocumentBean.queryItems with pagination for the configured document and shows the results. Both
 * handlers then copy cond_TEMP_CLASS into TEMP_CLASS and call queryTypes.
 */
package com.ralsarex.component.view.doc;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.doc.DocumentBean;

import org.apache.tapestry.IRequestCycle;

public abstract class ItemList extends DocumentBase
{
	public abstract void setCondition(IData condition);

	public abstract void setInfos(IDataset infos);

	public void setQueryCondition(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		IData condition = pd.getData("cond");
		condition.put("cond_EPARCHY_CODE", pd.getContext().getEpachyId());
		setCondition(condition);
		// TEMP_CLASS must be set before queryTypes, because queryTypes reads it to decide whether
		// to reload the types.
		pd.setParameter("TEMP_CLASS", pd.getParameter("cond_TEMP_CLASS"));
		queryTypes(cycle);
	}

	public void queryItems(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		IData condition = pd.getData("cond", true);
		String config = (String) condition.get("CONFIG");
		DocumentBean bean = new DocumentBean(config);
		IDataset dataset = bean.queryItems(pd, pd.getData("cond", true), pd
				.getPagination());
		setInfos(dataset);
		setCondition(pd.getData("cond"));
		pd.setParameter("TEMP_CLASS", pd.getParameter("cond_TEMP_CLASS"));
		queryTypes(cycle);
	}

}
