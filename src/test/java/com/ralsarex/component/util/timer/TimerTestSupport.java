package com.ralsarex.component.util.timer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.jdbc.DaoManager;
import com.ralsarex.dbframework.util.Parameter;
import com.ralsarex.dbframework.util.TransactionCallback;
import com.ralsarex.dbframework.util.TransactionManager;

/**
 * For the timer tests: a fresh stand-in database per test class, a scheduler with one loader
 * plugin, and SQL on connection sdcen1. A test class extends it to get the database for its run.
 */
public class TimerTestSupport
{
	private static File dir;

	private static String oldDir;

	/** held open for the class, so the database is not closed and reopened between statements */
	private static Connection keeper;

	@BeforeClass
	public static void openDatabase() throws Exception
	{
		dir = Files.createTempDirectory("timer-db").toFile();
		oldDir = System.setProperty("oracle.stub.dir", dir.getPath());
		keeper = TransactionManager.getInstance().getConnection("sdcen1");
	}

	@AfterClass
	public static void closeDatabase() throws Exception
	{
		keeper.close();
		if (oldDir == null)
			System.clearProperty("oracle.stub.dir");
		else
			System.setProperty("oracle.stub.dir", oldDir);
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
		dir.delete();
	}

	/** a started scheduler whose only plugin is the loader, rescanning every 300 ms */
	public static Scheduler startScheduler(String plugin, Class loader, String target) throws Exception
	{
		Properties p = new Properties();
		p.put("org.quartz.scheduler.instanceName", "test-" + plugin);
		p.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		p.put("org.quartz.threadPool.threadCount", "2");
		p.put("org.quartz.threadPool.makeThreadsDaemons", "true");
		p.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		p.put("org.quartz.plugin." + plugin + ".class", loader.getName());
		p.put("org.quartz.plugin." + plugin + ".target", target);
		p.put("org.quartz.plugin." + plugin + ".scanInterval", "300");
		Scheduler s = new StdSchedulerFactory(p).getScheduler();
		s.start();
		return s;
	}

	public static void update(final String sql, final Object[] args) throws Exception
	{
		TransactionManager.getInstance().execute("sdcen1", new TransactionCallback() {
			public Object execute(Connection conn) throws Exception
			{
				new DaoManager(conn).executeUpdate(sql, new Parameter(args));
				return null;
			}
		});
	}

	public static IDataset query(final String sql, final Object[] args) throws Exception
	{
		return (IDataset) TransactionManager.getInstance().execute("sdcen1", new TransactionCallback() {
			public Object execute(Connection conn) throws Exception
			{
				return new DaoManager(conn).queryList(sql, new Parameter(args));
			}
		});
	}

	/** the first row the query gives within 15 s, or null */
	public static IData waitRow(String sql, Object[] args) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			IDataset rows = query(sql, args);
			if (!rows.isEmpty())
				return (IData) rows.get(0);
			if (System.currentTimeMillis() > end)
				return null;
			Thread.sleep(100);
		}
	}
}
