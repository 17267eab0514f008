/*
 * Runs a bulletin's life across two sessions. ADMIN01 publishes to RECE_OBJS 0731, and STAFF01
 * then finds it in the notify menu and as unread in the list. Viewing it by INST_ID marks it read,
 * after which the INST_STATUS=0 notify query leaves it out. STAFF01 is refused when publishing,
 * and after ADMIN01 deletes the bulletin, STAFF01's row shows it as deleted. `APP` and `row` are
 * package-visible so that the other tests here can import them statically.
 */
package com.ralsarex.component.view.info;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * 公告与公告提醒: ADMIN01 向区域 0731 发布, 该区域的 STAFF01 在提醒和列表中看到它(未读), 查看后为已读;
 * 已读的不再在提醒轮询(INST_STATUS=0)中;
 * 没有 BULLETIN_EDIT 权限的 STAFF01 不能发布; 发布人删除后公告标为已删除(HNAN 的列表不按公告状态筛选)
 */
public class BulletinListTest {

	/**
	 * Shared path prefix; the other tests in this package import it statically.
	 */
	static final String APP = "/app";

	@Test
	public void publishNotifyReadDelete() throws Exception {
		Browser admin = new Browser();
		admin.login("ADMIN01", "123456");
		// The send-mode form must offer the notice type option and the RECE_OBJS field.
		String form = admin.get(APP + "?service=page/component.info.BulletinEdit&listener=queryInfo&cond_QUERY_MODE=send");
		assertTrue(form, form.contains("<option value=\"通知\">通知</option>") && form.contains("name=\"RECE_OBJS\""));
		assertTrue(admin.post(APP, "service", "page/component.info.BulletinEdit", "listener", "createInfo", "cond_QUERY_MODE", "send",
				"RECE_OBJS", "0731", "INFO_TOPIC", "公告甲", "INFO_CONTENT", "周五停机").contains("公告发布成功"));

		Browser staff = new Browser();
		staff.login("STAFF01", "123456");
		String notifys = staff.get(APP + "?service=page/component.NavMenu&listener=queryNotifys");
		// The notify link carries the instance id in its params attribute, with the ampersand
		// HTML-escaped as &amp; and the recv query mode appended.
		Matcher m = Pattern.compile("params=\"&amp;INST_ID=(\\d+)&amp;cond_QUERY_MODE=recv\"[^>]*>公告甲</a>").matcher(notifys);
		assertTrue(notifys, m.find());
		String list = APP + "?service=page/component.info.BulletinList&listener=queryInfos";
		assertTrue(row(staff.get(list), "公告甲").contains("<td>未读</td>"));
		// Opening the bulletin by its INST_ID is the step that turns the staff row from unread to
		// read.
		String view = staff.get(APP + "?service=page/component.info.BulletinEdit&listener=queryInfo&INST_ID=" + m.group(1));
		assertTrue(view, view.contains("<h1>公告甲</h1>") && view.contains("周五停机"));
		assertTrue(row(staff.get(list), "公告甲").contains("<td>已读</td>"));
		assertTrue(!staff.get(APP + "?service=page/component.NavMenu&listener=queryNotifys&INST_STATUS=0").contains(">公告甲</a>"));
		// The same publish request, sent from the staff session, must be rejected with the
		// permission error.
		assertTrue(staff.post(APP, "service", "page/component.info.BulletinEdit", "listener", "createInfo", "RECE_OBJS", "0731",
				"INFO_TOPIC", "公告乙", "INFO_CONTENT", "x").contains("[错误] 对不起，你没有权限进行该操作!"));

		// The sender's send-mode list holds the hidden INFO_ID, which is a different id from the
		// recipient's INST_ID and is the one deleteInfo takes.
		Matcher id = Pattern.compile("name=\"INFO_ID\" type=\"hidden\" value=\"(\\d+)\"").matcher(row(admin.get(list + "&cond_QUERY_MODE=send"), "公告甲"));
		assertTrue(id.find());
		assertTrue(admin.post(APP, "service", "page/component.info.BulletinEdit", "listener", "deleteInfo", "INFO_ID", id.group(1))
				.contains("公告删除成功"));
		assertTrue(row(staff.get(list), "公告甲").contains("<td>已删除</td>"));
	}

	/** 列表中主题为 topic 的一行 */
	static String row(String html, String topic) {
		// Cuts out the table row that holds the first link with this topic, from the nearest
		// preceding "<tr" up to (but not including) the next "</tr>". If no "<tr" comes before the
		// link, lastIndexOf gives -1 and substring throws.
		int i = html.indexOf(">" + topic + "</a>");
		assertTrue(html, i >= 0);
		return html.substring(html.lastIndexOf("<tr", i), html.indexOf("</tr>", i));
	}
}
