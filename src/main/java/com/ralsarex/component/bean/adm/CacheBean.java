/*
 * Reads configuration rows and manages the process's EHCache caches. queryNaming runs queryContext
 * first. That lookup writes EPARCHY_CODE and ORIGIN_CODE into the shared param map, and its
 * CONTEXT_ID then keys the naming lookup, so the caller's param comes back changed. cacheManage
 * uses OPER_TYPE to choose between listing every cache with its counters and emptying the named
 * caches.
 */
package com.ralsarex.component.bean.adm;

import com.ralsarex.appframework.cache.EHCacheManager;
import com.ralsarex.appframework.cache.ICache;
import com.ralsarex.appframework.cache.ICacheManager;
import com.ralsarex.appframework.config.TEXTConfig;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;

public class CacheBean extends AppBean
{
	public IData queryNaming(PageData pd, IData param) throws Exception
	{
		CacheDAO dao = new CacheDAO(pd, "sdcen1");
		IData context = queryContext(pd, param);
		param.put("CONTEXT_ID", context.getString("CONTEXT_ID"));
		// SERVICE_TYPE_CODE is fixed to H, so only the H naming row for the found context is
		// fetched.
		param.put("SERVICE_TYPE_CODE", "H");
		return dao.queryByPK("TD_M_NAMING", param);
	}

	public IData queryContext(PageData pd, IData param) throws Exception
	{
		CacheDAO dao = new CacheDAO(pd, "sdcen1");
		TEXTConfig cfg = new TEXTConfig("mwji.properties");
		// An ORIGIN_CODE already present in param wins over the origincode property read from
		// mwji.properties.
		String origincode = param.getString("ORIGIN_CODE", cfg.getProperty(
				"origincode"));
		param.put("EPARCHY_CODE", pd.getContext().getEpachyId());
		param.put("ORIGIN_CODE", origincode);
		return dao.queryByPK("TD_M_CONTEXT", param, new String[]
		{ "EPARCHY_CODE", "ORIGIN_CODE" });
	}

	public IDataset cacheManage(PageData pd, IData param) throws Exception
	{
		IDataset dataset = new DatasetList();
		// A missing OPER_TYPE means a query; any value other than 1 clears caches and returns an
		// empty dataset.
		String oper_type = param.getString("OPER_TYPE", "1");

		if ("1".equals(oper_type))
		{
			return queryCaches(pd, param);
		}
		else
		{
			cleanCaches(pd, param);
		}

		return dataset;
	}

	public IDataset queryCaches(PageData pd, IData param) throws Exception
	{
		IDataset dataset = new DatasetList();
		ICacheManager mananger = EHCacheManager
				.getInstance();
		ICache[] caches = mananger.getCaches();

		for (int i = 0; i < caches.length; i++)
		{
			IData data = new DataMap();
			data.put("name", caches[i].getName());
			data.put("COUNT", String.valueOf(caches[i].getSize()));
			data.put("status", String.valueOf(caches[i].getStatus()));
			data.put("hitCount", String.valueOf(caches[i].getHitCount()));
			data.put("missCount", String.valueOf(caches[i].getMissCount()));
			dataset.add(data);
		}

		return dataset;
	}

	public void cleanCaches(PageData pd, IData param) throws Exception
	{
		// Names are split on commas without trimming, so "A, B" looks up " B".
		String[] caches = param.getString("CACHES", "").split(",");

		ICacheManager manager = EHCacheManager.getInstance();
		ICache cache;

		for (int i = 0; i < caches.length; i++)
		{
			cache = manager.getCache(caches[i]);
			cache.removeAll();

		}
	}
}
