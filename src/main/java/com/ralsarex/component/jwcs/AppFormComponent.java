/*
 * Base for form components that gives them the PageData of their page.
 */
package com.ralsarex.component.jwcs;

import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.webframework.tapestry.components.BaseFormComponent;

/**
 * 表单组件基类
 */
public abstract class AppFormComponent extends BaseFormComponent
{
    public PageData getPageData() throws Exception
    {
        // Throws ClassCastException if the page is not an AppPage.
        return ((AppPage)getPage()).getPageData();
    }
}
