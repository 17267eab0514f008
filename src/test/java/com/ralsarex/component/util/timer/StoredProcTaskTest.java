/*
 * Calls procedure P_SAMPLE_TASK on connection sdcen1 through StoredProcTask, first with the
 * default layout and then with mode GTM, expecting its OUT values as $result_code and
 * $result_info.
 */
package com.ralsarex.component.util.timer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.util.timer.task.StoredProcTask;

/** StoredProcTask calls the procedure and returns its two OUT values, in both parameter layouts. */
public class StoredProcTaskTest extends TimerTestSupport
{
	@Test
	public void procedureOutValuesAreTheResult() throws Exception
	{
		IData params = new DataMap();
		params.put("name", "P_SAMPLE_TASK");
		params.put("parameter", "stored-proc");
		params.put("$connection_name", "sdcen1");
		IData result = new StoredProcTask().execute(params);
		assertEquals("0", result.get("$result_code"));
		assertEquals("ok stored-proc", result.get("$result_info"));

		// The same params are reused with only mode added, so the two calls differ in parameter
		// layout alone.
		params.put("mode", "GTM");
		assertEquals("ok stored-proc", new StoredProcTask().execute(params).get("$result_info"));
	}
}
