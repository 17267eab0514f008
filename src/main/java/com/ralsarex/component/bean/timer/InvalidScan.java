/*
 * Timer task that runs one invalidation pass through InvalidBean. It first gives the page data a
 * context whose staff, department, city and epachy ids are empty strings. Any exception rolls back
 * the page data's connections and is logged, and connections are cleaned up on every path.
 */
package com.ralsarex.component.bean.timer;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.timer.Task;
import com.ralsarex.component.AppContext;
import com.ralsarex.component.PageData;

/**
 * 失效扫描
 */
public class InvalidScan extends Task
{
    protected static Common common = Common.getInstance();

    public IData execute(IData pageParams) throws Exception
    {
        PageData pd = new PageData();
        AppContext ctx = new AppContext();
        ctx.setStaffId("");
        ctx.setDeptId("");
        ctx.setCityId("");
        ctx.setEpachyId("");
        ctx.setLoginEpachyId("");
        pd.setContext(ctx);

        String msg = "失效扫描成功";
        try
        {
            InvalidBean bean = new InvalidBean();
            bean.invalidProcess(pd, pageParams);
        }
        catch (Exception e)
        {
            msg = "失效扫描失败";
            // Rollback comes before logging, so work done before the failure is undone.
            pd.rollbackConnections();
            common.error(msg, e);
        }
        finally
        {
            pd.cleanupConnections();
        }
        // The result is keyed by the current system time formatted as yyyyMM, four year digits
        // then two month digits.
        return makeResult(common.decodeTimestamp("yyyyMM", common.getSysTime()), msg);
    }
}
