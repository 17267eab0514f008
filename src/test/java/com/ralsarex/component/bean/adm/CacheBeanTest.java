/*
 * Exercises the COM_PLY_COLLECT cache directly through EHCacheManager and then through
 * CacheBean.cacheManage. The cache is emptied first so its count is known, one entry is put, the
 * caches are listed and then the named ones are cleaned.
 */
package com.ralsarex.component.bean.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.ralsarex.appframework.cache.EHCacheManager;
import com.ralsarex.appframework.cache.ICache;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

/**
 * 缓存服务 CacheBean.cacheManage: OPER_TYPE 1 列出本机缓存, 2 清空所列缓存。
 */
public class CacheBeanTest {

	@Test
	public void listsAndCleansLocalCaches() throws Exception {
		ICache cache = EHCacheManager.getInstance().getCache("COM_PLY_COLLECT");
		cache.removeAll();
		cache.put("K1", "<page/>");
		assertEquals("<page/>", cache.get("K1").getValue());
		// An unknown name gives null rather than a new cache.
		assertNull(EHCacheManager.getInstance().getCache("NO_SUCH_CACHE"));

		IData param = new DataMap();
		param.put("OPER_TYPE", "1");
		// The page data argument is null, so this listing path works without it.
		IDataset caches = new CacheBean().cacheManage(null, param);
		IData ply = null;
		for (int i = 0; i < caches.size(); i++) {
			if ("COM_PLY_COLLECT".equals(caches.getData(i).getString("name"))) {
				ply = caches.getData(i);
			}
		}
		// Three caches are listed, each row carrying name, COUNT and status.
		assertEquals(3, caches.size());
		assertEquals("1", ply.getString("COUNT"));
		assertEquals("1", ply.getString("status"));

		param.put("OPER_TYPE", "2");
		param.put("CACHES", "COM_PLY_COLLECT,COM_AREA_TREE");
		new CacheBean().cacheManage(null, param);
		// After OPER_TYPE 2 with CACHES naming it, the entry is gone and no keys remain.
		assertNull(cache.get("K1"));
		assertEquals(0, cache.getKeys().size());
	}
}
