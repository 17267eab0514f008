package com.ralsarex.component.util.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.quartz.Scheduler;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.PageData;
import com.ralsarex.component.util.TimerUtil;
import com.ralsarex.component.util.timer.loader.BatchJobLoader;

/** J36: a TD_M_BATCH row added while the scheduler runs is run once and moved to TD_MH_BATCH. */
public class BatchJobLoaderTest extends TimerTestSupport
{
	@Test(timeout = 60000)
	public void addedBatchTaskRunsAndMovesToHistory() throws Exception
	{
		Scheduler s = TimerTestSupport.startScheduler("batch", BatchJobLoader.class, "sdcen1:B");
		try
		{
			PageData pd = new PageData();
			IData params = new DataMap();
			params.put("word", "J36");
			String id;
			try
			{
				id = TimerUtil.addBatchTask(pd, "sdcen1", EchoTask.class, params, new Date());
			}
			finally
			{
				pd.cleanupConnections();
			}

			IData done = TimerTestSupport.waitRow("SELECT EXCEPTION_TAG, RESULT_CODE, RESULT_INFO FROM TD_MH_BATCH"
					+ " WHERE TASK_ID = ?", new Object[] { id });
			assertNotNull("no TD_MH_BATCH row", done);
			assertEquals("0", done.get("EXCEPTION_TAG"));
			assertEquals("J36", done.get("RESULT_INFO"));
			assertTrue(TimerTestSupport.query("SELECT TASK_ID FROM TD_M_BATCH WHERE TASK_ID = ?", new Object[] { id })
					.isEmpty());
		}
		finally
		{
			s.shutdown(true);
		}
	}
}
