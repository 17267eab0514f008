/*
 * Calls CustContactBean directly with a PageData from BeanTestSupport.login and checks the results
 * by raw SQL on the same connection. A contact moves through CONTACT_STATE S, D and E in
 * TF_B_CUST_CONTACT. Meanwhile TF_F_STAFF_CONTACT holds the staff's current contact id, and -1
 * once that contact ends. Each test gets a new pd in @Before, closed in @After, and builds its
 * inputs with trade.
 */
package com.ralsarex.custcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.BeanTestSupport;

/** 客户接触: 发起(S)、接触(D, 写轨迹)、结束(E), 按种子数据中全为 '*' 的限制行记录每笔业务 */
public class CustContactBeanTest {

	private PageData pd;

	/**
	 * JUnit 4 makes a new test-class instance per test method, so each test gets its own bean.
	 */
	private final CustContactBean bean = new CustContactBean();

	@Before
	public void login() throws Exception {
		pd = BeanTestSupport.login();
	}

	@After
	public void close() throws Exception {
		BeanTestSupport.close(pd);
	}

	@Test
	public void contactStartedTracedEnded() throws Exception {
		IData started = bean.startCustContact(pd, trade("ADMIN01", "13800000001"));
		assertEquals("0", started.getString("X_RESULTCODE"));
		String id = started.getString("CUST_CONTACT_ID");
		// The id is inlined unquoted into the SQL, so it has to be numeric text.
		assertEquals("S", value("SELECT CONTACT_STATE FROM TF_B_CUST_CONTACT WHERE CUST_CONTACT_ID = " + id));
		assertEquals(id, value("SELECT CUST_CONTACT_ID FROM TF_F_STAFF_CONTACT WHERE STAFF_ID = 'ADMIN01'"));

		IData trace = trade("ADMIN01", "13800000001");
		trace.put("CUST_CONTACT_ID", id);
		trace.put("CONTACT_SUB_MODE", "9");
		IData traced = bean.custContact(pd, trace);
		assertEquals(id, traced.getString("CUST_CONTACT_ID"));
		assertEquals("D", value("SELECT CONTACT_STATE FROM TF_B_CUST_CONTACT WHERE CUST_CONTACT_ID = " + id));
		// The expected row shows ZZZZ and 00000 although trade sends 0731 codes, so the trace's
		// eparchy and channel are not taken from the TRADE_* fields.
		assertEquals(id + " 9 ZZZZ 00000", value("SELECT CUST_CONTACT_ID || ' ' || CONTACT_SUB_MODE || ' ' || EPARCHY_CODE"
				+ " || ' ' || CHANNEL_ID FROM TF_B_CUST_CONTACT_TRACE WHERE CUST_CONTACT_TRACE_ID = "
				+ traced.getString("CUST_CONTACT_TRACE_ID")));

		// The same map, still holding CUST_CONTACT_ID, identifies the contact to end.
		assertEquals("0", bean.endCustContact(pd, trace).getString("X_RESULTCODE"));
		assertEquals("E", value("SELECT CONTACT_STATE FROM TF_B_CUST_CONTACT WHERE CUST_CONTACT_ID = " + id));
		assertEquals("-1", value("SELECT CUST_CONTACT_ID FROM TF_F_STAFF_CONTACT WHERE STAFF_ID = 'ADMIN01'"));

		// 缺接触方式不发起
		IData noMode = trade("ADMIN01", "13800000001");
		noMode.remove("CONTACT_MODE");
		// A CUST_CONTACT_ID of -1 marks that no contact was started.
		assertEquals("-1", bean.startCustContact(pd, noMode).getString("CUST_CONTACT_ID"));
	}

	@Test
	public void limitRowsWithWildcards() throws Exception {
		// 缺省标记 Y: 只有与之不同(N)且各列相符或为 '*' 的限制行才免记接触
		sql("INSERT INTO TD_S_TAG (TAG_CODE, EPARCHY_CODE, TAG_CHAR, USE_TAG, START_DATE, END_DATE) VALUES"
				+ " ('CS_DEFAULT_CUST_CONTACT', 'ZZZZ', 'Y', '0', SYSDATE - 1, SYSDATE + 1)");
		// Only the staff column is ADMIN02 and the last column is N. ADMIN02 matches the row and
		// is exempted, while ADMIN01 does not match and still gets a contact.
		sql("INSERT INTO TD_S_CUSTCONTACT_LIMIT VALUES ('*', '*', '*', 'ADMIN02', '*', '*', '*', 'N')");
		assertEquals("-1", bean.startCustContact(pd, trade("ADMIN02", "13800000002")).getString("CUST_CONTACT_ID"));
		assertFalse("-1".equals(bean.startCustContact(pd, trade("ADMIN01", "13800000002")).getString("CUST_CONTACT_ID")));

		sql("DELETE FROM TD_S_TAG");
		// Removing every limit row also drops the seeded all-'*' row, after which even ADMIN01
		// gets -1.
		sql("DELETE FROM TD_S_CUSTCONTACT_LIMIT");
		assertEquals("-1", bean.startCustContact(pd, trade("ADMIN01", "13800000002")).getString("CUST_CONTACT_ID"));
	}

	@Test
	public void sessionContactFollowsSerialNumber() throws Exception {
		// Returns the trace id and keeps the contact id in the session under X_CUST_CONTACT_ID.
		String trace1 = bean.writeCustContact(pd, trade("ADMIN01", "13800000003"));
		String first = (String) pd.getSession().getAttribute("X_CUST_CONTACT_ID");
		assertNotNull(first);
		assertEquals(first, value("SELECT CUST_CONTACT_ID FROM TF_B_CUST_CONTACT_TRACE WHERE CUST_CONTACT_TRACE_ID = " + trace1));

		// The same serial number reuses the session's contact and adds a second trace to it.
		bean.writeCustContact(pd, trade("ADMIN01", "13800000003"));
		assertEquals(first, pd.getSession().getAttribute("X_CUST_CONTACT_ID"));
		assertEquals("2", value("SELECT COUNT(1) FROM TF_B_CUST_CONTACT_TRACE WHERE CUST_CONTACT_ID = " + first));

		// A new serial number ends the first contact (E), opens a second one (D) and updates
		// X_CUST_CONTACT_SN.
		bean.writeCustContact(pd, trade("ADMIN01", "13800000004"));
		String second = (String) pd.getSession().getAttribute("X_CUST_CONTACT_ID");
		assertFalse(first.equals(second));
		assertEquals("13800000004", pd.getSession().getAttribute("X_CUST_CONTACT_SN"));
		assertEquals("E", value("SELECT CONTACT_STATE FROM TF_B_CUST_CONTACT WHERE CUST_CONTACT_ID = " + first));
		assertEquals("D", value("SELECT CONTACT_STATE FROM TF_B_CUST_CONTACT WHERE CUST_CONTACT_ID = " + second));
	}

	/**
	 * CONTACT_MODE is required: without it startCustContact returns -1, as the first test shows.
	 */
	private static IData trade(String staffId, String serialNumber) {
		IData data = new DataMap();
		data.put("TRADE_EPARCHY_CODE", "0731");
		data.put("TRADE_CITY_CODE", "0731");
		data.put("TRADE_DEPART_ID", "07310");
		data.put("TRADE_STAFF_ID", staffId);
		data.put("SERIAL_NUMBER", serialNumber);
		data.put("CONTACT_MODE", "1");
		data.put("CUST_ID", "1001");
		return data;
	}

	private void sql(String sql) throws Exception {
		Statement st = pd.getDBConn().createStatement();
		try {
			st.executeUpdate(sql);
		} finally {
			st.close();
		}
	}

	/**
	 * Returns the first column of the first row, or null when there is no row; closing the
	 * statement also closes its ResultSet.
	 */
	private String value(String sql) throws Exception {
		Statement st = pd.getDBConn().createStatement();
		try {
			ResultSet rs = st.executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		} finally {
			st.close();
		}
	}
}
