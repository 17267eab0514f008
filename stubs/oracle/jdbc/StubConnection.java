/*
 * Stand-in for the Oracle JDBC driver: every statement is handed to an embedded H2 database
 * (MODE=Oracle). This wraps the H2 connection and its statements so every SQL text goes through
 * SqlTranslator first.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Statement;

/**
 * Proxy handler for the connection ({@link OracleConnection}) and for its statements.
 */
final class StubConnection implements InvocationHandler
{
	private final Connection conn;

	private OracleConnection proxy;

	private StubConnection(Connection conn)
	{
		this.conn = conn;
	}

	static OracleConnection wrap(Connection h2)
	{
		StubConnection h = new StubConnection(h2);
		h.proxy = (OracleConnection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
				new Class[] { OracleConnection.class }, h);
		return h.proxy;
	}

	public Object invoke(Object p, Method m, Object[] a) throws Throwable
	{
		String name = m.getName();
		if (m.getDeclaringClass() == Object.class)
			return objectMethod(p, m, a, "OracleConnection on " + conn);
		// setRemarksReporting is ignored in this stub, so REMARKS in metadata stays whatever H2
		// reports, unlike the Oracle driver, where this call switches remarks reporting on or off.
		if ("setRemarksReporting".equals(name))
			return null;
		if (("unwrap".equals(name) || "isWrapperFor".equals(name)) && ((Class) a[0]).isInstance(p))
			return "unwrap".equals(name) ? p : Boolean.TRUE;
		if ("prepareCall".equals(name))
		{
			CallableStatement call = StubCall.create(proxy, conn, (String) a[0]);
			if (call != null)
				return call;
		}
		if (("prepareStatement".equals(name) || "prepareCall".equals(name) || "nativeSQL".equals(name))
				&& a[0] instanceof String)
		{
			a = a.clone();
			a[0] = SqlTranslator.translate((String) a[0]);
		}
		Object r = call(conn, m, a);
		if ("getMetaData".equals(name))
			return oracleTypes(r, java.sql.DatabaseMetaData.class, "getColumns");
		if (r instanceof Statement)
			r = Proxy.newProxyInstance(OracleConnection.class.getClassLoader(), new Class[] { m.getReturnType() },
					new StatementHandler((Statement) r));
		return r;
	}

	/** Oracle's type names in DatabaseMetaData.getColumns: TYPE_NAME of H2's columns read as Oracle's */
	private static Object oracleTypes(final Object target, Class type, final String wrapped)
	{
		return Proxy.newProxyInstance(OracleConnection.class.getClassLoader(), new Class[] { type },
				new InvocationHandler()
				{
					public Object invoke(Object p, Method m, Object[] a) throws Throwable
					{
						Object r = call(target, m, a);
						if (m.getName().equals(wrapped))
							return oracleTypes(r, java.sql.ResultSet.class, null);
						if ("getString".equals(m.getName()) && "TYPE_NAME".equals(a[0]) && r != null)
						{
							// Only the H2 type names matched below are renamed; any other
							// TYPE_NAME comes back as H2 spells it, unlike the Oracle driver,
							// which always reports Oracle type names.
							String t = (String) r;
							if (t.startsWith("CHARACTER VARYING"))
								return "VARCHAR2";
							if (t.startsWith("CHARACTER LARGE OBJECT"))
								return "CLOB";
							if (t.startsWith("CHARACTER"))
								return "CHAR";
							if (t.startsWith("NUMERIC") || t.startsWith("DECIMAL") || t.endsWith("INT")
									|| t.startsWith("INTEGER") || t.startsWith("DECFLOAT"))
								return "NUMBER";
							if (t.startsWith("TIMESTAMP") || t.equals("DATE"))
								return "DATE";
						}
						return r;
					}
				});
	}

	static Object call(Object target, Method m, Object[] a) throws Throwable
	{
		try
		{
			return m.invoke(target, a);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}
	}

	static Object objectMethod(Object p, Method m, Object[] a, String text)
	{
		if ("equals".equals(m.getName()))
			return Boolean.valueOf(p == a[0]);
		if ("hashCode".equals(m.getName()))
			return Integer.valueOf(System.identityHashCode(p));
		return text;
	}

	/** Statement, PreparedStatement or CallableStatement: SQL given to execute/addBatch is translated */
	private final class StatementHandler implements InvocationHandler
	{
		private final Statement st;

		StatementHandler(Statement st)
		{
			this.st = st;
		}

		public Object invoke(Object p, Method m, Object[] a) throws Throwable
		{
			String name = m.getName();
			if (m.getDeclaringClass() == Object.class)
				return objectMethod(p, m, a, "Statement on " + st);
			if ("getConnection".equals(name))
				return proxy;
			if (a != null && a.length > 0 && a[0] instanceof String
					&& (name.startsWith("execute") || "addBatch".equals(name)))
			{
				a = a.clone();
				a[0] = SqlTranslator.translate((String) a[0]);
			}
			return call(st, m, a);
		}
	}
}
