/*
 * Builds the catalog tree for the knowledge pages so that clicking a node reloads the knowledge
 * list filtered by that catalog.
 */
package com.ralsarex.component.view.know;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.PageData;
import com.ralsarex.component.view.cata.CatalogTree;

import org.apache.tapestry.IRequestCycle;

public abstract class KnowledgeFrame extends CatalogTree {
	/**
	 * 设置查询条件
	 */
	public abstract void setCondition(IData condition);

	@Override
	public void loadTree(IRequestCycle cycle) throws Exception {
		PageData pd = getPageData();

		super.loadTree(cycle);
		// This runs after super.loadTree, so this click script replaces the parent's. It writes
		// the node's CATA_ID into cond_CATA_ID, then redirects to queryKnowledges of
		// component.know.KnowledgeList with the cond fields, refreshing the knows part.
		getParam()
				.setTextAction(
						"getElement('cond_CATA_ID').value = '$(CATA_ID)';redirectTo('component.know.KnowledgeList', 'queryKnowledges', getDataByStr(this, 'cond'), 'knows');");

		this.setCondition(pd.getData("cond"));
	}
}
