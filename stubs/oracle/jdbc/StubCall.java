/*
 * Stand-in for the Oracle JDBC driver: every statement is handed to an embedded H2 database
 * (MODE=Oracle). H2 has no OUT parameters; this CallableStatement supplies them.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>{call name(?,?,...)}</code>. Setters and registerOutParameter are kept until execute. Then
 * <code>CALL name(&lt;the IN arguments&gt;)</code> runs on H2. A procedure with OUT parameters is an H2
 * alias that takes the IN parameters in order and returns the OUT values in order as an array
 * (declare the Java method <code>String[]</code>; H2 2.2 cannot return <code>Object[]</code> holding
 * strings); getString(i)/getObject(i)/getInt(i)... then read the OUT index i from that array.
 */
final class StubCall implements InvocationHandler
{
	private static final Pattern CALL = Pattern.compile(
			"\\s*\\{\\s*call\\s+([A-Za-z_][\\w$#.]*)\\s*(?:\\((.*)\\))?\\s*\\}\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final OracleConnection owner;

	private final Connection conn;

	private final String name;

	private final List args;

	/** parameter index -> Object[]{Method, Object[] args} of the last setter */
	private final Map params = new HashMap();

	/** statement settings (setQueryTimeout ...) made before the H2 statement exists */
	private final List settings = new ArrayList();

	private final TreeSet outs = new TreeSet();

	/** OUT index -> value after execute */
	private Map outValues;

	private boolean lastNull;

	private boolean closed;

	private CallableStatement real;

	private StubCall(OracleConnection owner, Connection conn, String name, List args)
	{
		this.owner = owner;
		this.conn = conn;
		this.name = name;
		this.args = args;
	}

	/** the wrapper for a {call ...} text, or null for any other SQL */
	static CallableStatement create(OracleConnection owner, Connection conn, String sql)
	{
		Matcher m = sql == null ? null : CALL.matcher(sql);
		if (m == null || !m.matches())
			return null;
		List args = new ArrayList();
		String list = m.group(2);
		if (list != null && list.trim().length() > 0)
		{
			int depth = 0, from = 0;
			boolean quote = false;
			for (int i = 0; i <= list.length(); i++)
			{
				char c = i < list.length() ? list.charAt(i) : ',';
				if (c == '\'')
					quote = !quote;
				else if (!quote && c == '(')
					depth++;
				else if (!quote && c == ')')
					depth--;
				else if (!quote && depth == 0 && c == ',')
				{
					args.add(list.substring(from, i).trim());
					from = i + 1;
				}
			}
		}
		StubCall h = new StubCall(owner, conn, m.group(1), args);
		return (CallableStatement) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
				new Class[] { CallableStatement.class }, h);
	}

	public Object invoke(Object p, Method m, Object[] a) throws Throwable
	{
		String n = m.getName();
		Class dc = m.getDeclaringClass();
		if (dc == Object.class)
			return StubConnection.objectMethod(p, m, a, "{call " + name + "} on " + conn);
		if ("registerOutParameter".equals(n) && a[0] instanceof Integer)
		{
			outs.add(a[0]);
			return null;
		}
		if (n.startsWith("set") && (dc == PreparedStatement.class || dc == CallableStatement.class)
				&& a != null && a.length >= 2 && a[0] instanceof Integer)
		{
			params.put(a[0], new Object[] { m, a });
			return null;
		}
		if ("clearParameters".equals(n))
		{
			params.clear();
			return null;
		}
		if ((n.equals("execute") || n.equals("executeUpdate") || n.equals("executeQuery")) && (a == null || a.length == 0))
		{
			run();
			if (n.equals("execute"))
				return Boolean.FALSE;
			if (n.equals("executeUpdate"))
				return Integer.valueOf(0);
			return real.getResultSet();
		}
		if (n.startsWith("get") && dc == CallableStatement.class && a != null && a[0] instanceof Integer)
			return out((Integer) a[0], m.getReturnType());
		if ("wasNull".equals(n))
			return Boolean.valueOf(lastNull);
		if ("getConnection".equals(n))
			return owner;
		if ("close".equals(n))
		{
			closed = true;
			if (real != null)
				real.close();
			return null;
		}
		if ("isClosed".equals(n))
			return Boolean.valueOf(closed);
		if (real != null)
			return StubConnection.call(real, m, a);
		if (m.getReturnType() == void.class)
		{
			settings.add(new Object[] { m, a });
			return null;
		}
		if (m.getReturnType() == boolean.class)
			return Boolean.FALSE;
		if (m.getReturnType() == int.class)
			return Integer.valueOf(0);
		if (m.getReturnType() == long.class)
			return Long.valueOf(0);
		return null;
	}

	/** runs CALL name(IN arguments) and keeps the OUT values */
	private void run() throws Throwable
	{
		if (real != null)
			real.close();
		real = null;
		outValues = null;
		StringBuffer sql = new StringBuffer("CALL ").append(name).append('(');
		Map index = new HashMap(); // original ? index -> index in the H2 call
		int q = 0, next = 1, written = 0;
		for (int i = 0; i < args.size(); i++)
		{
			String arg = (String) args.get(i);
			if ("?".equals(arg))
			{
				q++;
				if (outs.contains(Integer.valueOf(q)))
					continue;
				index.put(Integer.valueOf(q), Integer.valueOf(next++));
			}
			sql.append(written++ > 0 ? ", " : "").append(arg);
		}
		sql.append(')');
		real = conn.prepareCall(SqlTranslator.translate(sql.toString()));
		for (Iterator it = settings.iterator(); it.hasNext();)
		{
			Object[] s = (Object[]) it.next();
			StubConnection.call(real, (Method) s[0], (Object[]) s[1]);
		}
		for (Iterator it = new TreeMap(params).entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			if (outs.contains(e.getKey()))
				continue; // an IN OUT value: the alias takes IN parameters only
			Integer to = (Integer) index.get(e.getKey());
			if (to == null)
				throw new SQLException("Invalid parameter index " + e.getKey() + " for " + name);
			Object[] s = (Object[]) e.getValue();
			Object[] sa = ((Object[]) s[1]).clone();
			sa[0] = to;
			StubConnection.call(real, (Method) s[0], sa);
		}
		boolean rs = real.execute();
		if (outs.isEmpty())
			return;
		Object v = null;
		if (rs)
		{
			ResultSet r = real.getResultSet();
			if (r.next())
				v = r.getObject(1);
			r.close();
		}
		Object[] vals;
		if (v instanceof Array)
			vals = (Object[]) ((Array) v).getArray();
		else if (v instanceof Object[])
			vals = (Object[]) v;
		else
			vals = new Object[] { v };
		outValues = new HashMap();
		int j = 0;
		for (Iterator it = outs.iterator(); it.hasNext(); j++)
			outValues.put(it.next(), j < vals.length ? vals[j] : null);
	}

	/** an OUT value as the getter's type */
	private Object out(Integer i, Class type) throws SQLException
	{
		if (outValues == null || !outValues.containsKey(i))
			throw new SQLException("Parameter " + i + " of " + name + " is not a registered OUT parameter, or the call has not run");
		Object v = outValues.get(i);
		lastNull = v == null;
		if (type == Object.class || (v != null && type.isInstance(v)))
			return v;
		if (type == String.class)
			return v == null ? null : v.toString();
		if (type == boolean.class)
			return Boolean.valueOf(v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString())));
		if (type == Timestamp.class)
			return v == null ? null : Timestamp.valueOf(v.toString());
		BigDecimal d = v == null ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
		if (type == BigDecimal.class)
			return v == null ? null : d;
		if (type == int.class)
			return Integer.valueOf(d.intValue());
		if (type == long.class)
			return Long.valueOf(d.longValue());
		if (type == double.class)
			return Double.valueOf(d.doubleValue());
		if (type == float.class)
			return Float.valueOf(d.floatValue());
		if (type == short.class)
			return Short.valueOf(d.shortValue());
		if (type == byte.class)
			return Byte.valueOf(d.byteValue());
		throw new SQLException("OUT parameter " + i + " of " + name + " cannot be read as " + type.getName());
	}
}
