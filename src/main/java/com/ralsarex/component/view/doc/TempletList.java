/*
 * Template list page that works like the item list. It stores the condition and, on query, fetches
 * paged templates through DocumentBean.queryTemplets for the config in the condition's CONFIG key.
 */
package com.ralsarex.component.view.doc;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.doc.DocumentBean;

import org.apache.tapestry.IRequestCycle;

public abstract class TempletList extends DocumentBase
{
	public abstract void setCondition(IData condition);

	public abstract void setInfos(IDataset infos);

	public void setQueryCondition(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		IData condition = pd.getData("cond");
		condition.put("cond_EPARCHY_CODE", pd.getContext().getEpachyId());
		setCondition(condition);
		// queryTypes only sees the chosen class through TEMP_CLASS, so the copy has to come first.
		pd.setParameter("TEMP_CLASS", pd.getParameter("cond_TEMP_CLASS"));
		queryTypes(cycle);
	}

	public void queryTemplets(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		IData condition = pd.getData("cond", true);
		String config = (String) condition.get("CONFIG");
		DocumentBean bean = new DocumentBean(config);
		IDataset dataset = bean.queryTemplets(pd, condition, pd
				.getPagination());
		setInfos(dataset);
		setCondition(pd.getData("cond"));
		pd.setParameter("TEMP_CLASS", pd.getParameter("cond_TEMP_CLASS"));
		queryTypes(cycle);
	}

}
