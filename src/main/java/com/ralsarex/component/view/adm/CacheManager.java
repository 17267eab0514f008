package com.ralsarex.component.view.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppSafePage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.adm.CacheBean;
import com.ralsarex.component.util.HttpHelper;

import org.apache.tapestry.IRequestCycle;

public abstract class CacheManager extends AppSafePage
{
	public abstract void setCaches(IDataset caches);

	public abstract void setSubsyses(IDataset subsyses);

	public abstract void setServers(IDataset servers);

	public abstract void setCondition(IData data);

	// 根据缓存状态值返回字符串
	public String getCacheStatus(String status)
	{
		// Maps the statuses "0", "1", "2" and null to display labels; any other value returns
		// null.
		if (status == null)
		{
			return "未知";
		}
		else if ("0".equals(status))
		{
			return "未初始化";
		}
		else if ("1".equals(status))
		{
			return "已激活";
		}
		else if ("2".equals(status))
		{
			return "已关闭";
		}
		else
		{
			return null;
		}
	}

	public void queryCaches(IRequestCycle rc) throws Exception
	{
		setSubsyses(getSubsysesFromApp());
	}

	// 查询子系统的应用服务器
	public void queryServers(IRequestCycle rc) throws Exception
	{
		PageData pd = getPageData();
		// Without SUBSYSCODE the method returns early, setting no servers and writing no ajax
		// values.
		String subsys_code = pd.getParameter("SUBSYSCODE", "");
		if ("".equals(subsys_code))
		{
			return;
		}
		IData subsys = common.getProperties("cacheadm/" + subsys_code + "/*/name");

		String[] names = subsys.getNames();
		CacheBean bean = new CacheBean();
		IDataset servers = new DatasetList();
		for (int i = 0; i < names.length; i++)
		{
			IData temp = new DataMap();
			temp.put("LOGICAL_NAME", subsys.getString(names[i]));
			// A server that queryNaming cannot resolve (a null result) is left out of the list.
			IData server = bean.queryNaming(pd, temp);
			if (server != null)
			{
				server.put("NAME", server.getString("MACHINE_IP") + ":" + server.getString("MACHINE_PORT")); // 界面显示为IP:端口，值为LOGICAL_NAME
				server.put("ADDR", server.getString("LOGICAL_NAME"));
				servers.add(server);
			}
		}
		// The "全部" entry is put first only when at least one server resolved, and SERVER_COUNT
		// includes it, so two resolved servers give 3.
		if (!servers.isEmpty())
		{
			IData all = new DataMap();
			all.put("NAME", "全部");
			all.put("ADDR", "1");// "1"表示全部应用服务器
			servers.add(0, all);
		}
		setServers(servers);
		pd.setAjaxString("SERVER_COUNT", String.valueOf(servers.size()));
		pd.setAjaxString("SERVERS", servers.toString());// 页面脚本据此填写服务器下拉框
	}

	// 查询指定服务器上的缓存
	public void queryCachesByServer(IRequestCycle rc) throws Exception
	{
		PageData pd = getPageData();

		IData params = pd.getData("cond", true);
		params.put("OPER_TYPE", "1");

		String subsys_code = pd.getParameter("SUBSYSCODE", "");

		if ("".equals(subsys_code))
		{
			return;
		}

		String server = pd.getParameter("SERVER_ADDR", "");

		if ("".equals(server))
		{
			return;
		}

		// For the "1" entry, listing asks only the first configured server, names[0].
		if ("1".equals(server))
		{
			IData subsys = common.getProperties("cacheadm/" + subsys_code + "/*/name");

			String[] names = subsys.getNames();

			server = subsys.getString(names[0]);
		}

		IDataset ds = (IDataset) HttpHelper.callHttpSvc(pd, server, params);
		// A null reply leaves the previous caches property in place.
		if (ds != null)
		{
			setCaches(ds);
		}
	}

	// 清空缓存条目，OPER_TYPE为2
	public void cleanupCaches(IRequestCycle rc) throws Exception
	{
		PageData pd = getPageData();
		IData params = pd.getData("cond", true);
		String[] caches = pd.getParameters("caches");
		StringBuffer cache_names = new StringBuffer();

		String subsys_code = pd.getParameter("SUBSYSCODE", "");

		if ("".equals(subsys_code))
		{
			return;
		}

		String server = pd.getParameter("SERVER_ADDR", "");
		if ("".equals(server))
		{
			return;
		}

		// Selected cache names are joined with commas, with none after the last, so ["a","b"]
		// becomes "a,b".
		for (int i = 0; i < caches.length; i++)
		{
			cache_names.append(caches[i] + ((i + 1 == caches.length) ? "" : ","));
		}
		params.put("CACHES", cache_names.toString());
		params.put("OPER_TYPE", "2");

		// Clearing with "1" calls every configured server in turn, whereas listing asks only the
		// first.
		if ("1".equals(server))
		{
			IData subsys = common.getProperties("cacheadm/" + subsys_code + "/*/name");

			String[] names = subsys.getNames();
			for (int i = 0; i < names.length; i++)
			{
				HttpHelper.callHttpSvc(pd, subsys.getString(names[i]), params);
			}
		}
		else
		{
			HttpHelper.callHttpSvc(pd, server, params);
		}

		// Refreshes the list using the same subsystem and server parameters from this request.
		queryCachesByServer(rc);
	}

	// 从配置获取子系统名称
	public IDataset getSubsysesFromApp() throws Exception
	{
		IDataset subsyses = new DatasetList();

		IData subsys = common.getProperties("cacheadm/*/desc");

		String[] names = subsys.getNames();
		// Each row uses the property value as NAME and its name, as returned by getNames, as ADDR.
		for (int i = 0; i < names.length; i++)
		{
			IData temp = new DataMap();
			temp.put("NAME", subsys.getString(names[i]));
			temp.put("ADDR", names[i]);
			subsyses.add(temp);
		}

		return subsyses;
	}
}
