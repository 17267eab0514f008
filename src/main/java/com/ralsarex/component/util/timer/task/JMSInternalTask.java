/*
 * Sends the task's parameter map as a JMS object message to a queue found through JNDI. execute
 * builds a JNDI environment from four $JIT_ entries in params and looks up the connection factory
 * and the queue named by two more entries. It then opens a queue connection, sends one message,
 * and closes the connection and the naming context in reverse order of opening. The result made
 * from two empty strings says nothing about the send; failures surface only as thrown exceptions.
 */
package com.ralsarex.component.util.timer.task;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.timer.Task;

import java.util.Hashtable;

import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.InitialContext;

public class JMSInternalTask extends Task
{
    public static final String PROP_INITIAL_CONTEXT_FACTORY = "$JIT_INITIAL_CONTEXT_FACTORY";

    public static final String PROP_PROVIDER_URL = "$JIT_PROVIDER_URL";

    public static final String PROP_USERNAME = "$JIT_USERNAME";

    public static final String PROP_PASSWORD = "$JIT_PASSWORD";

    public static final String PROP_CONNECTION_FACTORY_JNDI = "$JIT_CONNECTION_FACTORY_JNDI";

    public static final String PROP_QUEUE_JNDI = "$JIT_QUEUE_JNDI";

    public static final String PROP_CLASS_NAME = "$JIT_CLASS_NAME";

    public IData execute(IData params) throws Exception
    {
        Hashtable env = new Hashtable();
        // Each of these four values goes into the Hashtable as read, and Hashtable.put throws
        // NullPointerException on a null value, so a null for any of them fails before any lookup.
        env.put(Context.INITIAL_CONTEXT_FACTORY, params.get(PROP_INITIAL_CONTEXT_FACTORY));
        env.put(Context.PROVIDER_URL, params.get(PROP_PROVIDER_URL));
        env.put(Context.SECURITY_PRINCIPAL, params.get(PROP_USERNAME));
        env.put(Context.SECURITY_CREDENTIALS, params.get(PROP_PASSWORD));

        InitialContext ctx = new InitialContext(env);
        try
        {
            QueueConnectionFactory cf = (QueueConnectionFactory) ctx.lookup((String)params.get(
                    PROP_CONNECTION_FACTORY_JNDI));
            Queue queue = (Queue) ctx.lookup((String)params.get(PROP_QUEUE_JNDI));

            QueueConnection conn = cf.createQueueConnection();
            try
            {
                // The session is non-transacted with auto-acknowledge, so the send takes effect
                // without a commit.
                QueueSession session = conn.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
                QueueSender sender = session.createSender(queue);
                ObjectMessage msg = session.createObjectMessage();
                // The map is the body, with the $JIT_ connection entries but without the JNDI user
                // name and password.
                IData body = new DataMap(params);
                body.remove(PROP_USERNAME);
                body.remove(PROP_PASSWORD);
                msg.setObject(body);
                sender.send(msg);
            }
            finally
            {
                // Closing the connection also closes the session and sender created from it, so
                // they need no close of their own.
                conn.close();
            }
        }
        finally
        {
            // The context is closed in the outer finally, after the connection, so it is released
            // even when a lookup or createQueueConnection throws.
            ctx.close();
        }

        return makeResult("", "");
    }
}
