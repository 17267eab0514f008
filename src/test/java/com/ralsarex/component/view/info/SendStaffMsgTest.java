/*
 * Sends an SMS notice to the staff chosen by group 07310 and then reads the SMS table straight
 * from the database. The check is that each chosen staff member got one row, with the name
 * placeholder in the content replaced by that person's name.
 */
package com.ralsarex.component.view.info;

import static com.ralsarex.component.view.info.BulletinListTest.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 短信通知: 按班组(部门 07310)选出的在岗员工各一条短信, 内容按员工填写, 写入 sms/name 指定的表 */
public class SendStaffMsgTest {

	@Test
	public void smsRowsPerChosenStaff() throws Exception {
		Browser admin = new Browser();
		admin.login("ADMIN01", "123456");
		// The init page must offer the department-manager choice before the send is posted.
		assertTrue(admin.get(APP + "?service=page/component.info.SendStaffMsg&listener=init").contains("<option value=\"M\">部门管理者</option>"));
		// $(STAFF_NAME) is filled in separately for each recipient; the trailing "sms-notice" lets
		// the query below pick out only these rows.
		assertTrue(admin.post(APP, "service", "page/component.info.SendStaffMsg", "listener", "sendSms", "cond_STAFF_GROUP_ID", "07310",
				"cond_CONTENT", "$(STAFF_NAME)您好,请查收 sms-notice").contains("短信发送成功!"));

		// A separate JDBC connection to the same database, using the URL from configuration and an
		// empty user and password.
		Connection conn = DriverManager.getConnection(Common.getInstance().getProperty("database/sdcen1/url"), "", "");
		try {
			// The table name comes from the sms/name config entry. ORDER BY RECV_OBJECT fixes the
			// row order so that the expected string can be compared as a whole.
			ResultSet rs = conn.createStatement().executeQuery("SELECT RECV_OBJECT || ':' || NOTICE_CONTENT FROM "
					+ Common.getInstance().getConfig("sms/name") + " WHERE NOTICE_CONTENT LIKE '%sms-notice' ORDER BY RECV_OBJECT");
			StringBuilder rows = new StringBuilder();
			while (rs.next()) {
				rows.append(rs.getString(1)).append('\n');
			}
			// Two rows, one per staff member, each as "number:content" with that member's name put
			// in place of the placeholder.
			assertEquals("13800000000:系统管理员您好,请查收 sms-notice\n13800000001:客服代表您好,请查收 sms-notice\n", rows.toString());
		} finally {
			conn.close();
		}
	}
}
