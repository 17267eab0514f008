/*
 * Seeds TD_M_TASK and TD_M_TASK_PLAN rows and starts a scheduler whose only plugin is
 * MegaJobLoader, targeting "sdcen1:T". It then polls the tables through TimerTestSupport.waitRow
 * until the loader has run the plan and marked the plan and its task expired. Each plan's date
 * lies in the past, so the plan is due on the first scan. The second test checks that a task whose
 * class cannot be loaded still ends expired, while a later task with a valid class runs.
 */
package com.ralsarex.component.util.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.quartz.Scheduler;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.util.timer.loader.MegaJobLoader;

/** A TD_M_TASK with a "once:" plan runs with the plan's params, records the run and expires. */
public class MegaJobLoaderTest extends TimerTestSupport
{
	@Test(timeout = 60000)
	public void planRunsRecordsAndExpires() throws Exception
	{
		TimerTestSupport.update("INSERT INTO TD_M_TASK (TASK_ID, CLASS_NAME, PARAMS, TASK_KIND, TASK_TYPE, USE_TAG,"
				+ " EXPIRED_TAG) VALUES (?, ?, ?, '0', '0', '1', '0')",
				new Object[] { "37", EchoTask.class.getName(), "word=task" });
		TimerTestSupport.update("INSERT INTO TD_M_TASK_PLAN (TASK_ID, PLAN_INDEX, PLAN, PARAMS, USE_TAG, EXPIRED_TAG)"
				+ " VALUES (?, 1, ?, ?, '1', '0')", new Object[] { "37", "once:2000-01-01 00:00:00", "word=plan" });
		// The scheduler rescans every 300 ms, so the waitRow limit of 15 s leaves room for many
		// scans.
		Scheduler s = TimerTestSupport.startScheduler("mega", MegaJobLoader.class, "sdcen1:T");
		try
		{
			IData done = TimerTestSupport.waitRow("SELECT p.EXCEPTION_TAG, p.RESULT_INFO FROM TD_M_TASK_PLAN p, TD_M_TASK t"
					+ " WHERE t.TASK_ID = p.TASK_ID AND p.TASK_ID = ? AND p.LAST_EXEC_TIME IS NOT NULL"
					+ " AND p.EXPIRED_TAG = '1' AND t.EXPIRED_TAG = '1'", new Object[] { "37" });
			assertNotNull("plan not run and expired", done);
			assertEquals("0", done.get("EXCEPTION_TAG"));
			// The expected 'plan' is the word from the plan's PARAMS, not the task's 'task', so
			// the plan's value is the one the run used.
			assertEquals("plan", done.get("RESULT_INFO"));
		}
		finally
		{
			// shutdown(true) waits for running jobs to finish, so the next test does not start
			// while this scheduler is still writing rows.
			s.shutdown(true);
		}
	}

	@Test(timeout = 60000)
	public void taskWithUnknownClassDoesNotStopTheOthers() throws Exception
	{
		String task = "INSERT INTO TD_M_TASK (TASK_ID, CLASS_NAME, PARAMS, TASK_KIND, TASK_TYPE, USE_TAG, EXPIRED_TAG)"
				+ " VALUES (?, ?, ?, '0', '0', '1', '0')";
		String plan = "INSERT INTO TD_M_TASK_PLAN (TASK_ID, PLAN_INDEX, PLAN, PARAMS, USE_TAG, EXPIRED_TAG)"
				+ " VALUES (?, 1, 'once:2000-01-01 00:00:00', ?, '1', '0')";
		TimerTestSupport.update(task, new Object[] { "37001", "com.ralsarex.NoSuchTask", "word=none" });
		TimerTestSupport.update(plan, new Object[] { "37001", "word=none" });
		TimerTestSupport.update(task, new Object[] { "37002", EchoTask.class.getName(), "word=task" });
		TimerTestSupport.update(plan, new Object[] { "37002", "word=after-unknown" });
		Scheduler s = TimerTestSupport.startScheduler("mega", MegaJobLoader.class, "sdcen1:T");
		try
		{
			IData done = TimerTestSupport.waitRow("SELECT RESULT_INFO FROM TD_M_TASK_PLAN WHERE TASK_ID = ?"
					+ " AND LAST_EXEC_TIME IS NOT NULL", new Object[] { "37002" });
			assertNotNull("task after the unknown class not run", done);
			assertEquals("after-unknown", done.get("RESULT_INFO"));
			// Task 37001, with the unknown class, must still be expired, so a failed class load
			// does not leave it due on every scan.
			assertNotNull(TimerTestSupport.waitRow("SELECT TASK_ID FROM TD_M_TASK WHERE TASK_ID = ? AND EXPIRED_TAG = '1'",
					new Object[] { "37001" }));
		}
		finally
		{
			s.shutdown(true);
		}
	}
}
