/*
 * Checks that Loader parses its target string into one map per target, each holding a connection
 * name and a table prefix.
 */
package com.ralsarex.appframework.timer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LoaderTest
{
	@Test
	public void targetGivesConnectionsAndPrefixes() throws Exception
	{
		Loader loader = new Loader();
		// Targets are split on ";" and trimmed; "conn:prefix" gives an explicit prefix, while a
		// bare name gets its own name plus "_".
		loader.setTarget("sdcen1:B; sdchnl");
		loader.loadTargets();
		List targets = new ArrayList(loader.getTargets());
		assertEquals(2, targets.size());
		assertEquals("sdcen1", ((Map) targets.get(0)).get("conn"));
		assertEquals("B", ((Map) targets.get(0)).get("prefix"));
		assertEquals("sdchnl", ((Map) targets.get(1)).get("conn"));
		assertEquals("sdchnl_", ((Map) targets.get(1)).get("prefix"));
	}
}
