/*
 * Refills a custom-query configuration form. setConditionByInit decodes the EXEC_CONDITION request
 * parameter through QueryFactory under the "cond" prefix and stores the result as the condition
 * property, which getCondition reads back.
 */
package com.ralsarex.component.view.query;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.query.QueryFactory;

import org.apache.tapestry.IRequestCycle;

/**
 * @see 定制查询配置公共页面
 */
public abstract class QueryConfigPage extends AppPage
{

    public abstract void setCondition(IData condition);

    public abstract IData getCondition();

    // 初始化查询条件
    public void setConditionByInit(IRequestCycle cycle) throws Exception
    {
        // 获取页面元素
        PageData pd = (PageData) this.getPageData();

        // 查询条件回填
        this.setCondition(QueryFactory.getDataByEncodeStr(pd
                .getParameter("EXEC_CONDITION"), "cond"));
    }

}
