/*
 * Checks WSHelper.callWSSvc. A paged call returns an IDataset with the echoed fields and the
 * transaction code, and a non-zero X_RESULTCODE raises a RuntimeException.
 */
package com.ralsarex.component.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.util.Pagination;

/** The web-service stand-in answers like the HTTP one. */
public class WSHelperTest
{
	@Test
	public void pagedCallReturnsRowsAndCount() throws Exception
	{
		IData params = new DataMap();
		params.put("SERIAL_NUMBER", "13800000000");
		IDataset reply = (IDataset) WSHelper.callWSSvc(ServiceTestSupport.pageData(), new Pagination(1, 20), "QRY_USER", params);
		assertEquals(1, reply.count());
		assertEquals("13800000000", reply.getData(0).getString("SERIAL_NUMBER"));
		assertEquals("QRY_USER", reply.getData(0).getString("X_TRANS_CODE"));
	}

	@Test
	public void nonZeroResultCodeRaisesItsMessage() throws Exception
	{
		IData params = new DataMap();
		params.put("X_RESULTCODE", "-1");
		params.put("X_RESULTINFO", "号码不存在");
		try
		{
			WSHelper.callWSSvc(ServiceTestSupport.pageData(), "QRY_USER", params);
			fail();
		}
		catch (RuntimeException e)
		{
			// The message is the result info exactly as sent.
			assertEquals("号码不存在", e.getMessage());
		}
	}
}
