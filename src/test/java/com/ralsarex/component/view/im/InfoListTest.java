/*
 * Drives the information-centre pages through one logged-in ADMIN01 session. It creates a bulletin
 * (class 100) for two area codes and a message (class 200) for two staff, and checks that both
 * show in the status-filtered list and in the per-staff list. It then opens the message, replies
 * to it, and checks that an unknown ITEM_ID gives the error text. Last, it deletes the bulletin by
 * its checkbox value and checks that only the bulletin leaves the list. Each INFO_ID that `field`
 * parses from a create response feeds the later view, reply and delete requests.
 */
package com.ralsarex.component.view.im;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 信息中心页面: 发布公告(地市)与消息(员工), 列表, 查看与回复, 按员工列出, 删除 */
public class InfoListTest {

	/**
	 * Path prefix for every request in this test.
	 */
	private static final String APP = "/app";

	@Test
	public void publishListReplyDelete() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		// The input form must come back set to post to the createInfo listener before anything is
		// created.
		String form = browser.get(APP + "?service=page/component.im.InfoInput&listener=queryInfo&INFO_CLASS=100");
		assertTrue(form, form.contains("name=\"listener\" type=\"hidden\" value=\"createInfo\"") && form.contains("系统公告"));

		// Bulletins take their audience as EPARCHY_CODES, and the JSON-like response echoes it
		// back as EPARCHYS with the same comma-joined value.
		String bulletin = browser.post(APP, "service", "page/component.im.InfoInput", "listener", "createInfo", "INFO_CLASS",
				"100", "INFO_TYPE", "101", "INFO_TOPIC", "停机公告", "INFO_CONTENT", "今晚维护", "START_TIME", "2020-01-01",
				"END_TIME", "2099-12-31", "EPARCHY_CODES", "0731,0732");
		assertTrue(bulletin, bulletin.contains("\"EPARCHYS\":\"0731,0732\""));
		String bulletinId = field(bulletin, "INFO_ID");
		// Class 200 uses START_DATE/END_DATE and RECE_STAFF where the bulletin used
		// START_TIME/END_TIME and EPARCHY_CODES; the response echoes the recipients as STAFFS.
		String news = browser.post(APP, "service", "page/component.im.InfoInput", "listener", "createInfo", "INFO_CLASS",
				"200", "INFO_TYPE", "201", "INFO_TOPIC", "请查收", "INFO_CONTENT", "报表已发", "START_DATE", "2020-01-01",
				"END_DATE", "2099-12-31", "RECE_STAFF", "ADMIN01,GUEST01");
		assertTrue(news, news.contains("\"STAFFS\":\"ADMIN01,GUEST01\""));
		String newsId = field(news, "INFO_ID");

		// This page is kept in `list` because the bulletin's delete checkbox is read from it
		// further down.
		String list = browser.get(APP + "?service=page/component.im.InfoList&listener=queryInfos&cond_INFO_STATUS=1");
		assertTrue(list, list.contains(">停机公告</a>") && list.contains(">请查收</a>"));
		String mine = browser.get(APP + "?service=page/component.im.InfoList&listener=queryInfosByStaff");
		assertTrue(mine, mine.contains(">停机公告</a>") && mine.contains(">请查收</a>"));

		String view = browser.get(APP + "?service=page/component.im.InfoEdit&listener=queryInfo&INFO_CLASS=200&ITEM_ID=" + newsId);
		assertTrue(view, view.contains("报表已发") && view.contains("value=\"replyInfo\""));
		// The reply response is asserted to go to ADMIN01 alone while keeping the original topic.
		String reply = browser.post(APP, "service", "page/component.im.InfoEdit", "listener", "replyInfo", "INFO_CLASS", "200",
				"ITEM_ID", newsId, "REPLY_CONTENT", "收到");
		assertTrue(reply, reply.contains("\"STAFFS\":\"ADMIN01\"") && reply.contains("\"INFO_TOPIC\":\"请查收\""));
		String missing = browser.get(APP + "?service=page/component.im.InfoEdit&listener=queryInfo&INFO_CLASS=200&ITEM_ID=x");
		assertTrue(missing, missing.contains("[错误] 找不到数据，请与系统管理员联系"));

		// The checkbox value is a word prefix, then _100_, then the bulletin id; with bulletinId
		// 57 the pattern matches a value such as "AB_100_57". It is taken from the list fetched
		// before the reply.
		Matcher box = Pattern.compile("name=\"infos\" type=\"checkbox\" value=\"(\\w+_100_" + bulletinId + ")\"").matcher(list);
		assertTrue(list, box.find());
		// cond_INFO_STATUS is sent again so that the page returned after deletion is the same
		// filtered list, which the two asserts below then inspect.
		String deleted = browser.post(APP, "service", "page/component.im.InfoList", "listener", "deleteInfos", "cond_INFO_STATUS",
				"1", "infos", box.group(1));
		assertFalse(deleted, deleted.contains(">停机公告</a>"));
		assertTrue(deleted.contains(">请查收</a>"));
	}

	/**
	 * Returns the first string value for `name` in a response like {"INFO_ID":"12"}, giving "12";
	 * the value cannot contain a double quote. The name goes into the regex unescaped, and if
	 * nothing matches the test fails with the whole response as its message.
	 */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		assertTrue(json, m.find());
		return m.group(1);
	}
}
