/*
 * Drives ValidBean's login checks against real tables through the sdcen1 connection. Before each
 * test, staff VALID01 is copied from ADMIN01 together with its password row and its own phone
 * number. Each test inserts the parameter rows (through param) or staff rows it needs, then calls
 * a check. The check must either return quietly or throw a RuntimeException with an exact message.
 * Some checks commit, so cleanup deletes the rows keyed on VALID01, area 0731 or the phone number,
 * and commits before closing.
 */
package com.ralsarex.component.bean.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.BeanTestSupport;

/**
 * 登录策略(ValidBean / ValidDAO), 员工 VALID01(ADMIN01 的副本, 地州 0731), 参数行为 0731 的
 * TD_S_SYSPARA_DEFLIST。锁定与短信校验码会提交, 所以每个测试后删掉它写的行。
 */
public class ValidBeanTest {

	/**
	 * The same literal is written into the SQL strings below, so changing it means changing them
	 * too.
	 */
	private static final String STAFF = "VALID01";

	private PageData pd;

	private final ValidBean bean = new ValidBean();

	@Before
	public void staff() throws Exception {
		pd = BeanTestSupport.login();
		// Copies department, area and flag columns from ADMIN01 so VALID01 passes the same
		// lookups. It gets its own serial number, which the SMS test and cleanup match on.
		sql("INSERT INTO TD_M_STAFF (STAFF_ID, STAFF_NAME, DEPART_ID, CITY_CODE, EPARCHY_CODE, SERIAL_NUMBER, SEX,"
				+ " DIMISSION_TAG, LOGIN_FLAG, OPERATOR_KIND_CODE, RSRV_TAG1, CUST_MANAGER_FLAG, START_DATE, END_DATE)"
				+ " SELECT 'VALID01', 'VALID', DEPART_ID, CITY_CODE, EPARCHY_CODE, '13900000001', SEX, DIMISSION_TAG,"
				+ " LOGIN_FLAG, OPERATOR_KIND_CODE, RSRV_TAG1, CUST_MANAGER_FLAG, START_DATE, END_DATE"
				+ " FROM TD_M_STAFF WHERE STAFF_ID = 'ADMIN01'");
		// Copies ADMIN01's password with UPDATE_TIME set to now, so the expiry test starts from a
		// fresh password.
		sql("INSERT INTO TF_M_STAFFPASSWD (STAFF_ID, STAFF_PASSWD, UPDATE_TIME)"
				+ " SELECT 'VALID01', STAFF_PASSWD, SYSDATE FROM TF_M_STAFFPASSWD WHERE STAFF_ID = 'ADMIN01'");
	}

	@After
	public void cleanup() throws Exception {
		String[] tables = { "TD_M_STAFF", "TF_M_STAFFPASSWD", "TF_M_STAFFDATETIME", "TF_M_STAFFTERMIPADDR",
				"TL_M_STAFFLOG", "TL_M_STAFF_CERT" };
		for (int i = 0; i < tables.length; i++) {
			sql("DELETE FROM " + tables[i] + " WHERE STAFF_ID = 'VALID01'");
		}
		sql("DELETE FROM TL_M_RIGHTLOG WHERE OPERED_STAFF_ID = 'VALID01'");
		sql("DELETE FROM TD_S_SYSPARA_DEFLIST WHERE EPARCHY_CODE = '0731'");
		// The segment table is emptied whole because the IP test inserts a row that has no staff
		// key.
		sql("DELETE FROM TF_M_TERMIPADDR");
		sql("DELETE FROM TI_O_SMS WHERE RECV_OBJECT = '13900000001'");
		// The deletes are committed so rows the beans committed do not carry into the next test.
		pd.getDBConn("sdcen1").commit();
		BeanTestSupport.close(pd);
	}

	@Test
	public void lockAfterConfiguredFailedTries() throws Exception {
		// Sets a limit of 3 tries. The first two wrong passwords get the generic message and the
		// limit check still passes. The third try gets the lock message and writes one
		// STAFF_UNLOG_FLAG right-log row with USE_TAG 2.
		param("1000", "STAFF_PASSWD_TRY_COUNT_LIMIT", "1", "3");
		assertError("员工：VALID01不合法，或者口令不正确", STAFF, false);
		assertError("员工：VALID01不合法，或者口令不正确", STAFF, false);
		bean.validStaffPasswdLimit(pd, STAFF);
		assertError("系统登录：您的密码尝试[3]次失败，该工号已被系统自动锁定，不能再次登录，请与管理员联系！", STAFF, false);
		assertEquals("1", value("SELECT COUNT(1) FROM TL_M_RIGHTLOG WHERE OPERED_STAFF_ID = 'VALID01'"
				+ " AND RIGHT_CODE = 'STAFF_UNLOG_FLAG' AND USE_TAG = '2'"));
		// Once locked, validStaffPasswdLimit itself refuses VALID01, while ADMIN01 just after
		// still passes.
		try {
			bean.validStaffPasswdLimit(pd, STAFF);
			fail();
		} catch (RuntimeException e) {
			assertEquals("该工号已被系统锁定，不能登录，请与管理员联系！", e.getMessage());
		}
		bean.validStaffPasswdLimit(pd, "ADMIN01");

		// 又一工号从 1 重新计数; 正确口令清除计数
		assertError("员工：ADMIN01不合法，或者口令不正确", "ADMIN01", false);
		bean.validStaffPasswdTry(pd, "ADMIN01", true);
		assertNull(pd.getContext().getAttribute("pwdRealTryCount"));

		// 30 天未登录即锁定(以最后一次退出时间计)
		param("1000", "STAFF_UNLOGIN_DAYS_LIMIT", "1", "30");
		// The last logout was 40 days ago, past the 30-day limit. Moving OUT_TIME to 29.5 days ago
		// lets the check pass, so the days are counted from OUT_TIME, not IN_TIME.
		sql("INSERT INTO TL_M_STAFFLOG (LOG_ID, STAFF_ID, IN_TIME, OUT_TIME, IN_IP) VALUES ('V1', 'VALID01',"
				+ " SYSDATE - 41, SYSDATE - 40, '10.1.1.1')");
		try {
			bean.validStaffNotLoginDays(pd, STAFF);
			fail();
		} catch (RuntimeException e) {
			assertEquals("该工号已有30天未登录系统，已被锁定，请与管理员联系！", e.getMessage());
		}
		sql("UPDATE TL_M_STAFFLOG SET OUT_TIME = SYSDATE - 29.5 WHERE STAFF_ID = 'VALID01'");
		bean.validStaffNotLoginDays(pd, STAFF);
	}

	@Test
	public void loginTimeWindow() throws Exception {
		// The window runs from yesterday to tomorrow, all day, so the first check passes. Once
		// END_DATE is in the past, the error lists the window end as a full date and time.
		sql("INSERT INTO TF_M_STAFFDATETIME (STAFF_ID, SYS_TAG, START_DATE, END_DATE, START_TIME, END_TIME) VALUES"
				+ " ('VALID01', '0', SYSDATE - 1, SYSDATE + 1, TO_DATE('000000', 'hh24miss'), TO_DATE('235959', 'hh24miss'))");
		bean.validStaffLoginDate(pd, STAFF);
		sql("UPDATE TF_M_STAFFDATETIME SET END_DATE = TO_DATE('2020-06-30', 'yyyy-mm-dd') WHERE STAFF_ID = 'VALID01'");
		try {
			bean.validStaffLoginDate(pd, STAFF);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("您的工号已被限制在以下时间内登陆：")
					&& e.getMessage().contains("至2020年06月30日23时59分59秒"));
		}
	}

	@Test
	public void passwordExpiry() throws Exception {
		// Passwords expire after 30 days, with PARA_VALUE10 as the warning window of 5 days. A
		// fresh password gives null. At 27.5 days old, 30 − 27.5 = 2.5 is reported as [3] days
		// with hint PWD20. At 40 days old the check throws.
		param("1000", "STAFF_PASSWD_OLDDAY_COUNT", null, "30");
		sql("UPDATE TD_S_SYSPARA_DEFLIST SET PARA_VALUE10 = '5' WHERE PARA_CODE1 = 'STAFF_PASSWD_OLDDAY_COUNT'");
		assertNull(bean.validStaffPasswd(pd, STAFF));

		sql("UPDATE TF_M_STAFFPASSWD SET UPDATE_TIME = SYSDATE - 27.5 WHERE STAFF_ID = 'VALID01'");
		String[] hint = bean.validStaffPasswd(pd, STAFF);
		assertEquals("PWD20", hint[0]);
		assertEquals("您的密码还有[3]天即将过期，请尽快设置新密码，以免影响正常的登录系统！", hint[1]);

		sql("UPDATE TF_M_STAFFPASSWD SET UPDATE_TIME = SYSDATE - 40 WHERE STAFF_ID = 'VALID01'");
		try {
			bean.validStaffPasswd(pd, STAFF);
			fail();
		} catch (RuntimeException e) {
			assertEquals("用户设置密码超过[30]天未更新，已经过期，不能登录，请与管理员联系！", e.getMessage());
		}
		// With IS_STAFF_PASSWD_EXPLOCK set to 0, the expired password yields hint PWD40 instead of
		// an exception.
		param("1000", "IS_STAFF_PASSWD_EXPLOCK", "0", null);
		assertEquals("PWD40", bean.validStaffPasswd(pd, STAFF)[0]);
	}

	@Test
	public void ipRangesAndSingleIp() throws Exception {
		// 网段表: 10.1.1.1 ~ 10.1.1.100 允许登录
		sql("INSERT INTO TF_M_TERMIPADDR (LOG_TAG, FORCE_TAG, AREA_CODE, DEPART_ID, NET_SEG, ADDR_START, ADDR_END,"
				+ " IP_START, IP_END) VALUES ('1', '0', '0731', '07310', '1', 1, 100, '10.1.1.1', '10.1.1.100')");
		bean.validStaffLoginIpaddr(pd, STAFF, "10.1.1.50");
		assertIpError("非法登陆IP！", "10.1.1.150");
		assertIpError("非法登陆IP！", "10.2.1.50");

		// 员工绑定的地址段: 段外的地址拒绝并记一条登录失败日志
		sql("INSERT INTO TF_M_STAFFTERMIPADDR (STAFF_ID, IP_START, IP_END, SYS_TAG) VALUES ('VALID01', '10.1.1.10',"
				+ " '10.1.1.20', '1')");
		bean.validStaffLoginIpaddr(pd, STAFF, "10.1.1.15");
		assertIpError("该工号已设定必须以指定的IP登录，您当前IP[10.1.1.50]无权登陆系统，请与管理员联系！", "10.1.1.50");
		assertEquals("1", value("SELECT COUNT(1) FROM TL_M_RIGHTLOG WHERE OPERED_STAFF_ID = 'VALID01'"
				+ " AND RIGHT_CODE = 'SYS_LOGIN_FAIL_LOG'"));

		// 一个工号不能同时在两个 IP 上登录
		sql("INSERT INTO TL_M_STAFFLOG (LOG_ID, STAFF_ID, IN_TIME, IN_IP) VALUES ('V2', 'VALID01', SYSDATE, '10.1.1.16|x')");
		assertIpError("该工号已经由[10.1.1.16|x]终端IP使用，不允许多个机器同时登录，请与管理员联系！", "10.1.1.15");
		bean.validStaffLoginIpaddr(pd, STAFF, "10.1.1.16");
	}

	@Test
	public void smsVerificationCode() throws Exception {
		// With no parameter row the flag is 1. The row sets it to 0, with TIME_OUT taken from
		// PARA_VALUE9.
		assertEquals("1", bean.getIsSendSmsValidateCode(pd, STAFF).getString("IS_SEND_VALIDATECODE"));
		param("1000", "LOGIN_IS_SEND_SMS_VALIDATECODE", "0", "5");
		IData flag = bean.getIsSendSmsValidateCode(pd, STAFF);
		assertEquals("0", flag.getString("IS_SEND_VALIDATECODE"));
		assertEquals("5", flag.getString("TIME_OUT"));

		// 手机号码须为 1 开头的 11 位
		param("2000", "STAFF_PASSWD_SOX", "1", null);
		// With STAFF_PASSWD_SOX on, a 10-digit number fails validStaffSerialNum.
		// generateRandomCode reports the same problem in Message instead of throwing.
		sql("UPDATE TD_M_STAFF SET SERIAL_NUMBER = '1390000000' WHERE STAFF_ID = 'VALID01'");
		try {
			bean.validStaffSerialNum(pd, STAFF);
			fail();
		} catch (RuntimeException e) {
			assertEquals("该工号资料信息中登记的手机号码不合法，系统拒绝登录！", e.getMessage());
		}
		assertEquals("该用户的手机号码为空或不正确, 不能进行验证",
				bean.generateRandomCode(pd, STAFF, "123456", "AB12", "5").getString("Message"));
		sql("UPDATE TD_M_STAFF SET SERIAL_NUMBER = '13900000001' WHERE STAFF_ID = 'VALID01'");
		bean.validStaffSerialNum(pd, STAFF);

		// 654321 is refused and 123456 accepted. Success leaves Message null, puts the code and
		// timeout in the session, and queues an SMS whose text contains the code.
		assertEquals("员工：VALID01不合法，或者口令不正确, 不能进行验证",
				bean.generateRandomCode(pd, STAFF, "654321", "AB12", "5").getString("Message"));
		assertNull(bean.generateRandomCode(pd, STAFF, "123456", "AB12", "5").getString("Message"));
		assertEquals("AB12", pd.getSession().getAttribute("SMS_VERIFY_CODE"));
		assertEquals("5", pd.getSession().getAttribute("TIME_OUT"));
		assertTrue(value("SELECT NOTICE_CONTENT FROM TI_O_SMS WHERE RECV_OBJECT = '13900000001'").contains("附加码是AB12"));
	}

	@Test
	public void authCertificate() throws Exception {
		assertEquals("0", bean.getIsCreateAuthCert(pd, STAFF));
		String cert = bean.createAuthCert(pd, STAFF);
		// The date difference is in days, so multiplying by 24 and 60 and rounding gives minutes.
		assertEquals(20, cert.length());
		// 有效期为参数 LOGIN_AUTH_CERT_RANGE 的分钟数, 缺省 30
		assertEquals("30", value("SELECT ROUND((END_DATE - START_DATE) * 24 * 60) FROM TL_M_STAFF_CERT"
				+ " WHERE AUTH_CERT = '" + cert + "' AND STAFF_ID = 'VALID01' AND RSRV_TAG1 = '0'"));
	}

	/**
	 * Expects validStaffPasswdTry to throw exactly this message; valid tells it whether the
	 * password was right.
	 */
	private void assertError(String message, String staffId, boolean valid) throws Exception {
		try {
			bean.validStaffPasswdTry(pd, staffId, valid);
			fail();
		} catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Expects the IP check for VALID01 to throw this message; the IP goes to fail so an unexpected
	 * pass names it.
	 */
	private void assertIpError(String message, String ip) throws Exception {
		try {
			bean.validStaffLoginIpaddr(pd, STAFF, ip);
			fail(ip);
		} catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	/** 地州 0731 的参数行: PARA_VALUE1 开关, PARA_VALUE9 数值 */
	private void param(String attr, String code, String value1, String value9) throws Exception {
		// Null values become SQL NULL and others are quoted; PARA_CODE2 is written as '0' for
		// every row.
		sql("INSERT INTO TD_S_SYSPARA_DEFLIST (EPARCHY_CODE, PARA_ATTR, PARA_CODE1, PARA_CODE2, PARA_VALUE1,"
				+ " PARA_VALUE9) VALUES ('0731', '" + attr + "', '" + code + "', '0', "
				+ (value1 == null ? "NULL" : "'" + value1 + "'") + ", " + (value9 == null ? "NULL" : "'" + value9 + "'") + ")");
	}

	/**
	 * Runs one update on sdcen1 and closes the statement even when it fails; it does not commit.
	 */
	private void sql(String sql) throws Exception {
		Statement st = pd.getDBConn("sdcen1").createStatement();
		try {
			st.executeUpdate(sql);
		} finally {
			st.close();
		}
	}

	/**
	 * Returns the first column of the first row as a string, or null when the query finds no row.
	 */
	private String value(String sql) throws Exception {
		Connection conn = pd.getDBConn("sdcen1");
		Statement st = conn.createStatement();
		try {
			ResultSet rs = st.executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		} finally {
			st.close();
		}
	}
}
