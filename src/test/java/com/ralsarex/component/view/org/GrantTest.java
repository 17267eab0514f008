/*
 * Grants a department's customers to a staff member through CustManagerGrant, lists the grant by
 * grantee, revokes it and checks the list is then empty. A second test shows that the department
 * tree built from grants ignores a grant whose expiry has passed and shows one that is still in
 * force. `grant` fixes the grant type, object type, effective time and remark, so only department,
 * grantee and expiry vary.
 */
package com.ralsarex.component.view.org;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * 客户经理授权(component.org.CustManagerGrant 授权, component.org.GrantList 查询与撤消);
 * 只有在生效与失效时间之间的授权起作用(按授权加载的部门树 component.org.DeptTree/loadDeptTreeByGrant)
 */
public class GrantTest {

	/**
	 * GRANT_FROMS and GRANT_TOS are posted as strings of "&key=value" pairs, and every grant
	 * starts at the same fixed effective time.
	 */
	private static String grant(Browser browser, String dept, String to, String exp) throws Exception {
		return browser.post("/app", "service", "page/component.org.CustManagerGrant", "listener", "grantCustManager",
				"GRANT_FROMS", "&GRANT_FROM=" + dept + "&GRANT_TYPE=1&GRANT_OBJ_TYPE=2", "GRANT_TOS", "&GRANT_TO=" + to,
				"EFF_DATE", "2020-01-01 00:00:00", "EXP_DATE", exp, "REMARK", "test");
	}

	@Test
	public void grantListAndRevoke() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		// The grant form pre-fills the far expiry that the next grant then uses.
		assertTrue(browser.get("/app?service=page/component.org.CustManagerGrant&listener=initGrant")
				.contains("value=\"2050-12-31 23:59:59\""));
		assertTrue(grant(browser, "07310", "GUEST01", "2050-12-31 23:59:59").contains("[提示] 授权成功"));
		String list = browser.post("/app", "service", "page/component.org.GrantList", "listener", "queryGrants",
				"condition_GRANT_TO", "GUEST01");
		// The grant's id is the value of its checkbox in the list, and revoke posts that value
		// back as `grants`.
		Matcher m = Pattern.compile("name=\"grants\" type=\"checkbox\" value=\"(\\d+)\"").matcher(list);
		assertTrue(list, m.find() && list.contains("<td>部门</td>") && list.contains("<td>2050-12-31 23:59:59</td>"));

		assertTrue(browser.post("/app", "service", "page/component.org.GrantList", "listener", "revoke", "grants", m.group(1))
				.contains("[提示] 撤消权限成功"));
		assertFalse(browser.post("/app", "service", "page/component.org.GrantList", "listener", "queryGrants",
				"condition_GRANT_TO", "GUEST01").contains("name=\"grants\""));
	}

	@Test
	public void onlyGrantsInForceCount() throws Exception {
		Browser admin = new Browser();
		admin.login("ADMIN01", "123456");
		// This grant's expiry is already past, so it must not count.
		grant(admin, "00000", "ADMIN01", "2021-01-01 00:00:00");
		Browser expired = new Browser();
		// Each tree check logs in a new session after the grant it follows.
		expired.login("ADMIN01", "123456");
		String tree = expired.get("/app?service=page/component.org.DeptTree&listener=loadDeptTreeByGrant");
		// With only the expired grant in place, the tree shows its label but no expandable node.
		assertTrue(tree, tree.contains("授权部门") && !tree.contains("treeswitch"));

		grant(admin, "07310", "ADMIN01", "2050-12-31 23:59:59");
		Browser granted = new Browser();
		granted.login("ADMIN01", "123456");
		assertTrue(granted.get("/app?service=page/component.org.DeptTree&listener=loadDeptTreeByGrant").contains("treeswitch"));
		// loadflag=grant with an empty parent_id returns the top nodes: the department granted
		// until the far expiry is present, and the expired one is absent.
		String nodes = granted.get("/app?service=page/component.org.DeptTree&listener=loadDeptTreeByGrant&loadflag=grant&parent_id=");
		assertTrue(nodes, nodes.contains("setReturnValue('07310', 'CS001|长沙分公司系统管理部');") && !nodes.contains("'00000'"));
	}
}
