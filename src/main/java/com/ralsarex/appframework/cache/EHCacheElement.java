/*
 * Exposes an Ehcache Element's key and value through ICacheElement, reading them from the wrapped
 * element on each call.
 */
package com.ralsarex.appframework.cache;

import net.sf.ehcache.Element;

/**
 * 包装一个 EHCache 缓存对象。
 */
public class EHCacheElement implements ICacheElement {

	private Element element;

	public EHCacheElement(Element element) {
		this.element = element;
	}

	public Object getKey() {
		return element.getObjectKey();
	}

	public Object getValue() {
		return element.getObjectValue();
	}
}
