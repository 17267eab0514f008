/*
 * Starts a MessageServlet as the receiver on an in-JVM ActiveMQ broker, then has JMSInternalTask
 * send an EchoTask run to the same queue and waits for EchoTask to report it. The servlet reads
 * its JMS settings from init parameters, while the sender reads the same values from the $JIT_
 * entries in the task params. Both sides must name the same factory, URL, connection factory and
 * queue, or the message is never received. The test checks that the task param reached the
 * receiver and that the credentials did not travel with it.
 */
package com.ralsarex.component.util.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.util.timer.task.JMSInternalTask;

/** JMSInternalTask sends a task over the embedded ActiveMQ broker and MessageServlet runs it. */
public class JmsDispatchTest
{
	static final String FACTORY = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";

	static final String URL = "vm://localhost?broker.persistent=false&broker.useJmx=false&jms.trustAllPackages=true";

	@Test(timeout = 60000)
	public void sentTaskRunsOnReceiver() throws Exception
	{
		final Map init = new HashMap();
		init.put("jms-initial-context-factory", FACTORY);
		init.put("jms-provider-url", URL);
		init.put("jms-username", "timer");
		init.put("jms-password", "timer");
		init.put("connection-factory-jndi", "QueueConnectionFactory");
		init.put("queue-jndi", "dynamicQueues/component.timer");
		MessageServlet servlet = new MessageServlet();
		servlet.init(new ServletConfig() {
			public String getServletName()
			{
				return "message";
			}

			public ServletContext getServletContext()
			{
				return null;
			}

			public String getInitParameter(String name)
			{
				return (String) init.get(name);
			}

			public Enumeration getInitParameterNames()
			{
				return Collections.enumeration(init.keySet());
			}
		});
		try
		{
			IData params = new DataMap();
			params.put("$JIT_INITIAL_CONTEXT_FACTORY", FACTORY);
			params.put("$JIT_PROVIDER_URL", URL);
			params.put("$JIT_USERNAME", "timer");
			params.put("$JIT_PASSWORD", "timer");
			params.put("$JIT_CONNECTION_FACTORY_JNDI", "QueueConnectionFactory");
			params.put("$JIT_QUEUE_JNDI", "dynamicQueues/component.timer");
			params.put("$JIT_CLASS_NAME", EchoTask.class.getName());
			params.put("$id_prefix", "B");
			params.put("$task_id", "42");
			params.put("$group_name", "BATCH_GROUP");
			params.put("word", "jms-run");
			// Cleared first so that a run left by another test cannot satisfy the poll below,
			// which returns null after 15 s with no run.
			EchoTask.runs.clear();
			new JMSInternalTask().execute(params);

			IData run = (IData) EchoTask.runs.poll(15, TimeUnit.SECONDS);
			assertNotNull("task not run on the receiver", run);
			assertEquals("jms-run", run.get("word"));
			assertFalse(run.containsKey("$JIT_PASSWORD") || run.containsKey("$JIT_USERNAME"));
		}
		finally
		{
			// Destroyed in finally so the receiver stops even when an assertion fails.
			servlet.destroy();
		}
	}
}
