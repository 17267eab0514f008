/*
 * Starts a tabbed page flow and evaluates its switch expressions. init gives the flow a new unique
 * PAGEFLOW_ID and passes on the request data minus the blacklisted keys. getExpressionValue
 * evaluates one request-supplied expression through FlowHelper against the request data. It
 * returns the result to an AJAX caller as SWITCH_VALUE.
 */
package com.ralsarex.component.view.flow.pageflow;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.flow.util.FlowHelper;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.BaseFactory;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.tapestry.IRequestCycle;

public abstract class FlowTab extends AppPage
{
    // 黑名单，不需要传递的参数列表
    protected static String[] blacks =
    { "staffId", "subSysCode", "eparchyCode", "random" };

    public void init(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        String flow_id = BaseFactory.getUniqeName();

        pd.setParameter("PAGEFLOW_ID", flow_id);
        pd.setTransferData(getValidParam(pd.getData()));
    }

    // page获取expression的值
    public void getExpressionValue(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        String expression = pd.getParameter("expression");
        String switch_value = FlowHelper.getExpressionValue(pd, pd.getData(), expression);
        pd.setAjaxString("SWITCH_VALUE", switch_value);
    }

    // 获取合法的数据
    public IData getValidParam(IData data) throws Exception
    {
        // A new map is built rather than removing keys from data, so the caller's data keeps every
        // key. For example, {staffId, FLOW_FILE, random} yields {FLOW_FILE}.
        List blacklist = Arrays.asList(blacks);
        IData param = new DataMap();

        // 过滤黑名单并返回合法的数据
        Iterator it = data.keySet().iterator();
        while (it.hasNext())
        {
            String name = (String) it.next();
            if (blacklist.contains(name))
            {
                continue;
            }

            param.put(name, data.get(name));
        }

        return param;
    }

}
