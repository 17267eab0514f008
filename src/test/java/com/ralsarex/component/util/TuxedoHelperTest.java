/*
 * Calls TuxedoHelper.callTuxSvc against an echoing service to see what it sends and how it reads
 * the reply. A list-valued field becomes one row per element. Defaults from the page context are
 * filled only where the caller left a key out. A non-zero result code raises the last part of the
 * error chain. The route test reuses one PageData across three calls to show how NEEDROUTE and an
 * explicit route eparchy interact.
 */
package com.ralsarex.component.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.util.Pagination;

/** The Tuxedo stand-in echoes the request (one row per element of a list field). */
public class TuxedoHelperTest
{
	@Test
	public void pagedCallReturnsRowsAndCount() throws Exception
	{
		IData params = new DataMap();
		params.put("NAME", Arrays.asList(new String[] { "a", "b", "c" }));
		IDataset rows = TuxedoHelper.callTuxSvc(ServiceTestSupport.pageData(), new Pagination(1, 2), "QRY_NAMES", params);
		// Three list elements come back as three rows with a count of 3, even though the page size
		// sent is 2.
		assertEquals(3, rows.size());
		assertEquals(3, rows.count());
		assertEquals("b", rows.getData(1).getString("NAME"));
		assertEquals("0", rows.getData(0).getString("X_RESULTCODE"));
		assertEquals("QRY_NAMES", rows.getData(0).getString("X_TRANS_CODE"));
		assertEquals("1", rows.getData(0).getString("X_PAGE"));
	}

	@Test
	public void nonZeroResultCodeRaisesTheInnermostMessage() throws Exception
	{
		IData params = new DataMap();
		params.put("X_RESULTCODE", "-2");
		params.put("X_RESULTINFO", "TuxException-->SvcException-->用户不存在");
		try
		{
			TuxedoHelper.callTuxSvc(ServiceTestSupport.pageData(), "QRY_USER", params);
			fail();
		}
		catch (RuntimeException e)
		{
			// The info is split on --> and its last part is joined to the code with a colon, so -2
			// and 用户不存在 become -2:用户不存在.
			assertEquals("-2:用户不存在", e.getMessage());
		}
	}

	@Test
	public void contextDefaultsAreFilledOnlyWhenAbsent() throws Exception
	{
		IData params = new DataMap();
		params.put("TRADE_STAFF_ID", "S9");
		params.put("TRADE_CITY_CODE", " ");
		IData row = TuxedoHelper.callTuxSvc(ServiceTestSupport.pageData(), "SVC", params).getData(0);
		// A value of a single space counts as present and is kept, while absent keys take the
		// context's department D1 and login eparchy 0731; PROVINCE_CODE is filled as well.
		assertEquals("S9", row.getString("TRADE_STAFF_ID"));
		assertEquals(" ", row.getString("TRADE_CITY_CODE"));
		assertEquals("D1", row.getString("TRADE_DEPART_ID"));
		assertEquals("0731", row.getString("TRADE_EPARCHY_CODE"));
		assertEquals("HNAN", row.getString("PROVINCE_CODE"));
	}

	@Test
	public void needRouteFalseKeepsTheLoginEparchyOutOfTheRoute() throws Exception
	{
		PageData pd = ServiceTestSupport.pageData();
		// With no NEEDROUTE, ROUTE_EPARCHY_CODE falls back to the login eparchy.
		assertEquals("0731", TuxedoHelper.callTuxSvc(pd, "SVC", new DataMap()).getData(0).getString("ROUTE_EPARCHY_CODE"));

		IData params = new DataMap();
		params.put("NEEDROUTE", "FALSE");
		// NEEDROUTE FALSE stops that fallback and leaves the key out.
		assertNull(TuxedoHelper.callTuxSvc(pd, "SVC", params).getData(0).get("ROUTE_EPARCHY_CODE"));

		pd.setRouteEparchy("0732");
		params = new DataMap();
		params.put("NEEDROUTE", "FALSE");
		// A route eparchy set on the page data is still sent under NEEDROUTE FALSE.
		assertEquals("0732", TuxedoHelper.callTuxSvc(pd, "SVC", params).getData(0).getString("ROUTE_EPARCHY_CODE"));
	}
}
