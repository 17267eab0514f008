/*
 * Loads the area tree through OrgPage, then sets each node's text action to open
 * AreaList.queryAreas with that node's AREA_CODE as PARENT_AREA_CODE.
 */
package com.ralsarex.component.view.org;

import org.apache.tapestry.IRequestCycle;

public abstract class AreaFrame extends OrgPage {

    /**
     * 初始化
     * 
     * @param cycle
     * @throws Exception
     */
    public void loadTree(IRequestCycle cycle) throws Exception {
        super.loadAreaTree(cycle);

        this.getParam().setTextAction("redirectTo('component.org.AreaList', 'queryAreas', '&PARENT_AREA_CODE=$(AREA_CODE)', 'areas');");
    }

}
