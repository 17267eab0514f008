/*
 * Checks to-do items across two sessions. In the first test ADMIN01 assigns an item to STAFF01,
 * who sees it in the open list with creator and end time. Its status check reports CHECK 1 until
 * STAFF01 completes it, after which the item is listed only under status 9 and the check reports
 * 0. The second test shows that STAFF01's list cannot be turned to another staff member's items
 * through a STAFF_ID parameter.
 */
package com.ralsarex.component.view.info;

import static com.ralsarex.component.view.info.BulletinListTest.APP;
import static com.ralsarex.component.view.info.BulletinListTest.row;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 待办: ADMIN01 给 STAFF01 建待办; STAFF01 在待办列表中看到, 完成后它离开待办列表(状态 9), 状态检查随之变化 */
public class WorkInfoListTest {

	@Test
	public void createCompleteCheck() throws Exception {
		Browser admin = new Browser();
		admin.login("ADMIN01", "123456");
		// The end time is given as date plus time, and the row check below expects it back in
		// exactly that text.
		assertTrue(admin.post(APP, "service", "page/component.info.WorkInfoEdit", "listener", "createInfo", "Action", "add",
				"RECE_OBJS", "STAFF01", "INFO_TOPIC", "待办甲", "INFO_CONTENT", "核对报表", "INFO_LEVEL", "2",
				"END_TIME", "2099-12-31 18:00:00").contains("待办工作创建成功"));

		Browser staff = new Browser();
		staff.login("STAFF01", "123456");
		String open = APP + "?service=page/component.info.WorkInfoList&listener=queryInfos";
		// The open list shows the creator by name, not by id.
		String row = row(staff.get(open), "待办甲");
		assertTrue(row, row.contains("<td>系统管理员</td>") && row.contains("<td>2099-12-31 18:00:00</td>"));
		Matcher id = Pattern.compile("name=\"INFO_ID\" type=\"hidden\" value=\"(\\d+)\"").matcher(row);
		assertTrue(id.find());
		// The same check URL is used before and after completion, so the change from 1 to 0 is
		// caused only by updateInfo.
		String check = APP + "?service=page/component.info.WorkInfoEdit&listener=checkWorkInfoStatus&INFO_ID=" + id.group(1);
		assertTrue(staff.get(check).contains("\"CHECK\":\"1\""));

		// Completion is accepted with an empty INFO_SIGN.
		assertTrue(staff.post(APP, "service", "page/component.info.WorkInfoEdit", "listener", "updateInfo", "INFO_ID", id.group(1),
				"INFO_SIGN", "").contains("待办工作设置完成成功"));
		assertFalse(staff.get(open).contains(">待办甲</a>"));
		// Completed items are still reachable by filtering on status 9.
		assertTrue(staff.get(open + "&cond_INFO_STATUS=9").contains(">待办甲</a>"));
		assertTrue(staff.get(check).contains("\"CHECK\":\"0\""));
	}

	@Test
	public void listShowsOnlyTheSignedInStaffsToDos() throws Exception {
		Browser admin = new Browser();
		admin.login("ADMIN01", "123456");
		assertTrue(admin.post(APP, "service", "page/component.info.WorkInfoEdit", "listener", "createInfo", "Action", "add",
				"RECE_OBJS", "ADMIN01", "INFO_TOPIC", "待办乙", "INFO_CONTENT", "x").contains("待办工作创建成功"));

		Browser staff = new Browser();
		staff.login("STAFF01", "123456");
		assertFalse(staff.get(APP + "?service=page/component.info.WorkInfoList&listener=queryInfos&STAFF_ID=ADMIN01")
				.contains(">待办乙</a>"));
	}
}
