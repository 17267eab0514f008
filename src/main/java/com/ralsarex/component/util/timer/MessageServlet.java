/*
 * Receives JMS object messages from a queue and turns each one into a one-shot Quartz job run by
 * an in-memory scheduler. init builds the scheduler first. It then looks up the connection factory
 * and queue through JNDI, registers onMessage as the listener and starts the connection, so
 * messages arrive only once the scheduler exists. onMessage reads the job class and names from the
 * message map and schedules the job. shutdown, reached from destroy or from a failed init, closes
 * the connection and the scheduler, and all HTTP requests are refused.
 */
package com.ralsarex.component.util.timer;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.timer.Plan;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

public class MessageServlet extends HttpServlet implements MessageListener
{
	/**
	 * Connection, session and receiver are created in init and released together in shutdown; they
	 * stay null until init gets that far.
	 */
	QueueConnection _conn = null;

	Queue _queue = null;

	QueueSession _session = null;

	QueueReceiver _receiver = null;

	/**
	 * Created by initializeQuartzScheduler and used by onMessage on the JMS delivery thread, so it
	 * must exist before the connection is started.
	 */
	Scheduler _scheduler = null;

	private Logger logger = Logger.getLogger(getClass().getName());

	protected Logger getLog()
	{
		return logger;
	}

	public void init(ServletConfig cfg) throws ServletException
	{
		super.init(cfg);

		try
		{
			String cfName = cfg.getInitParameter("connection-factory-jndi");
			String qName = cfg.getInitParameter("queue-jndi");
			String tpCount = cfg.getInitParameter("threadpool-size");
			String tpPriority = cfg.getInitParameter("thread-priority");
			String jmsProviderURL = cfg.getInitParameter("jms-provider-url");
			String jmsInitialCF = cfg.getInitParameter("jms-initial-context-factory");
			String jmsUsername = cfg.getInitParameter("jms-username");
			String jmsPassword = cfg.getInitParameter("jms-password");

			// Defaults apply when a parameter is absent: 10 threads at Thread.NORM_PRIORITY. A
			// value that is present but not numeric makes parseInt throw, and the catch turns that
			// into a ServletException.
			int threadCount = 10, threadPriority = Thread.NORM_PRIORITY;

			if (tpCount != null)
			{
				threadCount = Integer.parseInt(tpCount);
			}
			if (tpPriority != null)
			{
				threadPriority = Integer.parseInt(tpPriority);
			}
			// The scheduler is built before the queue listener starts, so onMessage never sees a
			// null _scheduler.
			initializeQuartzScheduler(threadCount, threadPriority);

			getLog().info("JMS: " + jmsProviderURL);
			System.out.println("JMS: " + jmsProviderURL);
			InitialContext ctx;
			// With a provider URL, a remote JNDI context is built from the four connection
			// parameters; otherwise the container's default context is used.
			if (jmsProviderURL != null)
			{
				getLog().info("JMS Remote");
				System.out.println("MessageServlet: JMS Remote");
				// Hashtable rejects null values, so when the URL is given, the factory, user name
				// and password parameters must also be set, or put throws and init fails.
				Hashtable env = new Hashtable();
				env.put(InitialContext.INITIAL_CONTEXT_FACTORY, jmsInitialCF);
				env.put(InitialContext.PROVIDER_URL, jmsProviderURL);
				env.put(InitialContext.SECURITY_PRINCIPAL, jmsUsername);
				env.put(InitialContext.SECURITY_CREDENTIALS, jmsPassword);
				// mask the password before printing the environment
				Hashtable logEnv = new Hashtable(env);
				logEnv.put(InitialContext.SECURITY_CREDENTIALS, "******");
				getLog().info("using env=" + logEnv);
				System.out.println("MessageServlet: using env=" + logEnv);
				ctx = new InitialContext(env);
			}
			else
			{
				getLog().info("using default InitialContext");
				System.out.println("MessageServlet: using default InitialContext");
				ctx = new InitialContext();
			}
			QueueConnectionFactory cf = (QueueConnectionFactory) ctx.lookup(cfName);
			_queue = (Queue) ctx.lookup(qName);
			_conn = cf.createQueueConnection();
			_session = _conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			_receiver = _session.createReceiver(_queue);
			// The listener is registered before start so that no message is delivered without a
			// handler.
			_receiver.setMessageListener(this);
			_conn.start();
			getLog().debug("init() poolsize: " + threadCount + ", priority: " + threadPriority);
		}
		catch (Exception e)
		{
			// Releases whatever was opened before the failure, including a started scheduler, then
			// rethrows so the container does not put the servlet into service.
			shutdown();
			getLog().error("init() failed:", e);
			throw new ServletException(e);
		}
	}

	public void destroy()
	{
		getLog().debug("destroy()");
		shutdown();
	}

	void shutdown()
	{
		// Under JMS, closing the connection also closes its session and receiver, so only the
		// connection is closed here. The fields are nulled so that a second call does nothing.
		if (_conn != null)
		{
			try
			{
				_conn.close();
			}
			catch (Exception e)
			{
				getLog().error("shutdown() failed:", e);
			}
			_conn = null;
		}
		_queue = null;
		_session = null;
		_receiver = null;

		if (_scheduler != null)
		{
			try
			{
				_scheduler.shutdown();
			}
			catch (Exception e)
			{
				getLog().error("shutdown() failed to shutdown Quartz:", e);
			}
			_scheduler = null;
		}
	}

	/**
	 * Both HTTP methods answer 403, because the servlet is used only for its lifecycle and for
	 * listening on the queue.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}

	public void onMessage(Message message)
	{
		try
		{
			// Only an ObjectMessage whose payload is an IData carrying the class-name key gets
			// scheduled; every other message is logged and dropped.
			if (message instanceof ObjectMessage)
			{
				ObjectMessage msg = (ObjectMessage) message;
				Object d = msg.getObject();

				if (d != null && d instanceof IData)
				{
					if (((IData) d).containsKey("$JIT_CLASS_NAME"))
					{
						IData params = (IData) d;

						String className = (String) params.get("$JIT_CLASS_NAME");
						String prefix = (String) params.get("$id_prefix");
						String taskId = (String) params.get("$task_id");
						String groupName = (String) params.get("$group_name");

						// The job and trigger are both named prefix plus task id within the given
						// group; a null prefix or id is concatenated as the text null.
						String jobName = prefix + taskId;
						getLog().debug("now start job: " + jobName + "[" + className + "]");

						// The class is loaded without being initialized and is checked to
						// implement Job before anything is scheduled.
						Class jobClass = Class.forName(className, false, getClass().getClassLoader());
						if (!Job.class.isAssignableFrom(jobClass))
						{
							getLog().error("onMessage() unknown job class [" + className + "]");
							return;
						}

						// Removing an existing job with the same name and group lets a repeated
						// message replace it, instead of scheduleJob failing on a duplicate.
						JobDetail job = _scheduler.getJobDetail(jobName, groupName);
						if (job != null)
						{
							_scheduler.deleteJob(jobName, groupName);
							job = null;
						}
						job = new JobDetail(jobName, groupName, jobClass);

						Map jobDataMap = job.getJobDataMap();
						// All message entries, including the keys read above, are copied into the
						// job data map for the job to read.
						jobDataMap.putAll(params);

						/** 配合JIT，做成 one shot 的 plan */
						String planName = jobName;
						// The one-shot time is set one calendar day before the current moment.
						Calendar c = Calendar.getInstance();
						c.add(Calendar.DATE, -1);
						Date planTime = c.getTime();
						Plan plan = Plan.getOneShotPlan(planTime);
						Trigger trigger = plan.getTrigger();						
						
						org.quartz.Calendar cal = plan.getCalendar();
						if (cal != null)
						{
							// The plan's calendar is stored under the job's name, replacing any
							// earlier calendar and updating existing triggers, and is then tied to
							// this trigger.
							_scheduler.addCalendar(planName, cal, true, true);
							trigger.setCalendarName(planName);
						}

						// Trigger and job share one name and group, so deleting the job on a later
						// message also removes this trigger.
						trigger.setName(planName);
						trigger.setGroup(groupName);
						trigger.setJobName(jobName);
						trigger.setJobGroup(groupName);

						_scheduler.scheduleJob(job, trigger);
					}
					else
					{
						getLog().error("onMessage() unknown message param [" + message + "]");
					}
				}
				else
				{
					getLog().error("onMessage() unknown message param [" + message + "]");
				}
			}
			else
			{
				getLog().error("onMessage() unknown message type [" + message + "]");
			}
		}
		catch (Exception e)
		{
			getLog().error("onMessage() failed with message [" + message + "]:", e);
		}
	}

	public void initializeQuartzScheduler(int threadCount, int threadPriority) throws Exception
	{
		// Flat list of property name/value pairs: each even index holds a name and the next index
		// its value. Jobs are kept only in RAMJobStore, so they are lost when the scheduler stops.
		// The misfire threshold is 60000 ms, that is 60 seconds.
		Object[] ar = { "org.quartz.scheduler.instanceName",
				"$MessageInternalScheduler$", "org.quartz.scheduler.instanceId", "AUTO",
				"org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool",
				"org.quartz.threadPool.threadCount", Integer.toString(threadCount),
				"org.quartz.threadPool.threadPriority", Integer.toString(threadPriority),
				"org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore",
				"org.quartz.jobStore.misfireThreshold", "60000" };

		Properties props = new Properties();

		for (int i = 0; i < ar.length; i += 2)
		{
			props.put(ar[i], ar[i + 1]);
		}

		StdSchedulerFactory factory = new StdSchedulerFactory(props);
		_scheduler = factory.getScheduler();
		// Starting is what lets triggers fire; until then the scheduler only holds jobs.
		_scheduler.start();
	}

}
