/*
 * Stand-in for the Oracle JDBC driver: every statement is handed to an embedded H2 database
 * (MODE=Oracle). These are the Oracle built-ins H2 lacks, defined in the database as aliases.
 */
package oracle.jdbc;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Oracle functions for H2. {@link #define(Connection)} creates the aliases; {@link SqlTranslator}
 * renames the calls H2 cannot take under their Oracle name (INSTR with 4 arguments,
 * dbms_random.value, date - date, TO_DATE of a text that may be shorter than its format).
 */
public final class OracleFunctions
{
	private static final String[][] ALIASES = {
		{ "TO_NUMBER", "toNumber" },
		{ "ORA_INSTR", "instr" },
		{ "ORA_RANDOM_VALUE", "randomValue" },
		{ "ORA_DAYS_BETWEEN", "daysBetween" },
		{ "ORA_TO_DATE", "toDate" },
	};

	private static final BigDecimal DAY_MILLIS = BigDecimal.valueOf(86400000L);

	private OracleFunctions()
	{
	}

	/** creates the aliases (CREATE ALIAS IF NOT EXISTS) */
	static void define(Connection conn) throws SQLException
	{
		Statement st = conn.createStatement();
		try
		{
			for (int i = 0; i < ALIASES.length; i++)
				st.execute("CREATE ALIAS IF NOT EXISTS " + ALIASES[i][0] + " FOR '" + OracleFunctions.class.getName()
						+ "." + ALIASES[i][1] + "'");
		}
		finally
		{
			st.close();
		}
	}

	/** TO_NUMBER(x): text, number or H2 interval (as days); '' gives NULL */
	public static BigDecimal toNumber(String s)
	{
		if (s == null || s.trim().length() == 0)
			return null;
		s = s.trim();
		if (s.toUpperCase().startsWith("INTERVAL"))
			return intervalDays(s);
		return new BigDecimal(s);
	}

	private static final Pattern INTERVAL = Pattern.compile(
			"INTERVAL\\s*'(-?)(?:(\\d+) )?(\\d+)(?::(\\d+))?(?::(\\d+(?:\\.\\d+)?))?'\\s*(\\w+).*",
			Pattern.CASE_INSENSITIVE);

	/** H2 interval text (DAY, DAY TO HOUR/MINUTE/SECOND, HOUR..., MINUTE..., SECOND) -> days */
	private static BigDecimal intervalDays(String s)
	{
		Matcher m = INTERVAL.matcher(s);
		if (!m.matches())
			throw new NumberFormatException("ORA-01722: invalid number: " + s);
		// the fields from the first one named, e.g. 'D HH:MI:SS' DAY TO SECOND, 'HH:MI' HOUR TO MINUTE
		String first = m.group(6).toUpperCase();
		String[] parts = { m.group(2), m.group(3), m.group(4), m.group(5) };
		int unit = first.equals("DAY") ? 0 : first.equals("HOUR") ? 1 : first.equals("MINUTE") ? 2 : 3;
		if (parts[0] != null)
			unit = 0;
		BigDecimal[] scale = { BigDecimal.ONE, BigDecimal.valueOf(24), BigDecimal.valueOf(1440),
				BigDecimal.valueOf(86400) };
		BigDecimal days = BigDecimal.ZERO;
		for (int i = 0, u = unit; i < parts.length; i++)
		{
			if (parts[i] == null)
				continue;
			days = days.add(new BigDecimal(parts[i]).divide(scale[u], MathContext.DECIMAL128));
			u++;
		}
		if ("-".equals(m.group(1)))
			days = days.negate();
		return clean(days);
	}

	/** INSTR(str, sub, start, occurrence) as in Oracle (a negative start searches backwards) */
	public static Integer instr(String s, String sub, Integer start, Integer occurrence)
	{
		if (s == null || sub == null || start == null || occurrence == null)
			return null;
		int n = occurrence.intValue();
		if (n < 1)
			throw new IllegalArgumentException("ORA-01428: argument '" + n + "' is out of range");
		int p = start.intValue();
		if (p == 0)
			return Integer.valueOf(0);
		int from = p > 0 ? p - 1 : s.length() + p;
		while (from >= 0 && from <= s.length())
		{
			int f = p > 0 ? s.indexOf(sub, from) : s.lastIndexOf(sub, from);
			if (f < 0)
				break;
			if (--n == 0)
				return Integer.valueOf(f + 1);
			from = p > 0 ? f + 1 : f - 1;
		}
		return Integer.valueOf(0);
	}

	/** dbms_random.value: 0 &lt;= x &lt; 1 */
	public static BigDecimal randomValue()
	{
		return BigDecimal.valueOf(Math.random());
	}

	/** dbms_random.value(lo, hi): lo &lt;= x &lt; hi */
	public static BigDecimal randomValue(BigDecimal lo, BigDecimal hi)
	{
		if (lo == null || hi == null)
			return null;
		return lo.add(hi.subtract(lo).multiply(randomValue()));
	}

	/** date - date: the days between, as a decimal (Oracle's number) */
	public static BigDecimal daysBetween(Timestamp a, Timestamp b)
	{
		if (a == null || b == null)
			return null;
		return clean(BigDecimal.valueOf(a.getTime() - b.getTime()).divide(DAY_MILLIS, new MathContext(38)));
	}

	/** TO_DATE(text, format) that, as Oracle, takes a text ending before the format does */
	public static Timestamp toDate(Connection conn, String text, String fmt) throws SQLException
	{
		if (text == null || text.trim().length() == 0 || fmt == null)
			return null;
		String f = SqlTranslator.shortFormat(text, fmt);
		PreparedStatement ps = conn.prepareStatement("SELECT TO_DATE(?, ?)");
		try
		{
			ps.setString(1, text);
			ps.setString(2, f == null ? fmt : f);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getTimestamp(1);
		}
		finally
		{
			ps.close();
		}
	}

	private static BigDecimal clean(BigDecimal d)
	{
		d = d.stripTrailingZeros();
		return d.scale() < 0 ? d.setScale(0) : d;
	}
}
