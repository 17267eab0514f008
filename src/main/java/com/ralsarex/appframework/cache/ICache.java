package com.ralsarex.appframework.cache;

import java.util.List;

/**
 * 一个命名缓存。
 */
public interface ICache {

	/** 键 key 的缓存对象, 不存在或已过期时为 null */
	public ICacheElement get(String key);

	public void put(String key, Object value);

	public void remove(String key);

	public void removeAll();

	/** 全部键 */
	public List getKeys();

	public String getName();

	/** 对象个数 */
	public int getSize();

	/** 状态: 0 未初始化, 1 已激活, 2 已关闭 */
	public int getStatus();

	/** 命中次数 */
	public int getHitCount();

	/** 未命中次数 */
	public int getMissCount();
}
