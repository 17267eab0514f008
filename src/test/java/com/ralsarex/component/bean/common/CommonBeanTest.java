/*
 * Checks that CommonBean's service call, given X_TRANS_CODE QCC_IsRed_H, is expected to call the
 * service named without the _H suffix. The one row it returns should echo that name and the serial
 * number.
 */
package com.ralsarex.component.bean.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.util.ServiceTestSupport;
import com.ralsarex.dbframework.util.Pagination;

public class CommonBeanTest
{
	@Test
	public void callTuxedoCallsTheServiceNamedWithoutItsTypeSuffix() throws Exception
	{
		IData param = new DataMap();
		param.put("X_TRANS_CODE", "QCC_IsRed_H");
		param.put("SERIAL_NUMBER", "13800000000");
		IDataset rows = new CommonBean().callTuxedo(ServiceTestSupport.pageData(), param, new Pagination(1, 20));
		assertEquals(1, rows.count());
		assertEquals("QCC_IsRed", rows.getData(0).getString("X_TRANS_CODE"));
		assertEquals("13800000000", rows.getData(0).getString("SERIAL_NUMBER"));
	}
}
