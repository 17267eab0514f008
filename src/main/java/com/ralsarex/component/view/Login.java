package com.ralsarex.component.view;

import com.ralsarex.component.AppSafePage;

import org.apache.tapestry.IRequestCycle;

public abstract class Login extends AppSafePage {

    public void login(IRequestCycle cycle) throws Exception {
        log.debug("proxy login...");
        super.login(cycle);
        cycle.activate("component.AppPage");
    }
}
