/*
 * Starts a Quartz scheduler through TimerTestSupport.startScheduler with BatchJobLoader. It checks
 * that TD_M_BATCH rows are picked up, run through their task class and moved to TD_MH_BATCH with
 * the task's result. Each test waits for the history row with waitRow under a 60-second timeout.
 * The scheduler is shut down in finally, waiting for running jobs to finish.
 */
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

/** A TD_M_BATCH row added while the scheduler runs is run once and moved to TD_MH_BATCH. */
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
			params.put("word", "batch-run");
			String id;
			try
			{
				// addBatchTask inserts the row with a plan time of now and returns its task id;
				// the page data's connections are cleaned up in finally whatever happens.
				id = TimerUtil.addBatchTask(pd, "sdcen1", EchoTask.class, params, new Date());
			}
			finally
			{
				pd.cleanupConnections();
			}

			IData done = TimerTestSupport.waitRow("SELECT EXCEPTION_TAG, RESULT_CODE, RESULT_INFO FROM TD_MH_BATCH"
					+ " WHERE TASK_ID = ?", new Object[] { id });
			assertNotNull("no TD_MH_BATCH row", done);
			// EXCEPTION_TAG 0 and a RESULT_INFO equal to the word param show that EchoTask ran
			// with the stored params.
			assertEquals("0", done.get("EXCEPTION_TAG"));
			assertEquals("batch-run", done.get("RESULT_INFO"));
			// Once moved, the row must be gone from TD_M_BATCH.
			assertTrue(TimerTestSupport.query("SELECT TASK_ID FROM TD_M_BATCH WHERE TASK_ID = ?", new Object[] { id })
					.isEmpty());
		}
		finally
		{
			s.shutdown(true);
		}
	}

	@Test(timeout = 60000)
	public void rowWithUnknownClassDoesNotStopTheOthers() throws Exception
	{
		// Both rows are inserted before the scheduler starts, so both are waiting when it first
		// loads.
		String insert = "INSERT INTO TD_M_BATCH (TASK_ID, CLASS_NAME, PARAMS, TASK_KIND, TASK_TYPE, PLAN_TIME, USE_TAG)"
				+ " VALUES (?, ?, ?, '0', '0', SYSDATE, '1')";
		// PARAMS is stored as key=value text, and the second row's word comes back as its
		// RESULT_INFO.
		TimerTestSupport.update(insert, new Object[] { "36001", "com.ralsarex.NoSuchTask", "word=none" });
		TimerTestSupport.update(insert, new Object[] { "36002", EchoTask.class.getName(), "word=after-unknown" });
		Scheduler s = TimerTestSupport.startScheduler("batch", BatchJobLoader.class, "sdcen1:B");
		try
		{
			IData done = TimerTestSupport.waitRow("SELECT RESULT_INFO FROM TD_MH_BATCH WHERE TASK_ID = ?",
					new Object[] { "36002" });
			assertNotNull("row after the unknown class not run", done);
			assertEquals("after-unknown", done.get("RESULT_INFO"));
		}
		finally
		{
			s.shutdown(true);
			// The row with the unknown class is removed after the scheduler stops, so later runs
			// do not pick it up.
			TimerTestSupport.update("DELETE FROM TD_M_BATCH WHERE TASK_ID = ?", new Object[] { "36001" });
		}
	}
}
