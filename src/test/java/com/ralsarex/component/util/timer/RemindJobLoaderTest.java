/*
 * Checks two paths that end in a staff message. In the first, RemindJobLoader reads a due
 * TD_M_NOTIFY_STAFF row; in the second, TimerUtil.addReminder adds a reminder and BatchJobLoader
 * runs it. Each test starts a one-plugin scheduler, then polls for the run record and for the
 * message in TF_F_INFO joined to TF_F_INFO_INSTANCE, found by its content.
 */
package com.ralsarex.component.util.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Date;

import org.junit.Test;
import org.quartz.Scheduler;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.PageData;
import com.ralsarex.component.util.TimerUtil;
import com.ralsarex.component.util.timer.loader.BatchJobLoader;
import com.ralsarex.component.util.timer.loader.RemindJobLoader;

/**
 * Staff reminders, from TD_M_NOTIFY_STAFF and from TimerUtil.addReminder, become messages. The
 * seeded ADMIN01 is a customer manager (TF_F_CUST_MANAGER_STAFF), which the loader's query needs.
 */
public class RemindJobLoaderTest extends TimerTestSupport
{
	/**
	 * Matches a message to ADMIN01 by its exact content, so each test finds only the text it
	 * seeded.
	 */
	private static final String MESSAGE = "SELECT i.INFO_ID FROM TF_F_INFO i, TF_F_INFO_INSTANCE n"
			+ " WHERE n.INFO_ID = i.INFO_ID AND n.RECE_OBJ = 'ADMIN01' AND i.INFO_CONTENT = ?";

	@Test(timeout = 60000)
	public void notifyRowSendsMessageAndIsRecorded() throws Exception
	{
		TimerTestSupport.update("INSERT INTO TD_M_NOTIFY_STAFF (TASK_ID, PLAN, STAFF_ID, NOTIFY_CONTENT, METHOD_TAG,"
				+ " USE_TAG, EXPIRED_TAG) VALUES (?, ?, ?, ?, '1', '1', '0')",
				new Object[] { "38", "once:2000-01-01 00:00:00", "ADMIN01", "reminder row" });
		Scheduler s = TimerTestSupport.startScheduler("remind", RemindJobLoader.class, "sdcen1:R");
		try
		{
			IData done = TimerTestSupport.waitRow("SELECT EXCEPTION_TAG, RESULT_CODE FROM TD_M_NOTIFY_STAFF"
					+ " WHERE TASK_ID = ? AND LAST_EXEC_TIME IS NOT NULL AND EXPIRED_TAG = '1'", new Object[] { "38" });
			assertNotNull("reminder not run", done);
			assertEquals("0", done.get("EXCEPTION_TAG"));
			// The run records the notified staff ID as RESULT_CODE.
			assertEquals("ADMIN01", done.get("RESULT_CODE"));
			assertNotNull(TimerTestSupport.waitRow(MESSAGE, new Object[] { "reminder row" }));
		}
		finally
		{
			s.shutdown(true);
		}
	}

	@Test(timeout = 60000)
	public void addReminderRunsThroughBatch() throws Exception
	{
		Scheduler s = TimerTestSupport.startScheduler("batch", BatchJobLoader.class, "sdcen1:B");
		try
		{
			PageData pd = new PageData();
			String id;
			try
			{
				// addReminder works on the page data's connections, which are released in finally
				// even if it throws; the returned id is the TASK_ID later looked up in
				// TD_MH_BATCH.
				id = TimerUtil.addReminder(pd, new Date(), "0731", "1", "ADMIN01", "reminder util");
			}
			finally
			{
				pd.cleanupConnections();
			}
			IData done = TimerTestSupport.waitRow("SELECT EXCEPTION_TAG FROM TD_MH_BATCH WHERE TASK_ID = ?",
					new Object[] { id });
			assertNotNull("reminder not run", done);
			assertEquals("0", done.get("EXCEPTION_TAG"));
			assertNotNull(TimerTestSupport.waitRow(MESSAGE, new Object[] { "reminder util" }));
		}
		finally
		{
			s.shutdown(true);
		}
	}
}
