/*
 * Page that lists files through UtilBean with pagination, in one of two modes chosen by
 * QUERY_TYPE. Deleting the checked files redirects back to queryFiles, with QUERY_TYPE kept in the
 * transfer data.
 */
package com.ralsarex.component.view.adm;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.adm.UtilBean;

import org.apache.tapestry.IRequestCycle;

public abstract class FileList extends AppPage
{
	public abstract void setInfos(IDataset infos);

	public void deleteFiles(IRequestCycle rc) throws Exception
	{
		PageData pd = getPageData();
		UtilBean bean = new UtilBean();
		bean.deleteFiles(pd, pd.getParameters("files"));
		// QUERY_TYPE is carried across the redirect so that the list reopens in the same mode.
		pd.setTransfer("QUERY_TYPE", pd.getParameter("QUERY_TYPE", "0"));
		redirectTo(getPageName(), "queryFiles");
	}

	public void queryFiles(IRequestCycle rc) throws Exception
	{
		PageData pd = getPageData();
		String query_type = pd.getParameter("QUERY_TYPE", "0");
		UtilBean bean = new UtilBean();
		// QUERY_TYPE "0" queries with "1" and "1" queries with "6"; any other value sets no list
		// but still passes the type on.
		if ("0".equals(query_type))
		{
			IDataset dataset = bean.queryFiles(pd, "1", pd.getPagination());
			setInfos(dataset);
		}
		else if ("1".equals(query_type))
		{
			IDataset dataset = bean.queryFiles(pd, "6", pd.getPagination());
			setInfos(dataset);
		}
		pd.setTransfer("QUERY_TYPE", query_type);
	}
}
