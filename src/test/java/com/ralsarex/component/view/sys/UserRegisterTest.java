/*
 * Registers T_REG through the UserRegister form, sending a wrong captcha and then an empty one
 * before the right one. Each attempt follows a request for the captcha image in the same session.
 * The right code is read from the server-side Jetty session, reached by reflection on
 * WebTestServer's private static server, so captcha must run after the image request. The new
 * account is then checked by signing in with SysAdminTest.signIn.
 */
package com.ralsarex.component.view.sys;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 自助注册, 验证码(image?action=view&mode=validate)错误时拒绝, 正确时注册并可登录 sys 域 */
public class UserRegisterTest {

	@Test
	public void registerWithCaptcha() throws Exception {
		Browser browser = new Browser();
		String form = browser.get("/app?service=page/component.sys.UserRegister");
		// The image link is matched with &amp; because the form is HTML markup.
		assertTrue(form, form.contains("name=\"VERIFY_CODE\"") && form.contains("image?action=view&amp;mode=validate"));

		browser.get("/image?action=view&mode=validate&width=60&height=20");
		assertTrue(register(browser, "wrong!").contains("附加码不正确"));
		browser.get("/image?action=view&mode=validate&width=60&height=20");
		assertTrue(register(browser, "").contains("附加码不正确"));
		browser.get("/image?action=view&mode=validate&width=60&height=20");
		String done = register(browser, captcha(browser));
		assertTrue(done, done.contains("恭喜您注册成功") && done.contains("value=\"page/Home\""));

		Browser user = new Browser();
		// 111111 is the password that register sends.
		assertTrue(SysAdminTest.signIn(user, "T_REG", "111111").contains("已登录: T_REG"));
		assertTrue(user.get("/app?service=page/component.sys.UserInfo&listener=queryUserInfo&STAFF_ID=T_REG").contains("普通用户"));
	}

	private static String register(Browser browser, String code) throws Exception {
		return browser.post("/app", "service", "page/component.sys.UserRegister", "listener", "registerUser", "STAFF_ID", "T_REG",
				"STAFF_PASSWD", "111111", "STAFF_SEX", "M", "REMARK", "", "VERIFY_CODE", code);
	}

	/** 会话中的验证码(图片上的字), 取自测试服务器的会话 */
	private static String captcha(Browser browser) throws Exception {
		// field.get(null) works because server is static; it is already set, since the browser's
		// requests started it.
		Field field = WebTestServer.class.getDeclaredField("server");
		field.setAccessible(true);
		SessionHandler sessions = ((WebAppContext) ((Server) field.get(null)).getHandler()).getSessionHandler();
		// The cookie value is passed through the id manager to get the id that the handler stores
		// sessions under.
		String id = sessions.getSessionIdManager().getId(browser.cookie("JSESSIONID"));
		return (String) sessions.getSession(id).getAttribute("VERIFY_CODE");
	}
}
