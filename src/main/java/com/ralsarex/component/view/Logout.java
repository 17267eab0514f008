/*
 * Logout page that, while rendering, closes the staff log entry saved under LOGIN_LOG_ID and then
 * logs out; any exception is passed to common.error.
 */
package com.ralsarex.component.view;

import com.ralsarex.component.AppSafePage;

import org.apache.tapestry.event.PageEvent;

public abstract class Logout extends AppSafePage {

    public Logout() {
    }

    public void pageBeginRender(PageEvent event) {
        try {
            new com.ralsarex.component.bean.adm.SecurityBean().logout(getPageData(), (String)getPageData().getContext().getAttribute("LOGIN_LOG_ID"));
            logout(getRequestCycle());
        }
        catch (Exception e) {
            common.error(e);
        }
    }
}
