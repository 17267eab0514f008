/*
 * Walks the role wizard. FlowTab issues a flow id, FlowFrame lists the step pages in order with
 * that id, and the branch expression is evaluated against posted field values to pick the next
 * step. The chart and end pages are checked last.
 */
package com.ralsarex.component.view.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * 页面流程向导(pageflow/role.xml): 入口页 FlowTab 给出流程号, FlowFrame 每步一个框架, 步骤的表达式经
 * FlowTab.getExpressionValue 选出下一步(只取值与比较, 不调用方法), FlowChart 的流程图, FlowCtrl 结束页
 */
public class PageFlowTest {

	/**
	 * With ROLE_LEVEL 0 this yields USER; any other level yields RIGHT.
	 */
	private static final String EXPRESSION = "ROLE_LEVEL == '0' ? 'USER' : 'RIGHT'";

	@Test
	public void wizardRunsThroughItsSteps() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		String tab = browser.get("/app?service=page/component.flow.pageflow.FlowTab&listener=init&FLOW_FILE=role.xml");
		Matcher id = Pattern.compile("name=\"PAGEFLOW_ID\" value=\"([^\"]+)\"").matcher(tab);
		// The flow id is read from the hidden PAGEFLOW_ID field; the file is shown with its
		// pageflow folder.
		assertTrue(tab, id.find() && tab.contains("value=\"pageflow/role.xml\""));

		String frame = browser.post("/app", "service", "page/component.flow.pageflow.FlowFrame", "listener", "init",
				"FLOW_FILE", "role.xml", "PAGEFLOW_ID", id.group(1));
		assertTrue(frame, frame.contains("value=\"*,0,0\"") && frame.contains("value=\"" + id.group(1) + "\""));
		int role = frame.indexOf("value=\"page/component.sys.RoleEdit\"");
		int right = frame.indexOf("value=\"page/component.sys.RightEdit\"");
		int user = frame.indexOf("value=\"page/component.sys.UserEdit\"");
		// Steps must appear in the order role, right, user; a missing page gives -1 and fails the
		// check.
		assertTrue(role > 0 && right > role && user > right);
		assertTrue(browser.get("/app?service=page/component.sys.RoleEdit&listener=initRole").contains("name=\"ROLE_LEVEL\""));

		assertEquals("{\"SWITCH_VALUE\":\"USER\"}", next(browser, EXPRESSION, "0"));
		assertEquals("{\"SWITCH_VALUE\":\"RIGHT\"}", next(browser, EXPRESSION, "1"));
		// A bare comparison yields its boolean as text: level 10 against 9 gives true.
		assertEquals("{\"SWITCH_VALUE\":\"true\"}", next(browser, "ROLE_LEVEL > 9", "10"));
		// An expression that calls a static method must end in the error page, not in its value.
		assertTrue(next(browser, "@java.lang.System@getProperty('user.dir')", "0").contains("<title>错误</title>"));

		String chart = browser.get("/app?service=page/component.flow.pageflow.FlowChart&listener=initFlowChart&FLOW_FILE=pageflow/role.xml");
		// The chart link carries the file path URL-encoded, with / written as %2F.
		assertTrue(chart, chart.contains("width=\"790\"") && chart.contains("listener=getFlowChart&amp;FLOW_FILE=pageflow%2Frole.xml"));
		assertTrue(browser.get("/app?service=page/component.flow.pageflow.FlowChart&listener=getFlowChart&FLOW_FILE=pageflow/role.xml")
				.contains("IHDR"));
		assertTrue(browser.get("/app?service=page/component.flow.pageflow.FlowCtrl").contains("页面流程已完成"));
	}

	/**
	 * Posts the expression with ROLE_ID R1 and the given ROLE_LEVEL; the reply is the SWITCH_VALUE
	 * JSON.
	 */
	private static String next(Browser browser, String expression, String level) throws Exception {
		return browser.post("/app", "service", "page/component.flow.pageflow.FlowTab", "listener", "getExpressionValue",
				"expression", expression, "ROLE_ID", "R1", "ROLE_LEVEL", level);
	}
}
