/*
 * Lists the child catalogs of one parent catalog and saves edits to them. submitCatalogs decodes
 * the posted rows, hands them to CatalogBean, then calls queryCatalogs so the page shows the list
 * again for the same PARENT_CATA_ID.
 */
package com.ralsarex.component.view.cata;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.cata.CatalogBean;

import org.apache.tapestry.IRequestCycle;

/**
 * 主目录。编辑页面
 */


public abstract class CatalogList extends AppPage
{
	public abstract void setInfos(IDataset infos);

	/**
	 * 查询子目录集合
	 * @param cycle
	 * @throws Exception
	 */
	public void queryCatalogs(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		CatalogBean bean = new CatalogBean();
		IDataset dataset = bean.queryCatalogsByParent(pd, pd
				.getParameter("PARENT_CATA_ID"));
		setInfos(dataset);
		pd.setTransfer("PARENT_CATA_ID");
	}

	/**
	 * 提交子目录数据
	 * @param cycle
	 * @throws Exception
	 */
	public void submitCatalogs(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String parent_cata_id = pd.getParameter("PARENT_CATA_ID");
		String encodestr = pd.getParameter("X_CODING_STR");
		// These are the field names used to decode X_CODING_STR, in order; each decoded row gets
		// X_TAG along with the catalog columns.
		String namestr = "X_TAG,CATA_ID,CATA_NAME,CATA_DESC,CATA_IDX";
		IDataset dataset = common.getArrayByCodingStr(namestr, encodestr);
		CatalogBean bean = new CatalogBean();
		bean.submitCatalogs(pd, parent_cata_id, dataset);
		// Re-querying after the submit reloads the list under the same parent id, so the page
		// reflects the saved rows.
		queryCatalogs(cycle);
	}
}
