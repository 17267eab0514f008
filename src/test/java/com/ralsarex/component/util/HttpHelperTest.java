/*
 * Checks how HttpHelper.callHttpSvc unpacks replies. Without a Pagination the echoed reply becomes
 * an IData, and with one it becomes an IDataset that carries its total count. A non-zero
 * X_RESULTCODE raises a RuntimeException whose message is cut out of X_RESULTINFO.
 */
package com.ralsarex.component.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.util.Pagination;

/** The HTTP stand-in echoes the request as {...} text, or as a [...] list when a page is sent. */
public class HttpHelperTest
{
	@Test
	public void recordReplyIsUnpackedToData() throws Exception
	{
		IData params = new DataMap();
		params.put("CACHE_NAME", "menu");
		// Besides the sent field, the reply holds result code 0 and staff id S1, which comes from
		// the ServiceTestSupport context.
		IData reply = (IData) HttpHelper.callHttpSvc(ServiceTestSupport.pageData(), "SVC", params);
		assertEquals("menu", reply.getString("CACHE_NAME"));
		assertEquals("0", reply.getString("X_RESULTCODE"));
		assertEquals("S1", reply.getString("TRADE_STAFF_ID"));
	}

	@Test
	public void listReplyIsUnpackedToDatasetWithCount() throws Exception
	{
		IData params = new DataMap();
		params.put("CACHE_NAME", "menu");
		// The page number 2 goes out as X_PAGE, and X_SELCOUNT carries the total that count()
		// reports.
		IDataset reply = (IDataset) HttpHelper.callHttpSvc(ServiceTestSupport.pageData(), new Pagination(2, 10), "SVC", params);
		assertEquals(1, reply.size());
		assertEquals(1, reply.count());
		assertEquals("menu", reply.getData(0).getString("CACHE_NAME"));
		assertEquals("2", reply.getData(0).getString("X_PAGE"));
		assertEquals("1", reply.getData(0).getString("X_SELCOUNT"));
	}

	@Test
	public void causedMessageIsUnwrapped() throws Exception
	{
		// When the info contains Caused, the message is the text after it with the exception class
		// and colons dropped, leading space kept; without Caused the info is returned unchanged.
		assertEquals(" 磁盘已满", error("java.lang.Exception: 保存失败 Caused by: java.io.IOException: 磁盘已满"));
		assertEquals(" 磁盘已满", error("保存失败 Caused 磁盘已满"));
		assertEquals("保存失败", error("保存失败"));
	}

	private static String error(String info) throws Exception
	{
		IData params = new DataMap();
		params.put("X_RESULTCODE", "-1");
		params.put("X_RESULTINFO", info);
		try
		{
			HttpHelper.callHttpSvc(ServiceTestSupport.pageData(), "SVC", params);
		}
		catch (RuntimeException e)
		{
			return e.getMessage();
		}
		// Reached only when no exception was thrown; the return after it is never reached but the
		// method's return type requires it.
		fail();
		return null;
	}
}
