/*
 * Stand-in for the middleware client's HTTP service channel: no remote service server can be had
 * here; invoke answers from its input. The cache servers named in settings cacheadm/<subsys>/<server>/name
 * are this program itself, answered by CacheBean.cacheManage.
 */
package com.ralsarex.syscomp.mwji.impl;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.syscomp.mwji.Connection;
import com.ralsarex.syscomp.mwji.Marshalling;
import com.ralsarex.syscomp.mwji.MarshallingFactory;

/**
 * 应答写入文本字段 X_RESULTOBJ: 记录为 {...}(DataMap 的 JSON), 列表为 [...](DatasetList 的 JSON,
 * 第一行带 X_RESULTCODE/X_RESULTINFO/X_RECORDNUM, 无记录时只有这一行且 X_RECORDNUM 为 "0")。
 * 其他服务回送请求本身, 加 X_RESULTCODE "0"、X_RESULTINFO "ok"(请求自带的 X_RESULTCODE / X_RESULTINFO
 * 照样回送, 调用方以此得到错误应答); 请求带分页(X_PAGE)时答以一行的列表。
 */
public class HttpConnection implements Connection
{
	private static final String CACHE_BEAN = "com.ralsarex.component.bean.adm.CacheBean";

	public void invoke(String service, Marshalling in, Marshalling out) throws Exception
	{
		IData request = MarshallingFactory.toData(in);
		IData status = new DataMap();
		status.put("X_RESULTCODE", "0");
		status.put("X_RESULTINFO", "ok");

		if (isCacheServer(service))
		{
			IDataset rows;
			try
			{
				Object pd = Class.forName("com.ralsarex.component.PageData").getDeclaredConstructor().newInstance();
				rows = (IDataset) Common.getInstance().callBean(CACHE_BEAN, "cacheManage",
						new Object[] { pd, request }, new Class[] { null, IData.class });
			}
			catch (Exception e)
			{
				rows = new DatasetList();
				status.put("X_RESULTCODE", "-1");
				status.put("X_RESULTINFO", e.getMessage() == null ? e.toString() : e.getMessage());
			}
			out.set("X_RESULTOBJ", list(rows, status).toString());
		}
		else
		{
			if (request.get("X_RESULTCODE") != null)
				status.put("X_RESULTCODE", request.get("X_RESULTCODE"));
			if (request.get("X_RESULTINFO") != null)
				status.put("X_RESULTINFO", request.get("X_RESULTINFO"));
			request.putAll(status);
			if (request.get("X_PAGE") == null)
			{
				out.set("X_RESULTOBJ", request.toString());
			}
			else
			{
				IDataset rows = new DatasetList();
				rows.add(request);
				out.set("X_RESULTOBJ", list(rows, status).toString());
			}
		}
	}

	/** 列表应答: 各行复制, 状态字段与 X_RECORDNUM 放在第一行 */
	private static IDataset list(IDataset rows, IData status)
	{
		IDataset reply = new DatasetList();
		for (int i = 0; i < rows.size(); i++)
			reply.add(new DataMap(rows.getData(i)));
		if (reply.isEmpty())
			reply.add(new DataMap());
		IData first = reply.getData(0);
		first.putAll(status);
		first.put("X_RECORDNUM", String.valueOf(rows.size()));
		return reply;
	}

	/** service 是否为设置 cacheadm/<子系统>/<服务器>/name 所列的缓存服务器 */
	private static boolean isCacheServer(String service) throws Exception
	{
		Common common = Common.getInstance();
		String[] subsyses = common.getProperties("cacheadm/*").getNames();
		for (int i = 0; i < subsyses.length; i++)
		{
			if (common.getProperties("cacheadm/" + subsyses[i] + "/*/name").containsValue(service))
				return true;
		}
		return false;
	}
}
