/*
 * Checks how Plan.getFromString turns schedule text into a Quartz trigger: cron text gives a
 * CronTrigger with no calendar, "once:" plus a timestamp gives a SimpleTrigger firing at just that
 * time, and any other text throws SchedulerException.
 */
package com.ralsarex.appframework.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;

import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

public class PlanTest
{
	@Test
	public void cronTextGivesCronTrigger() throws Exception
	{
		// The surrounding spaces are trimmed before the cron expression is stored.
		Plan plan = Plan.getFromString(" 0 0 2 * * ? ");
		assertEquals("0 0 2 * * ?", ((CronTrigger) plan.getTrigger()).getCronExpression());
		assertNull(plan.getCalendar());
	}

	@Test
	public void onceTextRunsOnceAtThatTime() throws Exception
	{
		SimpleTrigger t = (SimpleTrigger) Plan.getFromString("once:2030-01-01 08:00:00").getTrigger();
		assertEquals(Timestamp.valueOf("2030-01-01 08:00:00").getTime(), t.getStartTime().getTime());
		// A repeat count of 0 means the trigger fires once and is never repeated.
		assertEquals(0, t.getRepeatCount());
	}

	/** the loaders expire a task whose plan throws SchedulerException */
	@Test(expected = SchedulerException.class)
	public void wrongTextIsSchedulerException() throws Exception
	{
		Plan.getFromString("every day");
	}
}
