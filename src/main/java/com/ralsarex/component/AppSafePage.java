package com.ralsarex.component;

import org.apache.tapestry.event.PageEvent;

/**
 * 安全页面类<br>
 * 安全页面一般出现在用户登录和退出系统等安全操作界面.它跳过了用户在线检查
 * 等相关权限管理处理.作为BOSS应用组件类页面的基类.
 */
public abstract class AppSafePage extends AppPage {
	/**
	 * 加载页面时不作权限判断,只记录开始时间
	 */
	@Override
	public void pageValidate(PageEvent event) {
		log.debug(getPageName() + " validate...");
		setUseTime(System.currentTimeMillis());
	}
	
}
