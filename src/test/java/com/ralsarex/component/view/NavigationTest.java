/*
 * Calls the Navigation frame page's opencontent listener with a subsystem URL. It checks that the
 * page shows the title and uses that URL as the frame source, with staffId and subSysCode appended
 * as further query parameters.
 */
package com.ralsarex.component.view;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 导航框架页 component.Navigation 在框架中打开子系统地址, 带上请求中的工号与子系统参数 */
public class NavigationTest {

	@Test
	public void opensSubsystemUrlInTheFrame() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		String page = browser.get("/app?service=page/component.Navigation&listener=opencontent&staffId=ADMIN01"
				+ "&subSysCode=CRM&title=CRM&url=http://127.0.0.1/crm/app?service=page/Home&listener=init");
		assertTrue(page, page.contains("<p id=\"title\">CRM</p>"));
		assertTrue(page.contains("src=\"http://127.0.0.1/crm/app?service=page/Home&amp;listener=init&amp;staffId=ADMIN01"
				+ "&amp;subSysCode=CRM\""));
	}
}
