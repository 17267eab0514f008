/*
 * Login page that runs the parent login and records a staff login log entry with the remote
 * address. It keeps the entry id under LOGIN_LOG_ID in the context for Logout, then shows
 * component.AppPage.
 */
package com.ralsarex.component.view;

import com.ralsarex.component.AppSafePage;

import org.apache.tapestry.IRequestCycle;

public abstract class Login extends AppSafePage {

    public void login(IRequestCycle cycle) throws Exception {
        log.debug("proxy login...");
        super.login(cycle);
        com.ralsarex.component.PageData pd = getPageData();
        pd.getContext().setAttribute("LOGIN_LOG_ID", new com.ralsarex.component.bean.adm.SecurityBean().createStaffLog(pd, pd.getContext().getStaffId(), pd.getRemoteAddr(), "[用户正常登录系统成功]"));
        cycle.activate("component.AppPage");
    }
}
