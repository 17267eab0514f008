/*
 * Exposes one cached entry's key and its stored value.
 */
package com.ralsarex.appframework.cache;

/**
 * 缓存中的一个对象。
 */
public interface ICacheElement {

	public Object getKey();

	public Object getValue();
}
