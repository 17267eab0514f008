/*
 * Sends a named service call over the page's HTTP connection and unpacks the string result into an
 * IData or IDataset. Every public overload funnels into the five-argument callHttpSvc. That method
 * writes the service name into the caller's params, fills blank routing and login fields from the
 * PageData and its AppContext, and adds paging fields when a Pagination is given. It then invokes
 * the connection with an input and an output Marshalling. The reply's X_RESULTOBJ is parsed by its
 * outer brackets, and its X_RESULTCODE is checked, with failures reported through the shared
 * Common instance unless iscatch is true.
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

public class HttpHelper {
    
    /**
     * Shared Common singleton through which every failure in callHttpSvc is reported via error.
     */
    protected static Common common = Common.getInstance();
    
    /** 
     * 获得并拆包服务返回的IData结果
     * 
     * @param pd
     * @param svcLogicName
     * @param params
     * @return
     * @throws Exception
     *             出错将抛出错误
     */
    public static Object callHttpSvc(PageData pd, String svcLogicName,
            IData params) throws Exception {
        // No Pagination, so no X_PAGE fields are sent, and a non-zero result code is reported as
        // an error.
        return callHttpSvc(pd, null, svcLogicName, params, false);
    }
    
    /**
     * 获得并拆包服务返回的IDataset结果
     * 
     * @param pd
     * @param svcLogicName
     * @param params
     * @return
     * @throws Exception
     *             出错将抛出错误
     */
    public static Object callHttpSvc(PageData pd, String svcLogicName,
        IDataset params) throws Exception {
    	// The dataset is converted with toData so it can follow the same IData path as the other
    	// overloads.
    	return callHttpSvc(pd, null, svcLogicName, params.toData(), false);
    }

	
	/**
	 * 获得并拆包服务返回的IData结果
	 * 
	 * @param pd
	 * @param svcLogicName
	 * @param params
	 * @param iscatch 为true时，返回错误编码不为0也不抛出错误
	 * @return
	 * @throws Exception
	 */
	public static Object callHttpSvc(PageData pd, String svcLogicName,
			IData params, boolean iscatch) throws Exception {
		return callHttpSvc(pd, null, svcLogicName, params, iscatch);
	}

	/**
	 * 获得并拆包服务返回的IData结果
	 * 
	 * @param pd
	 * @param page
	 *            分页对象
	 * @param svcLogicName
	 * @param params
	 * @return
	 * @throws Exception
	 *             出错将抛出错误
	 */
	public static Object callHttpSvc(PageData pd, Pagination page,
			String svcLogicName, IData params) throws Exception {
		return callHttpSvc(pd, page, svcLogicName, params, false);
	}

	/**
	 * 获得并拆包服务返回的IData结果
	 * 
	 * @param pd
	 * @param page
	 *            分页对象
	 * @param svcLogicName
	 * @param params
	 * @param iscatch 为true时，返回错误编码不为0也不抛出错误
	 * @return
	 * @throws Exception
	 *             出错将抛出错误
	 */
	public static Object callHttpSvc(PageData pd, Pagination page,
			String svcLogicName, IData params, boolean iscatch)
			throws Exception {
		/* 设置表示服务的属性 */
		params.put("X_TRANS_CODE", svcLogicName);
		// May be null; each login-based default below is skipped when it is, leaving those fields
		// blank.
		AppContext uctx = (AppContext) pd.getContext();
		// Both the defaults below and the later invoke go through this Marshalling view of params,
		// so the caller's params map receives X_TRANS_CODE and may receive the filled-in defaults.
		Marshalling imar = MarshallingFactory.newInstance(params);
		/* 未传入的路由及登录信息从页面和上下文中补齐 */
		if ("".equals(trim(imar.get("ROUTE_EPARCHY_CODE")))
				&& pd.getRouteEparchy() != null)
			imar.set("ROUTE_EPARCHY_CODE", pd.getRouteEparchy());

		if ("".equals(trim(imar.get("PROVINCE_CODE"))) && uctx != null)
			imar.set("PROVINCE_CODE", uctx.getProvinceId());


		if ("".equals(trim(imar.get("TRADE_EPARCHY_CODE"))) && uctx != null)
			imar.set("TRADE_EPARCHY_CODE", uctx.getLoginEpachyId());

		
		// Runs after the page-route default, so the page's route eparchy wins and the login
		// eparchy is only a fallback; sending NEEDROUTE as FALSE suppresses the fallback and
		// leaves the route blank.
		if (!"FALSE".equals(trim(imar.get("NEEDROUTE")))&& "".equals(trim(imar.get("ROUTE_EPARCHY_CODE")))
				&& uctx != null)
			imar.set("ROUTE_EPARCHY_CODE", uctx.getLoginEpachyId());
		
		if ("".equals(trim(imar.get("TRADE_CITY_CODE"))) && uctx != null)
			imar.set("TRADE_CITY_CODE", uctx.getCityId());
		if ("".equals(trim(imar.get("TRADE_STAFF_ID"))) && uctx != null)
			imar.set("TRADE_STAFF_ID", uctx.getStaffId());
		if ("".equals(trim(imar.get("TRADE_DEPART_ID"))) && uctx != null)
			imar.set("TRADE_DEPART_ID", uctx.getDeptId());
		
		/* 构造输出参数对象。 */
		Map oParams = new HashMap();
		// Empty map that invoke fills with the reply; only its X_RESULTOBJ entry is read
		// afterwards.
		Marshalling omar = MarshallingFactory.newInstance(oParams);

		/* 赋值分页参数 */
		if (page != null) {
			// Paging values are sent as strings; X_SELCOUNT is 1 when the Pagination asks for a
			// total count, else 0.
			imar.set("X_PAGE", page.getCurrPage() + "");
			imar.set("X_PAGE_SIZE", page.getSize() + "");
			imar.set("X_PAGE_COUNT", String.valueOf(page.getCount()));
			imar.set("X_SELCOUNT", page.isNeedCount() ? "1" : "0");
		}

		/* 启用HTTP通道执行交易，输入数据对象imar，输出数据对象omar。 */
		pd.getHttpConn(svcLogicName, (String) imar.get("ROUTE_EPARCHY_CODE"))
				.invoke(svcLogicName, imar, omar);

		/* 获取返回结果字符串。 */
		String X_RESULTOBJ = (String) omar.get("X_RESULTOBJ");
		
		// The whole reply arrives as one serialized string under X_RESULTOBJ.
		if (X_RESULTOBJ == null)
        {
            common.error("\u7cfb\u7edf\u9519\u8bef\uff0c\u65e0\u6cd5\u83b7\u53d6\u5230\u8fd4\u56de\u7ed3\u679c");
        }

		Object object = null;
		IData param = null;
		// A list reply uses its first element as the status record, so X_RECORDNUM and
		// X_RESULTCODE are read from row 0.
		if (X_RESULTOBJ.startsWith("[") && X_RESULTOBJ.endsWith("]")) {
			object = new DatasetList(X_RESULTOBJ);

			param = (IData) ((IDataset) object).get(0);

			/*
			 * 列表类型的返回结果，拆包为IDataset对象，记录数取自第一条的X_RECORDNUM。
			 */
			int x_recordnum = Integer.parseInt((String) param.get("X_RECORDNUM"));
			// A count of 0 replaces the parsed list with an empty DatasetList, so the status-only
			// row is not returned; for "3" the parsed list is kept and its count set to 3.
			if (x_recordnum == 0) {
				object = new DatasetList();
			} else {
				((IDataset) object).setCount(x_recordnum);
			}
		} else if (X_RESULTOBJ.startsWith("{") && X_RESULTOBJ.endsWith("}")) {
			/*
			 * 若以“{”开头，以“}”结尾则将响应的数据拆包为IData对象。 且标示record类型的返回结果。
			 */
			object = new DataMap(X_RESULTOBJ);
			// A map reply is its own status record.
			param = (IData) object;
		}

		
			// A reply bracketed neither way leaves param and object null, so no code check runs
			// and null is returned.
			if (param != null) {
				String X_RESULTCODE = (String) param.get("X_RESULTCODE");
				if (X_RESULTCODE == null)
		        {
		            common.error("\u7cfb\u7edf\u9519\u8bef\uff0c\u65e0\u6cd5\u83b7\u53d6\u5230\u9519\u8bef\u7f16\u7801");
		        }
				if (!iscatch && !"0".equals(X_RESULTCODE)) {
					
					/** 先找到底层的错误描述 */
					String X_RESULTINFO = trim(param.get("X_RESULTINFO"));
					// For a stack-trace style message, only the tail is shown. For example,
					// "...Caused by: x: bad value" yields " bad value" from after the last colon.
					// With no colon anywhere, the text after the last "Caused" is used, and the +6
					// skips that word.
					if(X_RESULTINFO.indexOf("Caused")!=-1){
						if (X_RESULTINFO.indexOf(":")!= -1)
						{
							String desc = X_RESULTINFO.substring(X_RESULTINFO.lastIndexOf(":")+1);
							common.error(desc);
						}
						else
						{
							String desc = X_RESULTINFO.substring(X_RESULTINFO.lastIndexOf("Caused")+6);
							common.error(desc);
						}								
					}
					else
					{
						 common.error(X_RESULTINFO);
					}
				}
			}
			// Returns an IDataset for list replies, an IData for map replies, or null.
			return object;
		}
	
	
	/**
	 * Only maps null to "" and otherwise calls toString; whitespace is not removed, so a value of
	 * " " counts as present in the blank checks.
	 */
	protected static String trim(Object value) {
		if (value == null)
			return "";
		return value.toString();
	}
}
