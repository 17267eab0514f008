/*
 * Wraps each request so that getParameter("listener") returns null once the LISTENER_DONE request
 * attribute exists, letting ProtectPage switch off the listener for pages rendered later in the
 * same request. The attribute is checked on every call, so the listener stays visible until
 * ProtectPage sets it.
 */
package com.ralsarex.webframework.tapestry;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 请求参数 listener 只交给请求所指页面的 pageBeginRender 一次: 该页开始渲染后(ProtectPage 置请求属性
 * LISTENER_DONE), 同一请求中监听方法转去的页面读到的 listener 为 null, 不会再次执行监听方法。
 */
public class ListenerFilter implements Filter {

	/** 请求属性: 本请求的 listener 已执行 */
	public static final String LISTENER_DONE = "$page$listener$done";

	public void init(FilterConfig config) throws ServletException {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
			public String getParameter(String name) {
				if ("listener".equals(name) && getAttribute(LISTENER_DONE) != null) {
					return null;
				}
				return super.getParameter(name);
			}
		}, response);
	}

	public void destroy() {
	}
}
