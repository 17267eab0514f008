/*
 * Preview page that reads TEMP_ID and the condition's CONFIG, builds a DocumentBean for that
 * config, and stores the items it returns for the template.
 */
package com.ralsarex.component.view.doc;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.doc.DocumentBean;

import org.apache.tapestry.IRequestCycle;

public abstract class TempletPreview extends AppPage
{
	public abstract void setItems(IDataset items);

	public void queryItemsByTemplet(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String temp_id = pd.getParameter("TEMP_ID");
		String config = (String) pd.getData("cond", true).get("CONFIG");
		DocumentBean bean = new DocumentBean(config);
		setItems(bean.queryItemsByTemplet(pd, temp_id));
	}

}
