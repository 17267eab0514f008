/*
 * Base for template components that gives them the PageData of their page.
 */
package com.ralsarex.component.jwcs;

import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.webframework.tapestry.components.BaseTempletComponent;

/**
 * 页面组件定义基类
 */
public abstract class AppTempletComponent extends BaseTempletComponent
{
    public PageData getPageData() throws Exception
    {
        // Throws ClassCastException if the page is not an AppPage.
        return ((AppPage)getPage()).getPageData();
    }
}
