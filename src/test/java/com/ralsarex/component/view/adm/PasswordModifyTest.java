/*
 * Drives the password change listener through a logged-in browser session. A wrong old password is
 * refused first; then a correct change is checked by logging out and signing in once with the old
 * password and once with the new one.
 */
package com.ralsarex.component.view.adm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 原密码不对时页面给出提示; 改后的新密码即下次登录用的密码(修改与登录的口令加密一致) */
public class PasswordModifyTest {

	@Test
	public void changedPasswordSignsInNextTime() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		assertTrue(change(browser, "wrong", "654321").contains("<p id=\"alert\">原密码不正确，密码修改失败"));
		try {
			assertTrue(change(browser, "123456", "654321").contains("密码修改成功"));
			browser.get("/app?service=page/component.Logout");
			assertTrue(browser.login("ADMIN01", "123456").contains("口令不正确"));
			assertTrue(browser.login("ADMIN01", "654321").contains("员工 ADMIN01"));
		} finally {
			// Runs even when an assertion above fails, putting 123456 back so that other tests
			// signing in as ADMIN01 still succeed.
			change(browser, "654321", "123456");
		}
	}

	/**
	 * Posts both passwords to the changePassword listener of component.adm.PasswordModify and
	 * returns the result page.
	 */
	private static String change(Browser browser, String oldPassword, String newPassword) throws Exception {
		return browser.post("/app", "service", "page/component.adm.PasswordModify", "listener", "changePassword",
				"OLD_PASSWORD", oldPassword, "NEW_PASSWORD", newPassword);
	}
}
