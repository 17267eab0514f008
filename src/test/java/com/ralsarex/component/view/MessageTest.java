/*
 * Requests TestProbe's message listener, whose redirectToMsg call should render the text, two
 * buttons with their target pages and listener, and the request's ORDER_ID. After login, it
 * triggers LoadMenu's error listener and expects the error page without the exception's class
 * name.
 */
package com.ralsarex.component.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 监听方法的提示信息及其按钮(component.Message), 抛出的错误(component.Excedesc) */
public class MessageTest {

	@Test
	public void messageWithButtonsAndError() throws Exception {
		Browser browser = new Browser();
		String message = browser.get("/app?service=page/TestProbe&listener=message&ORDER_ID=7");
		assertTrue(message, message.contains("[提示] saved"));
		assertTrue(message.contains("name=\"service\" type=\"hidden\" value=\"page/component.Login\""));
		assertTrue(message.contains("name=\"service\" type=\"hidden\" value=\"page/component.Timeout\""));
		assertTrue(message.contains("name=\"listener\" type=\"hidden\" value=\"init\""));
		assertTrue(message.contains("type=\"submit\" value=\"again\"") && message.contains("type=\"submit\" value=\"leave\""));
		// ORDER_ID=7 came only from the query string, so the message page carries request data on
		// to its buttons.
		assertTrue(message.contains("name=\"ORDER_ID\" value=\"7\""));

		browser.login("ADMIN01", "123456");
		String error = browser.get("/app?service=page/component.menu.LoadMenu&listener=erroMessage&message=@boom");
		assertTrue(error, error.contains("<title>错误</title>") && error.contains("[错误] boom"));
		assertFalse(error.contains("java.lang.RuntimeException"));
	}
}
