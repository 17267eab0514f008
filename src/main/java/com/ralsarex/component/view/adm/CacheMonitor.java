/*
 * Admin page for the caches held by the local cache manager. queryCaches lists every cache;
 * cleanupCaches empties each checked cache by name and then redirects back to queryCaches.
 */
package com.ralsarex.component.view.adm;

import com.ralsarex.appframework.cache.EHCacheManager;
import com.ralsarex.appframework.cache.ICache;
import com.ralsarex.appframework.cache.ICacheManager;
import com.ralsarex.component.AppSafePage;
import com.ralsarex.component.PageData;

import org.apache.tapestry.IRequestCycle;

/**
 * 缓存监控页面
 *
 */
public abstract class CacheMonitor extends AppSafePage
{
	public abstract void setCaches(ICache[] caches);

	// 根据缓存状态值返回字符串
	public String getCacheStatus(String status)
	{
		// Same mapping as on the cache manager page: "0", "1", "2" and null get labels, and any
		// other value gives null.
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

	// 获取缓存类型列表
	public void queryCaches(IRequestCycle rc) throws Exception
	{
		ICacheManager mananger = EHCacheManager.getInstance();
		setCaches(mananger.getCaches());
	}

	// 清除选中类型的缓存
	public void cleanupCaches(IRequestCycle rc) throws Exception
	{
		PageData pd = getPageData();
		String[] caches = pd.getParameters("caches");
		ICacheManager manager = EHCacheManager.getInstance();

		for (int i = 0; i < caches.length; i++)
		{
			ICache cache = manager.getCache(caches[i]);
			cache.removeAll();
		}

		// The list shown after clearing comes from a fresh queryCaches request.
		redirectTo(getPageName(), "queryCaches");
	}
}
