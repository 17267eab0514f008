/*
 * Calls H2Helper.callTuxSvc against a service that echoes the request back, so the returned row
 * shows what the helper added. SERIAL_NUMBER goes out as busi_code, next to fixed busi_type and
 * version fields and the transaction code. A non-zero X_RESULTCODE comes back as a
 * RuntimeException.
 */
package com.ralsarex.component.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;

/** The "H2" packet stand-in echoes the request with the packet header H2Helper adds. */
public class H2HelperTest
{
	@Test
	public void callSendsThePacketHeader() throws Exception
	{
		IData params = new DataMap();
		params.put("SERIAL_NUMBER", "13800000000");
		// A null page data is accepted, and with no context no TRADE_STAFF_ID is added.
		IData row = H2Helper.callTuxSvc(null, "getUserInfoCDMA", params).getData(0);
		assertEquals("13800000000", row.getString("busi_code"));
		assertEquals("1", row.getString("busi_type"));
		assertEquals("11", row.getString("version"));
		assertEquals("getUserInfoCDMA", row.getString("X_TRANS_CODE"));
		assertNull(row.get("TRADE_STAFF_ID"));
	}

	@Test
	public void nonZeroResultCodeIsThrownAsTheMessage() throws Exception
	{
		IData params = new DataMap();
		params.put("X_RESULTCODE", "-9");
		try
		{
			H2Helper.callTuxSvc(ServiceTestSupport.pageData(), "getBalanceCDMA", params);
			fail();
		}
		catch (RuntimeException e)
		{
			// The exception message is the result code itself.
			assertEquals("-9", e.getMessage());
		}
	}
}
