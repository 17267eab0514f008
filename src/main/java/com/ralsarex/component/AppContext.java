package com.ralsarex.component;

import com.ralsarex.webframework.tapestry.BaseContext;

/**
 * 拓展应用上下文类。
 */
public class AppContext extends BaseContext {
	
}
