/*
 * Loads one page of knowledge entries matching the "cond" form group, using the request's
 * pagination, and hands them to the page; the same "cond" group is then marked for transfer.
 */
package com.ralsarex.component.view.know;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.know.KnowledgeBean;

import org.apache.tapestry.IRequestCycle;

public abstract class KnowledgeList extends AppPage {

    public abstract void setInfos(IDataset infos);

    public void queryKnowledges(IRequestCycle cycle) throws Exception {
        PageData pd = getPageData();

        KnowledgeBean bean = new KnowledgeBean();
        IDataset dataset = bean.queryKnowledges(pd, pd.getData("cond", true), pd.getPagination());

        this.setInfos(dataset);

        pd.setTransferData("cond");
    }

}
