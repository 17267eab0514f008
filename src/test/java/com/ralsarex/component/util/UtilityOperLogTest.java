/*
 * Tests Utility's operation logging against the database that BeanTestSupport opens. createOperLog
 * writes a TF_PLY_LOG row only once CALL_USERINFO is present. invokeLogicalAndRcdlog calls a named
 * class method by reflection, passes the method's own exception on to the caller and still records
 * the failure. Integer.parseInt with a non-number serves as a method that throws every time. Each
 * test closes its page data in finally.
 */
package com.ralsarex.component.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppContext;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.BeanTestSupport;
import com.ralsarex.component.bean.adm.OPLogMgrDAO;

/** 操作日志的写入 Utility.createOperLog: 只在有来电信息(上下文属性 CALL_USERINFO)时经 UtilBean 写一条 TF_PLY_LOG */
public class UtilityOperLogTest {

	@Test
	public void writesALogOnlyWithCallInfo() throws Exception {
		PageData pd = BeanTestSupport.login();
		try {
			IData param = new DataMap();
			param.put("OP_TYPE", "T_CALL");
			// END_DATE is set late enough that a log written now falls before it.
			param.put("END_DATE", "2099-12-31 23:59:59");
			IData data = new DataMap();
			data.put("LOG_CODE", "T_CALL");
			Utility.createOperLog(pd, data);
			// Without CALL_USERINFO, nothing is written.
			assertEquals(0, new OPLogMgrDAO(pd).queryLogs(param, null).size());

			IData call = new DataMap();
			call.put("SERIAL_NUMBER", "13800000000");
			pd.getContext().setAttribute("CALL_USERINFO", call);
			Utility.createOperLog(pd, data);
			IData log = new OPLogMgrDAO(pd).queryLogs(param, null).getData(0);
			// Staff and eparchy in the log come from the logged-in context, since data holds only
			// LOG_CODE.
			assertEquals("ADMIN01", log.getString("STAFF_ID"));
			assertEquals("0731", log.getString("EPARCHY_CODE"));
		} finally {
			BeanTestSupport.close(pd);
		}
	}

	@Test
	public void aFailingLogicClassReachesTheCallerWithItsOwnError() throws Exception {
		PageData pd = BeanTestSupport.login();
		try {
			IData data = new DataMap();
			data.put("LOG_CODE", "T_FAIL");
			// An empty CALL_USERINFO map is enough to turn logging on.
			pd.getContext().setAttribute("CALL_USERINFO", new DataMap());
			try {
				// The class and method are found by name and parameter types; the caller receives
				// the NumberFormatException itself rather than a reflection wrapper.
				Utility.invokeLogicalAndRcdlog(pd, "java.lang.Integer", "parseInt", new Object[] { "x" }, new Class[] { String.class }, data);
				fail();
			} catch (NumberFormatException e) {
				assertEquals("For input string: \"x\"", e.getMessage());
			}
			// Before passing the error on, the call writes result code 1 and the error text into
			// the caller's data map, and the logged row carries the same code.
			assertEquals("1", data.getString("OP_RESULTCODE"));
			assertTrue(data.getString("OP_RESULTINFO").contains("For input string"));
			assertEquals("1", new OPLogMgrDAO(pd).queryList("select OP_RESULTCODE from TF_PLY_LOG where LOG_CODE = ?", new String[] { "T_FAIL" }).getData(0).getString("OP_RESULTCODE"));
		} finally {
			BeanTestSupport.close(pd);
		}
	}

	@Test
	public void aFailingLogicCallIsLoggedAsFailedInXinj() throws Exception {
		PageData pd = BeanTestSupport.pageData();
		try {
			// An anonymous AppContext reports province XINJ; in this case CALL_USERINFO is put in
			// the session rather than the context.
			AppContext ctx = new AppContext() {
				public String getProvinceId() {
					return "XINJ";
				}
			};
			ctx.setStaffId("ADMIN01");
			pd.setContext(ctx);
			pd.getSession().setAttribute("CALL_USERINFO", new DataMap());
			IData data = new DataMap();
			data.put("LOG_CODE", "T_XINJ");
			try {
				Utility.invokeLogicalAndRcdlog(pd, "java.lang.Integer", "parseInt", new Object[] { "x" }, new Class[] { String.class }, data);
				fail();
			} catch (NumberFormatException e) {
			}
			assertEquals("1", new OPLogMgrDAO(pd).queryList("select OP_RESULTCODE from TF_PLY_LOG where LOG_CODE = ?", new String[] { "T_XINJ" }).getData(0).getString("OP_RESULTCODE"));
		} finally {
			BeanTestSupport.close(pd);
		}
	}
}
