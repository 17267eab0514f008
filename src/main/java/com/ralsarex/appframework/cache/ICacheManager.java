package com.ralsarex.appframework.cache;

/**
 * 缓存管理器: 按名称取得配置好的缓存。
 */
public interface ICacheManager {

	/** 全部缓存 */
	public ICache[] getCaches();

	/** 名为 name 的缓存, 未配置时为 null */
	public ICache getCache(String name);
}
