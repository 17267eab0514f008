/*
 * Takes the service name from a request's X_TRANS_CODE and passes the request to TuxedoHelper,
 * with or without pagination.
 */
package com.ralsarex.component.bean.common;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;
import com.ralsarex.component.util.TuxedoHelper;
import com.ralsarex.dbframework.util.Pagination;

public class CommonBean extends AppBean
{
	// Strips the two-character type suffix (e.g. "_H") from the service name
	protected String getSvcName(String svcName) throws Exception
	{
		// A name ending in "_" has an empty type and is reported through common.error, and an
		// empty string fails at charAt with an index exception.
		if(svcName.charAt(svcName.length()-1)=='_')
		{
			common.error("默认服务名格式为服务_类型，如QCC_IsRed_H");
		}
		// For example, "QCC_IsRed_H" becomes "QCC_IsRed".
		return svcName.substring(0, svcName.length()-2);
	}

	@SuppressWarnings("unchecked")
	public IDataset callTuxedo( PageData pd , IData param ) throws Exception
	{
	    return TuxedoHelper.callTuxSvc(pd, getSvcName((String) param.get("X_TRANS_CODE")), param);
	}

	
	@SuppressWarnings("unchecked")
	public IDataset callTuxedo( PageData pd , IData param, Pagination pagination ) throws Exception
	{
	    return TuxedoHelper.callTuxSvc(pd, pagination, getSvcName((String) param.get("X_TRANS_CODE")), param);
	}

}
