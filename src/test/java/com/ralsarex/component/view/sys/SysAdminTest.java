/*
 * Exercises the sys pages over HTTP with WebTestServer.Browser objects, each holding its own
 * session cookie, so a sign-in affects only later requests from the same Browser. Each test signs
 * in through signIn, which posts to the UserRegister login listener, and then asserts on the
 * returned page text. The database is seeded once per JVM and is not reset between tests, so each
 * test creates its own ids (T_ROLE, T_USER, T_ROLE2). The tests rely on ADMIN01 with password
 * 123456 and on GUEST01 added by WebTestServer.
 */
package com.ralsarex.component.view.sys;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * "sys" 域(TF_WM_*)的登录; 管理员新建两个权限、带这两个权限的角色、带该角色的用户并修改该用户, 用户以新口令登录后
 * 有这两个权限; 角色的可选权限是全部权限减去已有的; inline_flag 自动登录并建立 sys 域员工
 */
public class SysAdminTest {

	/**
	 * Returns the page body with decimal character references already turned back into characters,
	 * so Chinese text can be matched directly; UserRegisterTest reuses it.
	 */
	static String signIn(Browser browser, String staffId, String password) throws Exception {
		return browser.post("/app", "service", "page/component.sys.UserRegister", "listener", "login", "STAFF_ID", staffId,
				"LOGIN_PASSWORD", password);
	}

	@Test
	public void adminCreatesRightsRoleAndUser() throws Exception {
		Browser admin = new Browser();
		// A wrong password, an empty one and an omitted LOGIN_PASSWORD field all give the same
		// rejection message.
		assertTrue(signIn(admin, "ADMIN01", "bad").contains("登陆用户：ADMIN01不合法，或者口令不正确"));
		assertTrue(signIn(admin, "ADMIN01", "").contains("登陆用户：ADMIN01不合法，或者口令不正确"));
		assertTrue(admin.post("/app", "service", "page/component.sys.UserRegister", "listener", "login", "STAFF_ID", "ADMIN01")
				.contains("登陆用户：ADMIN01不合法，或者口令不正确"));
		String home = signIn(admin, "ADMIN01", "123456");
		// Passing the page as the assertion message prints it when the check fails.
		assertTrue(home, home.contains("id=\"rights\">权限: SYS_ADMIN") && home.contains("component.sys.RoleManagement"));

		assertTrue(admin.post("/app", "service", "page/component.sys.RightEdit", "listener", "createRight", "PRIV_CODE", "T_QUERY",
				"PRIV_NAME", "查询", "REMARK", "").contains("新增权限成功"));
		// Its result isn't asserted; the role below selects it as "code,name".
		admin.post("/app", "service", "page/component.sys.RightEdit", "listener", "createRight", "PRIV_CODE", "T_EDIT",
				"PRIV_NAME", "编辑", "REMARK", "");
		// Repeating SELECTED_ITEM sends two fields of the same name, one per chosen right.
		assertTrue(admin.post("/app", "service", "page/component.sys.RoleEdit", "listener", "createRole", "ROLE_ID", "T_ROLE",
				"ROLE_NAME", "测试角色", "ROLE_STATUS", "1", "ROLE_LEVEL", "1", "REMARK", "", "cond_RES_TYPE", "1",
				"SELECTED_ITEM", "T_QUERY,查询", "SELECTED_ITEM", "T_EDIT,编辑").contains("新增角色成功"));
		assertTrue(admin.post("/app", "service", "page/component.sys.UserEdit", "listener", "createUser", "STAFF_ID", "T_USER",
				"STAFF_PASSWD", "888888", "STAFF_SEX", "M", "STAFF_STATUS", "1", "REMARK", "", "SELECTED_ITEM", "T_ROLE")
				.contains("新建用户资料成功"));
		// The password changes from 888888 to 654321 here, so the later sign-in with 654321 proves
		// the modification was stored, not just the creation.
		assertTrue(admin.post("/app", "service", "page/component.sys.UserEdit", "listener", "modifyUser", "STAFF_ID", "T_USER",
				"STAFF_NAME", "测试用户", "STAFF_PASSWD", "654321", "STAFF_SEX", "F", "STAFF_STATUS", "1", "REMARK", "",
				"SELECTED_ITEM", "T_ROLE").contains("修改用户资料成功"));
		String users = admin.get("/app?service=page/component.sys.UserManagement&listener=queryUsers&cond_ROLE_ID=T_ROLE");
		assertTrue(users, users.contains("<td>测试用户</td>") && users.contains("<td>测试角色</td>"));

		// A fresh Browser carries no admin session cookie.
		String user = signIn(new Browser(), "T_USER", "654321");
		assertTrue(user, user.contains("已登录: T_USER 测试用户") && user.contains("T_EDIT") && user.contains("T_QUERY"));
		// The new user must not inherit the admin right or the role-management link.
		assertFalse(user.contains("SYS_ADMIN") || user.contains("component.sys.RoleManagement"));
	}

	@Test
	public void availableRightsLeaveOutAssignedOnes() throws Exception {
		Browser admin = new Browser();
		signIn(admin, "ADMIN01", "123456");
		// The role is created with no rights and the result is not checked; SYS_ADMIN is assigned
		// by the modify call below.
		admin.post("/app", "service", "page/component.sys.RoleEdit", "listener", "createRole", "ROLE_ID", "T_ROLE2", "ROLE_NAME",
				"角色二", "ROLE_STATUS", "1", "ROLE_LEVEL", "1", "REMARK", "备注", "cond_RES_TYPE", "1");
		assertTrue(admin.post("/app", "service", "page/component.sys.RoleEdit", "listener", "modifyRole", "ROLE_ID", "T_ROLE2",
				"ROLE_NAME", "角色二", "ROLE_STATUS", "1", "ROLE_LEVEL", "1", "REMARK", "", "cond_RES_TYPE", "1", "SELECTED_ITEM",
				"SYS_ADMIN,系统管理").contains("修改角色成功"));
		String page = admin.get("/app?service=page/component.sys.RoleRightConfigure&listener=queryRoleRights&cond_RES_TYPE=1&ROLE_ID=T_ROLE2");
		// The assigned right must appear only as a selected option; an unselected copy would mean
		// the available list still offered it.
		assertTrue(page, page.contains("<option value=\"SYS_ADMIN,系统管理\" selected=\"selected\">"));
		assertFalse(page.contains("<option value=\"SYS_ADMIN,系统管理\">"));
	}

	@Test
	public void ownInfoShowsOwnRoles() throws Exception {
		Browser admin = new Browser();
		signIn(admin, "ADMIN01", "123456");
		String info = admin.get("/app?service=page/component.sys.UserInfo&listener=queryUserInfo");
		assertTrue(info, info.contains("<td>角色</td><td>系统管理员 </td>"));
	}

	@Test
	public void inlineFlagSignsInAndCreatesTheSysStaff() throws Exception {
		Browser browser = new Browser();
		String page = "/app?service=page/component.sys.UserInfo&listener=queryUserInfo&inline_flag=1&subSysCode=component&staffId=GUEST01";
		// A missing password and a wrong one both lead to the timeout marker.
		assertTrue(browser.get(page).contains("id=\"timeout\""));
		assertTrue(browser.get(page + "&password=secret").contains("id=\"timeout\""));
		String info = browser.get(page + "&password=123456");
		assertTrue(info, info.contains("value=\"GUEST01\"") && info.contains("value=\"123456\""));
		// A sign-in from another Browser shows that the inline request left a usable sys staff
		// record behind.
		assertTrue(signIn(new Browser(), "GUEST01", "123456").contains("已登录: GUEST01"));
	}
}
