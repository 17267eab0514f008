package com.ralsarex.component;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.BaseEngine;

/**
 * BOSS应用引擎。
 * <p>通过继承此类设置默认的异常例外和会话超时处理页面名称。
 */
public class AppEngine extends BaseEngine {
	
	public static final String EXCEPTION_PAGE = "component.Excedesc";
	public static final String STALE_SESSION_PAGE = "component.Timeout";

	protected String getExceptionPageName() {
		return EXCEPTION_PAGE;
	}

	protected String getStaleSessionPageName() {
		return STALE_SESSION_PAGE;
	}
	
	/**
	 * 请求结束后的清理
	 */
	@Override
	protected void cleanupAfterRequest(IRequestCycle cycle) {
		super.cleanupAfterRequest(cycle);
	}
}
