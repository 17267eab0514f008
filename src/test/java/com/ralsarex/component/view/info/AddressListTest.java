/*
 * Works the address book as ADMIN01. It creates two groups, reads their numeric ids from the init
 * page, adds STAFF01 to the first group and moves the entry to the second. It then deletes the
 * second group and checks that no STAFF01 entry remains anywhere. Entries are addressed by values
 * of the form "groupId;staffId", and `post` adds the service and listener fields to each call.
 */
package com.ralsarex.component.view.info;

import static com.ralsarex.component.view.info.BulletinListTest.APP;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 通讯录: 两个分组, 把 STAFF01 加入一组, 移到另一组; 删除分组连同其中的联系人 */
public class AddressListTest {

	@Test
	public void groupsEntriesMove() throws Exception {
		Browser admin = new Browser();
		admin.login("ADMIN01", "123456");
		post(admin, "createAddressGroup", "GROUP_NAME", "通讯组甲");
		post(admin, "createAddressGroup", "GROUP_NAME", "通讯组乙");
		String init = admin.get(APP + "?service=page/component.info.AddressList&listener=init");
		// The group ids are the ones the server assigned, read from the group links rather than
		// fixed in the test.
		String from = group(init, "通讯组甲"), to = group(init, "通讯组乙");

		String added = post(admin, "createAddresss", "cond_GROUP_ID", from, "STAFF_ID", "STAFF01");
		assertTrue(added, added.contains("value=\"" + from + ";STAFF01\"") && added.contains("<td>客服代表</td>"));
		// ADDRS names the entry in its "groupId;STAFF01" form, so the move needs the source id
		// taken from the init page.
		String moved = post(admin, "moveAddresss", "TARGET_GROUP_ID", to, "ADDRS", from + ";STAFF01");
		assertTrue(moved.contains("value=\"" + to + ";STAFF01\"") && moved.contains("<td>通讯组乙</td>"));
		assertFalse(moved.contains("value=\"" + from + ";STAFF01\""));

		// Deleting the group also takes its entries with it: the init page that follows has no
		// ";STAFF01" value left in any group.
		assertFalse(post(admin, "deleteAddressGroup", "GROUP_ID", to).contains(">通讯组乙</a>"));
		assertFalse(admin.get(APP + "?service=page/component.info.AddressList&listener=init").contains(";STAFF01\""));
	}

	/**
	 * Builds service/page, listener, then the caller's name/value pairs in order; two extra fields
	 * give an array of six.
	 */
	private static String post(Browser browser, String listener, String... fields) throws Exception {
		String[] all = new String[fields.length + 4];
		all[0] = "service";
		all[1] = "page/component.info.AddressList";
		all[2] = "listener";
		all[3] = listener;
		System.arraycopy(fields, 0, all, 4, fields.length);
		return browser.post(APP, all);
	}

	private static String group(String html, String name) {
		// Finds the numeric id in the cond_GROUP_ID link whose text is exactly `name`; the name is
		// put into the regex unescaped.
		Matcher m = Pattern.compile("cond_GROUP_ID=(\\d+)\">" + name + "</a>").matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}
}
