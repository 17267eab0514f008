/*
 * Lazily builds one process-wide Ehcache CacheManager from the ehcache.xml classpath resource and
 * hands out EHCache wrappers for its caches. getInstance is the only way to obtain the manager,
 * and getCaches and getCache build new wrappers on every call.
 */
package com.ralsarex.appframework.cache;

import java.net.URL;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;

/**
 * EHCache 缓存管理器。缓存在类路径上的 ehcache.xml 中配置。
 */
public class EHCacheManager implements ICacheManager {

	private static final String CONFIG_FILE = "/ehcache.xml";

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static EHCacheManager instance;

	private CacheManager manager;

	private EHCacheManager(CacheManager manager) {
		this.manager = manager;
	}

	public static synchronized ICacheManager getInstance() {
		if (instance == null) {
			// The leading slash makes Class.getResource resolve from the classpath root rather
			// than from this package.
			URL config = EHCacheManager.class.getResource(CONFIG_FILE);
			if (config == null) {
				throw new IllegalStateException("缓存配置不存在: " + CONFIG_FILE);
			}
			instance = new EHCacheManager(CacheManager.create(config));
		}
		return instance;
	}

	public ICache[] getCaches() {
		String[] names = manager.getCacheNames();
		ICache[] caches = new ICache[names.length];
		for (int i = 0; i < names.length; i++) {
			caches[i] = new EHCache(manager.getEhcache(names[i]));
		}
		return caches;
	}

	public ICache getCache(String name) {
		// A null name and an unconfigured name both give null.
		Ehcache cache = name == null ? null : manager.getEhcache(name);
		return cache == null ? null : new EHCache(cache);
	}
}
