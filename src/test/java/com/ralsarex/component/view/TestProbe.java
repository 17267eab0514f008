/*
 * Test page: message shows the Message page with "saved" and buttons to Login and Timeout, with
 * listener init on the second; ajax returns parameter Q as ANSWER.
 */
package com.ralsarex.component.view;

import org.apache.tapestry.IRequestCycle;

import com.ralsarex.component.AppSafePage;

/** 测试页(src/test/webapp/WEB-INF/TestProbe.page): 转到提示信息页; 以 AJAX 应答 */
public abstract class TestProbe extends AppSafePage {

	public void message(IRequestCycle cycle) throws Exception {
		redirectToMsg("saved", new String[] { "component.Login", "component.Timeout" }, new String[] { null, "init" },
				new String[] { "again", "leave" });
	}

	public void ajax(IRequestCycle cycle) throws Exception {
		getPageData().setAjaxString("ANSWER", getPageData().getParameter("Q"));
	}
}
