/*
 * Drives the login page with a test browser. A wrong, an empty and a missing password each show
 * the same rejection message. A full form login reaches the main page and sets the remember
 * cookie, logout closes the staff log entry, and a later menu request lands on the timeout page.
 */
package com.ralsarex.component.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 登录页、口令错误或为空、以表单登录并记住工号、退出关闭登录日志, 再访问转到超时页 */
public class LoginTest {

	@Test
	public void signInRememberAndSignOut() throws Exception {
		Browser browser = new Browser();
		String home = browser.get("/");
		assertTrue(home, home.contains("name=\"STAFF_ID\"") && home.contains("name=\"PASSWORD\""));

		assertTrue(browser.login("ADMIN01", "bad").contains("员工：ADMIN01不合法，或者口令不正确"));
		assertTrue(browser.login("ADMIN01", "").contains("员工：ADMIN01不合法，或者口令不正确"));
		// This post carries no PASSWORD field at all, a third way to fail.
		assertTrue(browser.post("/app", "service", "page/component.Login", "listener", "login", "STAFF_ID", "ADMIN01")
				.contains("员工：ADMIN01不合法，或者口令不正确"));

		String[] form = { "STAFF_ID", "ADMIN01", "PASSWORD", "123456", "LOGIN_FLAG", "1", "service", "", "sp", "", "Form0", "" };
		// Starting at index 6 skips the typed fields; the hidden service, sp and Form0 values are
		// copied from the home page into the slot after each name.
		for (int i = 6; i < form.length; i += 2) {
			Matcher m = Pattern.compile("name=\"" + form[i] + "\" value=\"([^\"]*)\"").matcher(home);
			assertTrue(form[i], m.find());
			form[i + 1] = m.group(1);
		}
		String main = browser.post("/app", form);
		assertTrue(main, main.contains("员工 ADMIN01 系统管理员") && main.contains("service=page/component.NavMenu"));
		// The cookie value is the URL-encoded form of STAFF_ID=ADMIN01.
		assertEquals("STAFF_ID%3DADMIN01", browser.cookie("LOGIN_COOKIE_component"));
		assertTrue(browser.get("/app?service=page/component.Login").contains("name=\"STAFF_ID\" type=\"text\" value=\"ADMIN01\""));

		browser.get("/app?service=page/component.Logout");
		try (Connection conn = DriverManager.getConnection(Common.getInstance().getProperty("database/sdcen1/url"), "", "")) {
			ResultSet open = conn.createStatement().executeQuery(
					"select count(*) from TL_M_STAFFLOG where STAFF_ID = 'ADMIN01' and OUT_TIME is null");
			// Zero rows means logout set OUT_TIME on every open ADMIN01 session log.
			assertTrue(open.next() && open.getInt(1) == 0);
		}
		assertTrue(browser.get("/app?service=page/component.menu.LoadMenu&listener=loadMenu&subsys=component")
				.contains("id=\"timeout\""));
	}
}
