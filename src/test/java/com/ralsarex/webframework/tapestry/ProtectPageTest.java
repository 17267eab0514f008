/*
 * Calls the TestProbe page's ajax listener with Q=42 and expects exactly the JSON reply as the
 * whole body, so any surrounding markup fails the test.
 */
package com.ralsarex.webframework.tapestry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 监听方法设置的 AJAX 应答以 JSON 作为整个响应, 不渲染模板 */
public class ProtectPageTest {

	@Test
	public void ajaxReplyReplacesTheTemplate() throws Exception {
		assertEquals("{\"ANSWER\":\"42\"}", new Browser().get("/app?service=page/TestProbe&listener=ajax&Q=42"));
	}
}
