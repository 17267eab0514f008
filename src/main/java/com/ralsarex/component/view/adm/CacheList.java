/*
 * Admin page that lists and removes the entries of one local cache named by the CACHE_NAME
 * parameter. queryElements fills the caches property with one row per entry. cleanupElements
 * removes the checked keys and then shows a message whose "查看" action calls queryElements again
 * for the same cache.
 */
package com.ralsarex.component.view.adm;

import com.ralsarex.appframework.cache.EHCacheManager;
import com.ralsarex.appframework.cache.ICache;
import com.ralsarex.appframework.cache.ICacheElement;
import com.ralsarex.appframework.cache.ICacheManager;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppSafePage;
import com.ralsarex.component.PageData;

import java.net.URLEncoder;
import java.util.List;

import org.apache.tapestry.IRequestCycle;

/**
 * 缓存对象列表页面
 *
 */
public abstract class CacheList extends AppSafePage
{
	public abstract void setCaches(IDataset caches);

	public void queryElements(IRequestCycle rc) throws Exception
	{
		PageData pd = getPageData();
		String cache_name = pd.getParameter("CACHE_NAME");
		setCaches(getElements(cache_name));
	}

	// 删除缓存对象
	public void cleanupElements(IRequestCycle rc) throws Exception
	{
		PageData pd = getPageData();
		String cache_name = pd.getParameter("CACHE_NAME");
		String[] elements = pd.getParameters("caches");
		ICacheManager manager = EHCacheManager.getInstance();

		ICache cache = manager.getCache(cache_name);

		// An unknown cache name skips the removal but still shows the success message.
		if (cache != null)
		{
			for (int i = 0; i < elements.length; i++)
			{
				cache.remove(elements[i]);
			}
		}

		// The cache name goes through String.valueOf before URL encoding, so a null name is sent
		// as the text "null".
		redirectToMsgByScript("成功清空缓存数据", new String[]
		{ "查看", "关闭" }, new String[]
		{ "redirectTo('" + getPageName() + "','queryElements','&CACHE_NAME=" + URLEncoder.encode(String.valueOf(cache_name), "UTF-8") + "','currentframe')",
				"Wade.nav.closeNavFrameByLocation()" });
	}

	// 获取缓存对象列表
	private IDataset getElements(String cache_name) throws Exception
	{
		IDataset caches = new DatasetList();
		ICacheManager manager = EHCacheManager.getInstance();

		ICache cache = manager.getCache(cache_name);
		// An unknown cache yields an empty list rather than an error.
		if (cache != null)
		{
			List list = cache.getKeys();

			for (int i = 0; i < list.size(); i++)
			{
				ICacheElement element = cache.get((String) list.get(i));
				// Keys whose element comes back null when read are skipped.
				if (element != null)
				{
					Object value = element.getValue();
					Object name = element.getKey();

					IData data = new DataMap();
					// Each row holds NAME (the key), CLASS (the value's class name, or "" for a
					// null value) and VALUE (the raw value).
					data.put("NAME", (name == null ? "" : name));
					data.put("CLASS", (value == null ? "" : value.getClass().getName()));
					data.put("VALUE", value);

					caches.add(data);
				}
			}
		}
		return caches;
	}
}
