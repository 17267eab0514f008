/*
 * Calls a service through PageData.getTuxConn and reads the private tuxConnFactory field by
 * reflection to see which connection factory the tuxconnmode setting selected. The second test
 * overwrites the static tuxconnmode field before creating its PageData and restores it in finally,
 * because the value is shared with every PageData created later.
 */
package com.ralsarex.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.syscomp.mwji.MarshallingFactory;
import com.ralsarex.syscomp.mwji.impl.JoltConnectionFactory;
import com.ralsarex.syscomp.mwji.impl.WTCConnectionFactory;

/** tuxconn/type (read once when PageData loads; JOLT in common.xml) picks the connection factory. */
public class PageDataTest
{
	@Test
	public void joltTypeGivesJoltConnections() throws Exception
	{
		PageData pd = new PageData();
		// A result code of "0" from the SVC call shows the connection works, not only that a
		// factory was built.
		assertEquals("0", call(pd));
		assertTrue(field("tuxConnFactory").get(pd) instanceof JoltConnectionFactory);
	}

	@Test
	public void wtcTypeGivesWtcConnections() throws Exception
	{
		Field mode = field("tuxconnmode");
		Object old = mode.get(null);
		// The PageData below is created after this change, so its factory reflects "WTC".
		mode.set(null, "WTC");
		try
		{
			PageData pd = new PageData();
			assertEquals("0", call(pd));
			assertTrue(field("tuxConnFactory").get(pd) instanceof WTCConnectionFactory);
		}
		finally
		{
			mode.set(null, old);
		}
	}

	/** X_RESULTCODE of a call through the page's Tuxedo connection */
	private static String call(PageData pd) throws Exception
	{
		IData in = new DataMap();
		in.put("X_TRANS_CODE", "SVC");
		Map out = new HashMap();
		// The input carries the transaction code; the call fills the output map, where each value
		// is a Vector whose first element is read.
		pd.getTuxConn("SVC", "0731").invoke("SVC", MarshallingFactory.newInstance(in), MarshallingFactory.newInstance(out));
		return (String) ((Vector) out.get("X_RESULTCODE")).get(0);
	}

	private static Field field(String name) throws Exception
	{
		// getDeclaredField reaches private fields and setAccessible lets get and set work on them,
		// including the static tuxconnmode, where the target object is null.
		Field f = PageData.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
