package com.ralsarex.component.util.timer;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/** The web application's quartz.properties starts a scheduler with the three loaders. */
public class QuartzConfigTest extends TimerTestSupport
{
	@Test(timeout = 60000)
	public void schedulerStartsTheThreeLoaders() throws Exception
	{
		// the settings of quartz.properties under a name of its own, so the web application's scheduler
		// (same JVM in the web tests) is neither reused nor shut down here
		java.util.Properties settings = new java.util.Properties();
		settings.load(getClass().getClassLoader().getResourceAsStream("quartz.properties"));
		settings.setProperty("org.quartz.scheduler.instanceName", "QuartzConfigTest");
		Scheduler s = new StdSchedulerFactory(settings).getScheduler();
		try
		{
			s.start();
			List names = new ArrayList();
			for (Iterator it = s.getGlobalJobListeners().iterator(); it.hasNext();)
				names.add(((JobListener) it.next()).getName());
			assertTrue(names.toString(), names.contains("batch"));
			assertTrue(names.toString(), names.contains("mega"));
			assertTrue(names.toString(), names.contains("remind"));
		}
		finally
		{
			s.shutdown(true);
		}
	}
}
