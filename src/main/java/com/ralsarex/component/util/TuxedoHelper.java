/*
 * Sends a request map to a named service over a connection taken from the PageData and turns the
 * reply into an IDataset. Before each call, blank routing, province, trade area, city, staff and
 * department fields are filled from the PageData or the AppContext. When a Pagination asks for a
 * range, a separate count call (getCount, X_SELCOUNT "-1") runs first; the rows then come from one
 * paged call or from a loop over every page. A non-"0" result code goes to throwerr, which cuts
 * the message down before passing it to common.error.
 */
package com.ralsarex.component.util;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataFmlMap;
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
import java.util.Vector;

public class TuxedoHelper
{

    
    /**
     * common实例
     */
    protected static Common common = Common.getInstance();
    
    /**
     * 静态方法，供调用tuxedo服务
	 * @param pd PageData(页面公用数据接口)
	 * @param svcLogicName String(服务名称)
	 * @param params IData(服务参数)  <br>
	 * @return IDataset
	 * @throws Exception
     */
    public static IDataset callTuxSvc(PageData pd, String svcLogicName, IData params) throws Exception
    {
        // The short overloads all end in the five-argument method, with no paging and iscatch
        // false unless the caller passes it.
        return callTuxSvc(pd, (Pagination)null, svcLogicName, params, false);
    }
    
    /**
     * 静态方法，供调用tuxedo服务
	 * @param pd PageData(页面公用数据接口)
	 * @param svcLogicName String(服务名称)
	 * @param params IDataset(服务参数)  <br>
	 * @return IDataset
	 * @throws Exception
     */
    public static IDataset callTuxSvc(PageData pd, String svcLogicName, IDataset params) throws Exception
    {
        // The dataset is flattened into a single IData by toData before it is sent.
        return callTuxSvc(pd, (Pagination)null, svcLogicName, params.toData(), false);
    }
    
    /**
     * 静态方法，供调用tuxedo服务
	 * @param pd PageData(页面公用数据接口)
	 * @param svcLogicName String(服务名称)
	 * @param params IData(服务参数)  <br>
	 * @param iscatch boolean                         <br>
	 * 	若true,则当返回结果为错误信息时，不抛出异常，<br>
	 * 	由页面自行处理。<br>
	 * 	若false，则当返回结果为错误信息时，直接抛出<br>
	 * 	系统异常，未做处理的异常由系统统一处理。<br>
	 * @return IDataset
	 * @throws Exception
     */
    public static IDataset callTuxSvc(PageData pd, String svcLogicName, IData params, boolean iscatch) throws Exception
    {
        return callTuxSvc(pd, (Pagination)null, svcLogicName, params, iscatch);
    }
    
    /**
     * 静态方法，供调用tuxedo服务
	 * @param pd PageData(页面公用数据接口)
	 * @param page Pagination(分页数据)
	 * @param svcLogicName String(服务名称)
	 * @param params IData(服务参数)  <br>
	 * @return IDataset
	 * @throws Exception
     */
    public static IDataset callTuxSvc(PageData pd, Pagination page, String svcLogicName, IData params) throws Exception
    {
        return callTuxSvc(pd, page, svcLogicName, params, false);
    }
    
    /**
     * 静态方法，供调用tuxedo服务
	 * @param pd PageData(页面公用数据接口)
	 * @param page Pagination(分页数据)
	 * @param svcLogicName String(服务名称)
	 * @param params IData(服务参数)  <br>
	 * @param iscatch boolean                         <br>
	 * 	若true,则当返回结果为错误信息时，不抛出异常，<br>
	 * 	由页面自行处理。<br>
	 * 	若false，则当返回结果为错误信息时，直接抛出<br>
	 * 	系统异常，未做处理的异常由系统统一处理。<br>
	 * @return IDataset  <br>
	 * @throws Exception
     */
    public static IDataset callTuxSvc(PageData pd, Pagination page, String svcLogicName, IData params, boolean iscatch)
            throws Exception
    {
        // This writes into the caller's own params map, so X_TRANS_CODE is still there after the
        // call returns.
        params.put("X_TRANS_CODE", svcLogicName);

        AppContext uctx = (AppContext) pd.getContext();
        Marshalling imar = MarshallingFactory.newInstance(params);

        // trim turns null into "", so a missing key and an empty value both count as blank; a
        // value the caller set is never overwritten.
        if ("".equals(trim(imar.get("ROUTE_EPARCHY_CODE"))) && pd.getRouteEparchy() != null)
        	imar.set("ROUTE_EPARCHY_CODE", pd.getRouteEparchy());

        if ("".equals(trim(imar.get("PROVINCE_CODE"))) && uctx != null)
        	imar.set("PROVINCE_CODE", uctx.getProvinceId());

        if ("".equals(trim(imar.get("TRADE_EPARCHY_CODE"))) && uctx != null)
        	imar.set("TRADE_EPARCHY_CODE", uctx.getLoginEpachyId());

        // This runs after the PageData route check, so the page's route eparchy wins and the login
        // eparchy is only a fallback. Setting NEEDROUTE to "FALSE" leaves the route blank; for
        // example, with no route on the page and NEEDROUTE absent, the login eparchy id is used.
        if (!"FALSE".equals(trim(imar.get("NEEDROUTE"))) && "".equals(trim(imar.get("ROUTE_EPARCHY_CODE"))) && uctx != null)
        	imar.set("ROUTE_EPARCHY_CODE", uctx.getLoginEpachyId());

        if ("".equals(trim(imar.get("TRADE_CITY_CODE"))) && uctx != null)
        	imar.set("TRADE_CITY_CODE", uctx.getCityId());

        if ("".equals(trim(imar.get("TRADE_STAFF_ID"))) && uctx != null)
        	imar.set("TRADE_STAFF_ID", uctx.getStaffId());

        if ("".equals(trim(imar.get("TRADE_DEPART_ID"))) && uctx != null)
        	imar.set("TRADE_DEPART_ID", uctx.getDeptId());

        //获取总记录数和总页数
        boolean isrange = page != null && page.isRange();
        // getCount costs one more service call and only runs when the page asks for it; otherwise
        // the count already stored on the page is used, and without a range the count is 0.
        int count = isrange ? 
                    (page.isNeedCount() ? getCount(pd, svcLogicName, params, iscatch) : page.getCount()) : 
                    0;
        boolean isbatch = page != null && page.isBatch();
        // Batch mode ignores iscatch and the current page, and it builds every page from count; a
        // count of 0 gives an empty list with no call made.
        if (isbatch) //分批读取
            return getTotalDataset(pd, svcLogicName, imar, count, page.getSize());
        //一次读取
        Map oParams = new HashMap();
        Marshalling omar = MarshallingFactory.newInstance(oParams);

        if (page != null)
        {
        	imar.set("X_PAGE", "" + page.getCurrPage());
        	imar.set("X_PAGE_SIZE", "" + page.getSize());
        }
        
        // "0" asks for data rows, while getCount sends "-1" to ask only for the total.
        imar.set("X_SELCOUNT", "0");
        
        // The connection is picked by both the service name and the route eparchy filled in above.
        pd.getTuxConn(svcLogicName, (String)imar.get("ROUTE_EPARCHY_CODE")).invoke(svcLogicName, imar, omar);
        
        // Reply fields come back as Vectors, and only the first element is read.
        Vector resultvct = (Vector)omar.get("X_RESULTCODE");
        if (resultvct == null || resultvct.size() == 0)
        	common.error("系统错误，无法获取到错误编码");

        String X_RESULTCODE = resultvct.get(0).toString();
        String X_RESULTINFO = ((Vector)omar.get("X_RESULTINFO")).get(0).toString();

        // "0" means success. With iscatch true, an error does not go to throwerr and is left for
        // the caller to find in the first row.
        if (!iscatch && !new String("0").equals(X_RESULTCODE))
            throwerr(X_RESULTCODE, X_RESULTINFO);

        // The rows are built from oParams, which the output marshalling filled during invoke.
        DataFmlMap dataset = new DataFmlMap(oParams);
        dataset.setCount(count);
        
        if (dataset.size() > 0)
        {
        	// Putting the code and info on the first row lets callers that use iscatch check the
        	// outcome; an empty result carries no code at all.
        	IData data = (IData)dataset.get(0);
        	if (X_RESULTCODE != null)
        		data.put("X_RESULTCODE", X_RESULTCODE);
        	if (X_RESULTINFO != null)
        		data.put("X_RESULTINFO", X_RESULTINFO);
        }
        
        return dataset;
    }
    
    //取完整数据
    private static IDataset getTotalDataset(PageData pd, String svcLogicName, Marshalling imar, int rowCount, int maxPageSize) throws Exception
    {
        IDataset dataset = new DatasetList();

        // For example, 45 rows at a page size of 20 gives ceil(2.25) = 3 calls, for pages 1, 2 and
        // 3.
        int pageCount = (int)Math.ceil((double)rowCount/maxPageSize);
        for (int i = 1; i <= pageCount; i++)
        {
            Map oParams = new HashMap();
            Marshalling omar = MarshallingFactory.newInstance(oParams);

        	// The same input marshalling is reused, so each pass overwrites the page fields set by
        	// the one before.
        	imar.set("X_PAGE", "" + i);
        	imar.set("X_PAGE_SIZE", "" + maxPageSize);
        	imar.set("X_SELCOUNT", "0");

            pd.getTuxConn(svcLogicName, (String)imar.get("ROUTE_EPARCHY_CODE")).invoke(svcLogicName, imar, omar);

            String X_RESULTCODE = ((Vector)omar.get("X_RESULTCODE")).get(0).toString();
            if (!new String("0").equals(X_RESULTCODE))
            {
                String X_RESULTINFO = ((Vector)omar.get("X_RESULTINFO")).get(0).toString();
                throwerr(X_RESULTCODE, X_RESULTINFO);
            }

            // Rows are added in page order, so the list keeps the service's row order across
            // pages.
            dataset.addAll(new DataFmlMap(oParams));
        }

        return dataset;        
    }

    /**
     * 静态方法，调用tuxedo服务取得记录总数
	 * @param pd PageData(页面公用数据接口)
	 * @param svcLogicName String(服务名称)
	 * @param params IData(服务参数)  <br>
	 * @param iscatch boolean                         <br>
	 * 	若true,则当返回结果为错误信息时，不抛出异常，<br>
	 * 	由页面自行处理。<br>
	 * 	若false，则当返回结果为错误信息时，直接抛出<br>
	 * 	系统异常，未做处理的异常由系统统一处理。<br>
	 * @return int
	 * @throws Exception
     */
    public static int getCount(PageData pd, String svcLogicName, IData params, boolean iscatch) throws Exception
    {
        // Fills the same blank fields in the same order as callTuxSvc, so the count call is routed
        // the same way as the data call.
        params.put("X_TRANS_CODE", svcLogicName);

        AppContext uctx = (AppContext) pd.getContext();

        Marshalling imar = MarshallingFactory.newInstance(params);
        Map oParams = new HashMap();
        Marshalling omar = MarshallingFactory.newInstance(oParams);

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

        imar.set("X_SELCOUNT", "-1");

        pd.getTuxConn(svcLogicName, (String)imar.get("ROUTE_EPARCHY_CODE")).invoke(svcLogicName, imar, omar);

        String X_RESULTCODE = ((Vector)omar.get("X_RESULTCODE")).get(0).toString();
        if (X_RESULTCODE == null || "".equals(X_RESULTCODE))
        	common.error("系统错误，无法获取到错误编码");

        if (!iscatch && !new String("0").equals(X_RESULTCODE))
        {
            String X_RESULTINFO = ((Vector)omar.get("X_RESULTINFO")).get(0).toString();
            throwerr(X_RESULTCODE, X_RESULTINFO);
        }

        // If the reply has no X_SELCOUNT, the exception is swallowed and -1 is returned; a value
        // that is not a number still makes parseInt throw.
        String X_SELCOUNT = "-1";
        try
        {
        	X_SELCOUNT = ((Vector)omar.get("X_SELCOUNT")).get(0).toString();        	
        }
        catch (Exception ex)
        {
        }
        
        return Integer.parseInt(X_SELCOUNT);        
    }

	/**
	  * 将对象转为字符串，为null时返回空串
	  */
	protected static String trim(Object value)
	{
		// Only null is mapped to ""; whitespace is not trimmed.
		if (value == null)
			return "";
			
		return value.toString();
	}

	/**
	 * 根据源错误信息截取目标错误信息
	 * @param x_resultcode
	 * @param x_resultinfo
	 */
	public static void throwerr(String x_resultcode, String x_resultinfo)
	{
		// This check stands apart from the if/else chain below it, which runs afterwards in any
		// case.
		if(x_resultinfo.indexOf("Value Not Found")>=0)
		{
			String desc = x_resultinfo.substring(x_resultinfo.indexOf("Value Not Found"));
			common.error(x_resultcode, desc);
		}
		
		if (x_resultinfo.indexOf("-->") != -1)
		{
	        // Text after the last "-->" is kept, and that marker is tried before ":": "a: b --> c"
	        // gives " c", leading space included.
	        String desc = x_resultinfo.substring(x_resultinfo.lastIndexOf("-->") + 3);
			common.error(x_resultcode, desc);
		}
		
		else if (x_resultinfo.indexOf(":") != -1)
		{
	        // For example, "Error: bad input" gives " bad input".
	        String desc = x_resultinfo.substring(x_resultinfo.lastIndexOf(":") + 1);
			common.error(x_resultcode, desc);
		}
		
		else if (x_resultinfo.indexOf("Caused") != -1)
		{		
	        // The +6 skips the word itself, so "xCaused by y" gives " by y".
	        String desc = x_resultinfo.substring(x_resultinfo.lastIndexOf("Caused") + 6);
			common.error(x_resultcode, desc);
		}
		else
		{
			common.error(x_resultcode, x_resultinfo);
		}
	}

    
}
