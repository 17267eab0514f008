/*
 * Invalidation handler that reads the table name, end-time field, validity field and invalid tag
 * from the page parameters and passes them to an InvalidDAO.
 */
package com.ralsarex.component.bean.timer;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;

/**
 * 失效处理
 */
public class InvalidBean extends AppBean
{
    public void invalidProcess(PageData pd, IData pageParams) throws Exception
    {
        String tableName = (String)pageParams.get("tableName");
        String endTimeField = (String)pageParams.get("endTimeField");
        String validField = (String)pageParams.get("validField");
        String invalidTag = (String)pageParams.get("invalidTag");

        // The DAO works on the caller's PageData, so the caller (InvalidScan) rolls back and
        // cleans up its connections.
        InvalidDAO dao = new InvalidDAO(pd);
        dao.invalidProcess(tableName, endTimeField, validField, invalidTag);
    }
}
