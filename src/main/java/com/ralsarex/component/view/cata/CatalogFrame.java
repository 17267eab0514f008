/*
 * Reuses the catalog tree but makes clicking a node's text list that catalog's children.
 */
package com.ralsarex.component.view.cata;

import org.apache.tapestry.IRequestCycle;

/**
 *          目录级别显示页面
 *          当用户对目录进行管理时显示级别异同。
 */

public abstract class CatalogFrame extends CatalogTree {

	/* (non-Javadoc)
	 * @see com.ralsarex.component.view.cata.CatalogTree#loadTree(org.apache.tapestry.IRequestCycle)
	 */
	@Override
	public void loadTree(IRequestCycle cycle) throws Exception {
		super.loadTree(cycle);
		// Set after the parent load, so it replaces any text action set there.
		getParam().setTextAction("redirectTo('component.cata.CatalogList', 'queryCatalogs', '&PARENT_CATA_ID=$(CATA_ID)', 'catas');");
	}
}
