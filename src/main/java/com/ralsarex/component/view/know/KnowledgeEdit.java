/*
 * Page handlers that create, update, delete and load one knowledge entry, each building a fresh
 * KnowledgeBean over the current PageData. The three write actions share one pattern: call the
 * bean, mark CATA_ID for transfer, then redirect to a success message. Because the bean call comes
 * first, an exception from it skips both later steps.
 */
package com.ralsarex.component.view.know;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.know.KnowledgeBean;

import org.apache.tapestry.IRequestCycle;

public abstract class KnowledgeEdit extends AppPage {

    public abstract void setInfo(IData info);

    /**
     * 新增
     * 
     * @param cycle
     * @throws Exception
     */
    public void createKnowledge(IRequestCycle cycle) throws Exception {
        PageData pd = getPageData();

        KnowledgeBean bean = new KnowledgeBean();
        bean.createKnowledge(pd, pd.getData());

        pd.setTransfer("CATA_ID");

        redirectToMsg("知识新增成功");
    }

    /**
     * 修改
     * 
     * @param cycle
     * @throws Exception
     */
    public void updateKnowledge(IRequestCycle cycle) throws Exception {
        PageData pd = getPageData();

        KnowledgeBean bean = new KnowledgeBean();
        bean.updateKnowledge(pd, pd.getData());

        pd.setTransfer("CATA_ID");

        redirectToMsg("知识修改成功");
    }

    /**
     * 删除
     * 
     * @param cycle
     * @throws Exception
     */
    public void deleteKnowledge(IRequestCycle cycle) throws Exception {
        PageData pd = getPageData();

        KnowledgeBean bean = new KnowledgeBean();
        // Unlike create and update, delete passes only the CATA_ID and KNOW_ID parameters rather
        // than the whole form data.
        bean.deleteKnowledge(pd, pd.getParameter("CATA_ID"), pd.getParameter("KNOW_ID"));

        pd.setTransfer("CATA_ID");

        redirectToMsg("知识删除成功");
    }

    /**
     * 查询
     * 
     * @param cycle
     * @throws Exception
     */
    public void queryKnowledge(IRequestCycle cycle) throws Exception {
        PageData pd = getPageData();

        String know_id = pd.getParameter("KNOW_ID");
        // With no KNOW_ID parameter the bean is not called and info stays unset, while CATA_ID is
        // still marked for transfer.
        if (know_id != null) {
            KnowledgeBean bean = new KnowledgeBean();
            this.setInfo(bean.queryKnowledge(pd, know_id));
        }

        pd.setTransfer("CATA_ID");
    }

}
