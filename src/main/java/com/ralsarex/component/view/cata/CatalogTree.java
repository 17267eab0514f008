/*
 * Supplies data to a catalog tree whose nodes use CATA_ID as id and CATA_NAME as label. A request
 * without parent_id describes the root_id node with its name and child count. Otherwise the
 * children of parent_id become the nodes and root stays empty.
 */
package com.ralsarex.component.view.cata;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.cata.CatalogBean;
import com.ralsarex.webframework.tapestry.components.loadtree.TreeParam;

import org.apache.tapestry.IRequestCycle;

/**
 * 主目录。树形结构展现目录结构.
 */


public abstract class CatalogTree extends AppPage
{
	public abstract IData getRoot();

	public abstract void setRoot(IData root);

	public abstract IDataset getNodes();

	public abstract void setNodes(IDataset nodes);

	public abstract TreeParam getParam();

	public abstract void setParam(TreeParam param);

	public void loadTree(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		CatalogBean bean = new CatalogBean();
		String parent_id = pd.getParameter("parent_id");

		TreeParam param = new TreeParam();
		param.setTreeId("CATA_ID");
		param.setTreeName("CATA_NAME");
		IData root = new DataMap();
		IData catalog;
		// Only a missing parameter selects root mode; an empty string is not null and takes the
		// child branch.
		if (parent_id == null)
		{
			String root_id = pd.getParameter("root_id");
			catalog = bean.queryCatalog(pd, root_id);
			root.put("CATA_ID", root_id);
			root.put("CATA_NAME", catalog.get("CATA_NAME"));
			// NODE_COUNT is stored as a string, so three children give "3".
			root.put("NODE_COUNT", String.valueOf(bean
					.queryCatalogsByParent(pd, root_id).size()));
		}
		else
		{
			setNodes(bean.queryCatalogsByParent(pd, parent_id));
		}
		setRoot(root);
		setParam(param);
	}
}
