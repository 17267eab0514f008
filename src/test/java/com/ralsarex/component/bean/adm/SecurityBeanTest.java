/*
 * Signs in through SecurityBean against the seeded test database and checks the resulting context.
 * Each test stores its PageData in pd so the @After method can roll back and close its
 * connections.
 */
package com.ralsarex.component.bean.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.BeanTestSupport;

public class SecurityBeanTest {

	private PageData pd;

	@After
	public void close() throws Exception {
		BeanTestSupport.close(pd);
	}

	@Test
	public void seededStaffSignsIn() throws Exception {
		pd = BeanTestSupport.login();
		assertEquals("ADMIN01", pd.getContext().getStaffId());
		// The department and area ids come from the seed row for ADMIN01.
		assertEquals("07310", pd.getContext().getDeptId());
		assertEquals("0731", pd.getContext().getEpachyId());
		assertTrue(pd.getContext().isValidate());
		assertFalse(pd.getContext().getPrivMap().isEmpty());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		pd = BeanTestSupport.pageData();
		IData data = new DataMap();
		data.put("STAFF_ID", "ADMIN01");
		data.put("PASSWORD", "654321");
		try {
			new SecurityBean().login(pd, data);
			fail();
		} catch (RuntimeException e) {
			// A wrong password surfaces as a RuntimeException with exactly this message, and the
			// context stays not validated.
			assertEquals("员工：ADMIN01不合法，或者口令不正确", e.getMessage());
		}
		assertFalse(pd.getContext().isValidate());
	}
}
