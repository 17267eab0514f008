/*
 * Abstract page base that turns a configuration string into parameter names through
 * DocumentFactory and loads static lists from them. queryTypes reads the request's cond_CONFIG and
 * TEMP_CLASS parameters and fills the types property, which subclasses supply through setTypes.
 */
package com.ralsarex.component.view.doc;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.doc.DocumentFactory;
import com.ralsarex.component.util.Utility;

import org.apache.tapestry.IRequestCycle;

public abstract class DocumentBase extends AppPage
{
	public abstract void setTypes(IDataset types);

	public String getParamClass(String config) throws Exception
	{
		// A null config returns null without building a factory, and the other lookups below keep
		// the same guard.
		if (config == null)
			return null;
		DocumentFactory factory = new DocumentFactory(config);
		return factory.getParamClass();
	}

	public String getParamType(String config) throws Exception
	{
		if (config == null)
			return null;
		DocumentFactory factory = new DocumentFactory(config);
		return factory.getParamType();
	}

	public String getParamItemtype(String config) throws Exception
	{
		if (config == null)
			return null;
		DocumentFactory factory = new DocumentFactory(config);
		return factory.getParamItemtype();
	}

	public IDataset queryParamClass(String config) throws Exception
	{
		if (config == null)
			return null;
		return Utility.getStaticList(this, getParamClass(config));
	}

	public void queryTypes(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String config = pd.getParameter("cond_CONFIG");
		String temp_class = pd.getParameter("TEMP_CLASS");
		// When no class is chosen, types are left as they were; a null config passes a null type
		// name to getStaticList.
		if (temp_class != null && !"".equals(temp_class))
		{
			setTypes(Utility.getStaticList(this, getParamType(config), temp_class));
		}
	}

}
