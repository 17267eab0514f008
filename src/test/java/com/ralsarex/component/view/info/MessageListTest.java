/*
 * Runs a message's life: ADMIN01 sends one message to STAFF01 and to itself. STAFF01 finds it in
 * the notify menu and as unread in the list, views it (which marks it read and drops it from
 * notify), then deletes its copy through the list. ADMIN01 then deletes its own copy through the
 * edit page. Each recipient holds a separate instance, so one deletion does not affect the other.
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

/** 消息与消息提醒: 发给两名员工; 未读的在提醒中, 查看后为已读并离开提醒; 各自删除(多条或一条) */
public class MessageListTest {

	@Test
	public void sendNotifyReadDelete() throws Exception {
		Browser admin = new Browser();
		admin.login("ADMIN01", "123456");
		assertTrue(admin.post(APP, "service", "page/component.info.MessageEdit", "listener", "createInfo", "RECE_OBJS", "STAFF01,ADMIN01",
				"INFO_TOPIC", "消息甲", "INFO_CONTENT", "请交周报").contains("消息发送成功"));

		Browser staff = new Browser();
		staff.login("STAFF01", "123456");
		String notify = APP + "?service=page/component.NavMenu&listener=queryNotifys";
		// Unlike the bulletin link, the message link's params hold only the INST_ID.
		Matcher m = Pattern.compile("params=\"&amp;INST_ID=(\\d+)\"[^>]*>消息甲</a>").matcher(staff.get(notify));
		assertTrue(m.find());
		String list = APP + "?service=page/component.info.MessageList&listener=queryInfos";
		assertTrue(row(staff.get(list), "消息甲").contains("<td>未读</td>"));
		String view = staff.get(APP + "?service=page/component.info.MessageEdit&listener=queryInfo&INST_ID=" + m.group(1));
		assertTrue(view, view.contains("<h1>消息甲</h1>") && view.contains("请交周报"));
		assertTrue(row(staff.get(list), "消息甲").contains("<td>已读</td>"));
		assertFalse(staff.get(notify).contains(">消息甲</a>"));
		// Multi-delete from the list takes instance ids in `infos`, and the refreshed list it
		// returns must no longer show the message.
		assertFalse(staff.post(APP, "service", "page/component.info.MessageList", "listener", "deleteInfos", "infos", m.group(1))
				.contains(">消息甲</a>"));

		// ADMIN01 is itself a recipient, so it has a row; the first numeric value attribute in
		// that row is taken as its instance id.
		Matcher mine = Pattern.compile("value=\"(\\d+)\"").matcher(row(admin.get(list), "消息甲"));
		assertTrue(mine.find());
		// Single delete through the edit page, by INST_ID; the admin list must then no longer show
		// the message.
		assertTrue(admin.post(APP, "service", "page/component.info.MessageEdit", "listener", "deleteInfo", "INST_ID", mine.group(1))
				.contains("消息删除成功"));
		assertFalse(admin.get(list).contains(">消息甲</a>"));
	}
}
