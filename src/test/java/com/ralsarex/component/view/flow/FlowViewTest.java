/*
 * Checks the flow views. The list links flow F0001 to order.xml, and the step view shows its steps
 * along with a chart of fixed size. Both chart listeners return PNG data. The second test sends
 * FLOW_FILE values that climb out of the folder and expects an error instead of a chart.
 */
package com.ralsarex.component.view.flow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 业务流程列表, 流程步骤及其流程图(logicflow/order.xml), 旧版流程图; 流程文件名中的 ".." 被拒绝 */
public class FlowViewTest {

	@Test
	public void listFlowsAndOpenStepsWithChart() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		String list = browser.get("/app?service=page/component.flow.logicflow.FlowList&listener=queryFlows");
		assertTrue(list, list.contains("<td>F0001</td>") && list.contains("FLOW_ID=F0001&amp;FLOW_FILE=order.xml"));

		String view = browser.get("/app?service=page/component.flow.logicflow.FlowView&listener=queryFlowSteps&FLOW_ID=F0001&FLOW_FILE=order.xml");
		assertTrue(view, view.contains("<td>CHECK</td>") && view.contains("<td>审核通过</td>") && view.contains("<td>已完成</td>"));
		assertTrue(view.contains("width=\"950\"") && view.contains("height=\"140\""));
		assertTrue(view.contains("src=\"app?service=page/component.flow.logicflow.FlowView&amp;listener=getFlowChart&amp;FLOW_ID=F0001&amp;FLOW_FILE=order.xml\""));
		assertPng(browser.get("/app?service=page/component.flow.logicflow.FlowView&listener=getFlowChart&FLOW_ID=F0001&FLOW_FILE=order.xml"));
		// The older StepList takes the path with the logicflow folder included.
		assertPng(browser.get("/app?service=page/component.flow.StepList&listener=getFlowChart&FLOW_ID=F0001&FLOW_FILE=logicflow/order.xml"));
	}

	@Test
	public void parentSegmentsAreRejected() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		// Each entry is a page name plus listener, placed after component.flow in the URL.
		String[] pages = { "logicflow.FlowView&listener=getFlowChart", "pageflow.FlowFrame&listener=init",
				"pageflow.FlowChart&listener=getFlowChart" };
		for (int i = 0; i < pages.length; i++) {
			String page = browser.get("/app?service=page/component.flow." + pages[i] + "&FLOW_FILE=../common.xml");
			assertTrue(page, page.contains("[错误] FLOW_FILE parameter invalid!"));
		}
		// StepList answers with an error page rather than the message the other pages give.
		String old = browser.get("/app?service=page/component.flow.StepList&listener=getFlowChart&FLOW_FILE=logicflow/../../x.xml");
		assertTrue(old, old.contains("<title>错误</title>"));
		assertFalse(old.contains("PNG"));
	}

	/**
	 * The body is read as text, so the check looks for the PNG signature and IHDR chunk names,
	 * requires more than 100 characters, and rules out an HTML page.
	 */
	private static void assertPng(String body) {
		assertTrue(body.length() > 100 && body.contains("PNG") && body.contains("IHDR") && !body.contains("<html"));
	}
}
