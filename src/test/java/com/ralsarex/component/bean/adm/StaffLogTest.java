/*
 * Exercises SecurityBean's staff login log against a logged-in PageData. Each login row gets a
 * 16-digit id. A later login by the same staff force-closes the row still open. Logout stamps
 * OUT_TIME and appends the exit text to the remark, and staff ids are resolved by login type. The
 * @After hook closes the PageData the test stores in the field.
 */
package com.ralsarex.component.bean.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.BeanTestSupport;

/** 员工登录日志(SecurityBean: createStaffLog, createStaffLogPlus, logout, getStaffIdByLoginType) */
public class StaffLogTest {

	private PageData pd;

	@After
	public void close() throws Exception {
		BeanTestSupport.close(pd);
	}

	@Test
	public void staffLogRowsWrittenAndClosed() throws Exception {
		pd = BeanTestSupport.login();
		SecurityBean bean = new SecurityBean();

		String first = bean.createStaffLog(pd, "ADMIN01", "10.0.0.1", "[用户正常登录系统成功]");
		assertTrue(first, first.matches("\\d{16}"));
		IData log = bean.getStaffLogById(pd, "ADMIN01", first);
		assertEquals("10.0.0.1", log.getString("IN_IP"));
		assertNull(log.get("OUT_TIME"));

		// 再次登录时, 该员工未退出的记录被强制关闭
		String second = bean.createStaffLog(pd, "ADMIN01", "10.0.0.2", "[用户正常登录系统成功]");
		// The first row is read only after the second login, because it is that second
		// createStaffLog that rewrites its remark.
		assertEquals("异常,强制退出", bean.getStaffLogById(pd, "ADMIN01", first).getString("REMARK"));
		bean.logout(pd, second);
		log = bean.getStaffLogById(pd, "ADMIN01", second);
		assertNotNull(log.get("OUT_TIME"));
		assertEquals("[用户正常登录系统成功] --> [用户正常退出系统成功]", log.getString("REMARK"));

		String plus = bean.createStaffLogPlus(pd, null, "ADMIN01", "10.0.0.2", "ok", "0", "0", "0731");
		assertTrue(plus.matches("\\d{16}"));
		// Given an existing log id, createStaffLogPlus is expected to return that id instead of
		// minting a new one.
		assertEquals(second, bean.createStaffLogPlus(pd, second, "ADMIN01", "10.0.0.2", "ok", "0", "0", "0731"));

		assertEquals("ADMIN01", bean.getStaffIdByLoginType(pd, null, "ADMIN01", null));
		// With login type "2" the staff id argument is null, and the staff is found from the phone
		// number.
		assertEquals("ADMIN01", bean.getStaffIdByLoginType(pd, "2", null, "13800000000"));
	}
}
