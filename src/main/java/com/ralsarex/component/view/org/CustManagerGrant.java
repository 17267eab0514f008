/*
 * Supports granting customer managers: initGrant fills default validity dates into the form's
 * info, and grantCustManager passes the form data plus the GRANT_FROMS and GRANT_TOS value arrays
 * to OrgBean, redirecting to a success message only if that call returns without an exception.
 */
package com.ralsarex.component.view.org;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.org.OrgBean;

import org.apache.tapestry.IRequestCycle;

public abstract class CustManagerGrant extends AppPage {

    public abstract void setInfo(IData info);

    public abstract void setObjModel(IDataset objModel);

    public abstract void setStaffModel(IDataset staffModel);

    /**
     * 客户经理授权
     * 
     * @param cycle
     * @throws Exception
     */
    public void grantCustManager(IRequestCycle cycle) throws Exception {
        PageData pd = getPageData();

        String[] grantFroms = pd.getParameters("GRANT_FROMS");
        String[] grantTos = pd.getParameters("GRANT_TOS");

        OrgBean bean = new OrgBean();
        bean.grantCustManager(pd, pd.getData(), grantFroms, grantTos);

        this.redirectToMsg("授权成功");
    }

    /**
     * 初始化
     * 
     * @param cycle
     * @throws Exception
     */
    public void initGrant(IRequestCycle cycle) throws Exception {
        IData info = new DataMap();
        // The window opens at the current system time and closes at a fixed distant end date; both
        // only prefill info and nothing is stored here.
        info.put("EFF_DATE", common.getSysTime());
        info.put("EXP_DATE", "2050-12-31 23:59:59");
        this.setInfo(info);
    }

}
