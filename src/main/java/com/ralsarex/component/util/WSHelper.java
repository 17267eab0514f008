/*
 * Calls a named web service through a connection taken from the PageData, filling blank routing
 * and operator fields from the PageData or AppContext the same way TuxedoHelper does. Paging
 * fields, including the stored total and a count flag, are added when a Pagination is given. The
 * reply is one string, X_RESULTOBJ: text in square brackets becomes a DatasetList and text in
 * braces becomes a DataMap. The record count and result code are read from the first row or the
 * map. The result is returned as a plain Object, so callers must cast it according to the shape
 * they expect.
 */
package com.ralsarex.component.util;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppContext;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.syscomp.mwji.Marshalling;
import com.ralsarex.syscomp.mwji.MarshallingFactory;

import java.util.HashMap;
import java.util.Map;

public class WSHelper
{

    
    /**
     * common实例
     */
    protected static Common common = Common.getInstance();    
    
    /**
     * 静态方法，供调用WebService服务
	 * @param pd PageData(页面公用数据接口)
	 * @param svcLogicName String(服务名称)
	 * @param params IData(服务参数)  <br>
	 * @return Object
	 * @throws Exception
     */
    public static Object callWSSvc(PageData pd, String svcLogicName, IData params) throws Exception
    {
        // Each overload ends in the five-argument method, with a null page and iscatch false
        // unless the caller passes them.
        return callWSSvc(pd, (Pagination)null, svcLogicName, params, false);
    }
    
    /**
     * 静态方法，供调用WebService服务
	 * @param pd PageData(页面公用数据接口)
	 * @param svcLogicName String(服务名称)
	 * @param params IDataset(服务参数)  <br>
	 * @return Object
	 * @throws Exception
     */
    public static Object callWSSvc(PageData pd, String svcLogicName, IDataset params) throws Exception
    {
        // The dataset is collapsed into a single IData by toData before it is sent.
        return callWSSvc(pd, (Pagination)null, svcLogicName, params.toData(), false);
    }
    
    /**
     * 静态方法，供调用WebService服务
	 * @param pd PageData(页面公用数据接口)
	 * @param svcLogicName String(服务名称)
	 * @param params IData(服务参数)  <br>
	 * @param iscatch boolean                         <br>
	 * 	若true,则当返回结果为错误信息时，不抛出异常，<br>
	 * 	由页面自行处理。<br>
	 * 	若false，则当返回结果为错误信息时，直接抛出<br>
	 * 	系统异常，未做处理的异常由系统统一处理。<br>
	 * @return Object
	 * @throws Exception
     */
    public static Object callWSSvc(PageData pd, String svcLogicName, IData params, boolean iscatch) throws Exception
    {
        return callWSSvc(pd, (Pagination)null, svcLogicName, params, iscatch);
    }
    
    /**
     * 静态方法，供调用WebService服务
	 * @param pd PageData(页面公用数据接口)
	 * @param page Pagination(分页数据)
	 * @param svcLogicName String(服务名称)
	 * @param params IData(服务参数)  <br>
	 * @return Object
	 * @throws Exception
     */
    public static Object callWSSvc(PageData pd, Pagination page, String svcLogicName, IData params)
            throws Exception
    {
        return callWSSvc(pd, page, svcLogicName, params, false);
    }
    
    /**
     * 静态方法，供调用WebService服务
	 * @param pd PageData(页面公用数据接口)
	 * @param page Pagination(分页数据)
	 * @param svcLogicName String(服务名称)
	 * @param params IData(服务参数)  <br>
	 * @param iscatch boolean                         <br>
	 * 	若true,则当返回结果为错误信息时，不抛出异常，<br>
	 * 	由页面自行处理。<br>
	 * 	若false，则当返回结果为错误信息时，直接抛出<br>
	 * 	系统异常，未做处理的异常由系统统一处理。<br>
	 * @return Object  <br>
	 * @throws Exception
     */
    public static Object callWSSvc(PageData pd, Pagination page, String svcLogicName, IData params, boolean iscatch)
            throws Exception
    {
        params.put("X_TRANS_CODE", svcLogicName);

        AppContext uctx = (AppContext) pd.getContext();
        Marshalling imar = MarshallingFactory.newInstance(params);        

        // A blank route eparchy is first taken from the PageData and only then, further down, from
        // the login eparchy, unless NEEDROUTE is "FALSE".
        if ("".equals(trim(imar.get("ROUTE_EPARCHY_CODE"))) && pd.getRouteEparchy() != null)
        	imar.set("ROUTE_EPARCHY_CODE", pd.getRouteEparchy());

        if ("".equals(trim(imar.get("PROVINCE_CODE"))) && uctx != null)
        	imar.set("PROVINCE_CODE", uctx.getProvinceId());

        if ("".equals(trim(imar.get("TRADE_EPARCHY_CODE"))) && uctx != null)
        	imar.set("TRADE_EPARCHY_CODE", uctx.getLoginEpachyId());

        if (!"FALSE".equals(trim(imar.get("NEEDROUTE"))) && "".equals(trim(imar.get("ROUTE_EPARCHY_CODE"))) && uctx != null)
        	imar.set("ROUTE_EPARCHY_CODE", uctx.getLoginEpachyId());

        if ("".equals(trim(imar.get("TRADE_CITY_CODE"))) && uctx != null)
        	imar.set("TRADE_CITY_CODE", uctx.getCityId());

        if ("".equals(trim(imar.get("TRADE_STAFF_ID"))) && uctx != null)
        	imar.set("TRADE_STAFF_ID", uctx.getStaffId());

        if ("".equals(trim(imar.get("TRADE_DEPART_ID"))) && uctx != null)
        	imar.set("TRADE_DEPART_ID", uctx.getDeptId());

        Map oParams = new HashMap();
        Marshalling omar = MarshallingFactory.newInstance(oParams);

        if (page != null)
        {
        	imar.set("X_PAGE", "" + page.getCurrPage());
        	imar.set("X_PAGE_SIZE", "" + page.getSize());
        	imar.set("X_PAGE_COUNT", String.valueOf(page.getCount()));
            // Unlike the Tuxedo path, the count flag here is "1" or "0", and the stored page count
            // is sent along with it. Without a page, none of these fields are set.
            imar.set("X_SELCOUNT", page.isNeedCount() ? "1" : "0");
        }
        
        // The connection is picked by service name and the route eparchy filled in above.
        pd.getWSConn(svcLogicName, (String)imar.get("ROUTE_EPARCHY_CODE")).invoke(svcLogicName, imar, omar);
        
        String X_RESULTOBJ = (String)omar.get("X_RESULTOBJ");
        if (X_RESULTOBJ == null)
        	common.error("系统错误，无法获取到返回结果");

        Object object = null;
        IData param = null;
        // The first row of a list reply carries X_RECORDNUM; a missing value makes parseInt throw.
        if (X_RESULTOBJ.startsWith("[") && X_RESULTOBJ.endsWith("]"))
        {
            object = new DatasetList(X_RESULTOBJ);
            
            param = (IData)((IDataset)object).get(0);
            
            //判断是否有记录
            int x_recordnum = Integer.parseInt((String)param.get("X_RECORDNUM"));
            // When X_RECORDNUM is 0, an empty list is returned, but param still points at the old
            // first row, so the result code check below still runs. For example, "25" sets the
            // count to 25.
            if (x_recordnum == 0)
            	object = new DatasetList();
            else
            	((IDataset)object).setCount(x_recordnum);
        }
        else if (X_RESULTOBJ.startsWith("{") && X_RESULTOBJ.endsWith("}"))
        {
            // For a brace-wrapped reply, the map is both the returned object and the source of the
            // result code.
            object = new DataMap(X_RESULTOBJ);
            param = (IData)object;
        }
        
        // A reply in neither shape leaves param and object null, so there is no code check and
        // null is returned.
        if (param != null)
        {
            String X_RESULTCODE = (String)param.get("X_RESULTCODE");
            if (X_RESULTCODE == null)
            	common.error("系统错误，无法获取到错误编码");

            if (!iscatch && !"0".equals(X_RESULTCODE))
            {
                String X_RESULTINFO = trim(param.get("X_RESULTINFO"));

                // When the text has "Caused" and a colon, only what follows the last colon is
                // kept: "Caused by X: bad" gives " bad". Unlike TuxedoHelper.throwerr, no result
                // code is passed on and "-->" is not looked for.
                if (X_RESULTINFO.indexOf("Caused") != -1)
                {
            		if (X_RESULTINFO.indexOf(":") != -1)
            		{
            			String desc = X_RESULTINFO.substring(X_RESULTINFO.lastIndexOf(":") + 1);
            			common.error(desc);
            		}
            		
            		else
            		{
            			String desc = X_RESULTINFO.substring(X_RESULTINFO.lastIndexOf("Caused") + 6);
            			common.error(desc);
            		}
                }
                else
                {
                	common.error(X_RESULTINFO);
                }
            }
        }

        return object;
    }

	/**
	  * 将对象转为字符串，为null时返回空串
	  */
	protected static String trim(Object value)
	{
		// Null becomes "", which lets blank checks and indexOf work on a missing value; whitespace
		// is not trimmed.
		if (value == null)
			return "";
			
		return value.toString();
	}

    
}
