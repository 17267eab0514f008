/*
 * Adapts one Ehcache instance to ICache by forwarding each call to it. get wraps the returned
 * Element in EHCacheElement, so callers see only ICacheElement, and status and statistics are
 * narrowed to int.
 */
package com.ralsarex.appframework.cache;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * 包装一个 EHCache 缓存。
 */
public class EHCache implements ICache {

	private Ehcache cache;

	public EHCache(Ehcache cache) {
		this.cache = cache;
	}

	public ICacheElement get(String key) {
		Element element = cache.get(key);
		// A miss yields null rather than an empty wrapper.
		return element == null ? null : new EHCacheElement(element);
	}

	public void put(String key, Object value) {
		cache.put(new Element(key, value));
	}

	public void remove(String key) {
		cache.remove(key);
	}

	public void removeAll() {
		cache.removeAll();
	}

	public List getKeys() {
		return new ArrayList(cache.getKeys());
	}

	public String getName() {
		return cache.getName();
	}

	public int getSize() {
		return cache.getSize();
	}

	public int getStatus() {
		return cache.getStatus().intValue();
	}

	public int getHitCount() {
		// Ehcache reports the hit count as a long, and the cast narrows it to int.
		return (int) cache.getStatistics().getCacheHits();
	}

	public int getMissCount() {
		return (int) cache.getStatistics().getCacheMisses();
	}
}
