/*
 * Stand-in for the Oracle JDBC driver: every statement is handed to an embedded H2 database
 * (MODE=Oracle) on this machine; nothing on the network is contacted.
 */
package oracle.jdbc;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.h2.tools.RunScript;

/**
 * Takes <code>jdbc:oracle:...</code> URLs. Host and port are ignored; the SID (the last ':' or '/'
 * part, e.g. <code>component</code> in <code>jdbc:oracle:thin:@localhost:1521:component</code>) names
 * the H2 file database <code>&lt;oracle.stub.dir&gt;/&lt;sid&gt;</code> (default dir
 * <code>target/db</code>). With <code>-Doracle.stub.fresh=true</code> the database is deleted before
 * its first connection in this JVM. A new database gets the Oracle functions H2 lacks
 * ({@link OracleFunctions}), then the class-path scripts <code>/schema.sql</code> and
 * <code>/seed.sql</code>. User and password are ignored.
 */
public class OracleDriver implements Driver
{
	static final String OPTIONS = ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=MONTH,DAY,VALUE;LOCK_TIMEOUT=10000;DB_CLOSE_DELAY=-1";

	/** databases made ready in this JVM */
	private static final Set ready = new HashSet();

	static
	{
		try
		{
			DriverManager.registerDriver(new OracleDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith("jdbc:oracle:");
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		File dir = new File(System.getProperty("oracle.stub.dir", "target/db")).getAbsoluteFile();
		String sid = sid(url);
		String h2 = "jdbc:h2:" + new File(dir, sid).getPath().replace('\\', '/') + OPTIONS;
		prepare(dir, sid, h2);
		return StubConnection.wrap(open(h2));
	}

	/** the last ':' or '/' part of the URL */
	static String sid(String url) throws SQLException
	{
		String s = url;
		int q = s.indexOf('?');
		if (q >= 0)
			s = s.substring(0, q);
		s = s.substring(Math.max(s.lastIndexOf(':'), s.lastIndexOf('/')) + 1).trim();
		if (!s.matches("[A-Za-z0-9_$#.-]+"))
			throw new SQLException("No SID in Oracle URL " + url);
		return s;
	}

	private static Connection open(String h2) throws SQLException
	{
		Properties p = new Properties();
		p.setProperty("user", "sa");
		p.setProperty("password", "");
		return org.h2.Driver.load().connect(h2, p);
	}

	/** first connection to a database in this JVM: fresh start, functions, schema and seed */
	private static synchronized void prepare(File dir, String sid, String h2) throws SQLException
	{
		String key = new File(dir, sid).getPath();
		if (ready.contains(key))
			return;
		if ("true".equals(System.getProperty("oracle.stub.fresh")))
			delete(dir, sid);
		boolean create = !new File(dir, sid + ".mv.db").exists();
		dir.mkdirs();
		Connection c = open(h2);
		try
		{
			OracleFunctions.define(c);
			if (create)
			{
				script(c, "/schema.sql");
				script(c, "/seed.sql");
			}
		}
		catch (SQLException e)
		{
			c.close();
			c = null;
			if (create)
				delete(dir, sid); // a half-made database would not be made again
			throw e;
		}
		finally
		{
			if (c != null)
				c.close();
		}
		ready.add(key);
	}

	private static void script(Connection c, String resource) throws SQLException
	{
		InputStream in = OracleDriver.class.getResourceAsStream(resource);
		if (in == null)
			return;
		try
		{
			RunScript.execute(c, new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		catch (SQLException e)
		{
			SQLException x = new SQLException(resource + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode());
			x.initCause(e);
			throw x;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (java.io.IOException e)
			{
			}
		}
	}

	private static void delete(File dir, String sid)
	{
		String[] ext = { ".mv.db", ".trace.db", ".lock.db", ".h2.db", ".tempFile" };
		for (int i = 0; i < ext.length; i++)
			new File(dir, sid + ext[i]).delete();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
