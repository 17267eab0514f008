/*
 * Drives the menu page through the embedded web test server with separate browser sessions and
 * checks which page the guard renders in each case. Product mode is switched through
 * WebTestServer.setProperty and restored in finally, so later tests see the old value.
 */
package com.ralsarex.component;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 页面守卫 AppPage.pageValidate: 无会话、无页面权限、产品模式下无来源 */
public class AppPageTest {

	private static final String MENU = "/app?service=page/component.menu.LoadMenu&listener=loadMenu&subsys=component";

	@Test
	public void guard() throws Exception {
		// A browser that never logged in has no session and gets the timeout page.
		assertTrue(new Browser().get(MENU).contains("id=\"timeout\""));

		Browser guest = new Browser();
		assertTrue(guest.login("GUEST01", "123456").contains("员工 GUEST01"));
		// GUEST01 signs in but lacks the menu privilege, so it gets the support page.
		assertTrue(guest.get(MENU).contains("id=\"support\""));

		Browser admin = new Browser();
		admin.login("ADMIN01", "123456");
		String old = WebTestServer.setProperty("project", "productmode", "true");
		try {
			// In product mode a request with no Referer is refused even for ADMIN01, while one
			// whose Referer points into the app gets the menu tree.
			assertTrue(admin.get(MENU).contains("id=\"support\""));
			assertTrue(admin.get(MENU, "Referer", WebTestServer.start() + "/app").contains("WebFXTree"));
		} finally {
			WebTestServer.setProperty("project", "productmode", old);
		}
	}

	@Test
	public void otherStaffIdInGetSignsOut() throws Exception {
		Browser admin = new Browser();
		admin.login("ADMIN01", "123456");
		// A staffId parameter naming someone other than the signed-in staff ends the session, so
		// the timeout page is shown.
		assertTrue(admin.get(MENU + "&staffId=GUEST01").contains("id=\"timeout\""));
	}
}
