/*
 * Stand-in for the Oracle JDBC driver: every statement is handed to an embedded H2 database
 * (MODE=Oracle). This class rewrites the Oracle-only SQL the application uses into SQL H2 runs.
 */
package oracle.jdbc;

import java.util.ArrayList;
import java.util.List;

/**
 * Oracle SQL -> H2 SQL. Handles only what the application's SQL needs and H2 lacks:
 * <ul>
 * <li>(+) outer joins -> LEFT JOIN ... ON</li>
 * <li>SELECT ... FROM DUAL CONNECT BY &lt;cond on LEVEL/ROWNUM&gt; -> SYSTEM_RANGE</li>
 * <li>INSTR with 4 arguments -> ORA_INSTR; dbms_random.value -> ORA_RANDOM_VALUE</li>
 * <li>date - date -> ORA_DAYS_BETWEEN (days as a decimal, as Oracle gives)</li>
 * <li>TO_DATE whose text is shorter than the format: a literal gets a shorter format; a bound or
 * column text with a format that has a time part goes to ORA_TO_DATE</li>
 * <li>? / (24*60): decimal division instead of H2's integer division</li>
 * </ul>
 * A statement without any of these comes back unchanged (the same String).
 */
public final class SqlTranslator
{
	/** rows scanned for a CONNECT BY whose bound is not a plain number */
	private static final int CONNECT_BY_MAX = 100000;

	private static final String LEVEL_EXPR = "CAST(CONNECT_BY_ROWS.X AS INT)";

	private SqlTranslator()
	{
	}

	public static String translate(String sql)
	{
		if (sql == null)
			return null;
		try
		{
			String s = sql;
			if (s.indexOf('+') >= 0)
				s = outerJoins(s);
			if (s.toUpperCase().indexOf("CONNECT") >= 0)
				s = connectBy(s);
			s = functions(s);
			if (s.indexOf('-') >= 0)
				s = dateDiffs(s);
			return s;
		}
		catch (RuntimeException e)
		{
			// a form not foreseen here: let H2 report on the original text
			return sql;
		}
	}

	// ------------------------------------------------------------------ (+) outer joins

	static String outerJoins(String sql)
	{
		for (int guard = 0; guard < 100; guard++)
		{
			Lexed x = new Lexed(sql);
			int k = -1;
			for (int i = 0; i < x.n; i++)
				if (x.t[i].type == OUTER)
				{
					k = i;
					break;
				}
			if (k < 0)
				return sql;
			int[] seg = x.segment(k);
			String block = outerBlock(x, seg[0], seg[1]);
			if (block == null)
				return sql;
			sql = sql.substring(0, x.t[seg[0]].start) + block + sql.substring(x.t[seg[1] - 1].end);
		}
		return sql;
	}

	/** rewrites one query block (tokens s..e-1, starting with SELECT) that has (+) in its WHERE */
	private static String outerBlock(Lexed x, int s, int e)
	{
		if (!x.word(s, "SELECT"))
			return null;
		int d0 = x.depth[s];
		int own = x.owner[s];
		int from = -1, where = -1, wend = e;
		for (int i = s; i < e; i++)
		{
			if (x.depth[i] != d0)
				continue;
			if (from < 0 && x.word(i, "FROM"))
				from = i;
			else if (from >= 0 && where < 0 && x.word(i, "WHERE"))
				where = i;
			else if (where >= 0 && (x.word(i, "GROUP") || x.word(i, "ORDER") || x.word(i, "HAVING")
					|| x.word(i, "CONNECT") || x.word(i, "START") || x.word(i, "FOR")))
			{
				wend = i;
				break;
			}
		}
		if (from < 0 || where < 0)
			return null;

		// FROM items, split at top-level commas
		List items = new ArrayList(); // int[]{first, last}
		List aliases = new ArrayList();
		int a = from + 1;
		for (int i = from + 1; i <= where; i++)
		{
			if (i == where || (x.depth[i] == d0 && x.punct(i, ',')))
			{
				if (a > i - 1)
					return null;
				for (int j = a; j < i; j++)
					if (x.depth[j] == d0 && x.word(j, "JOIN"))
						return null;
				items.add(new int[] { a, i - 1 });
				aliases.add(x.t[i - 1].type == WORD ? x.name(i - 1) : null);
				a = i + 1;
			}
		}

		// WHERE conjuncts, split at top-level AND (not the AND of BETWEEN)
		List conj = new ArrayList();
		boolean between = false;
		a = where + 1;
		for (int i = where + 1; i <= wend; i++)
		{
			if (i == wend)
			{
				if (a > i - 1)
					return null;
				conj.add(new int[] { a, i - 1 });
			}
			else if (x.depth[i] == d0)
			{
				if (x.word(i, "OR"))
					return null;
				if (x.word(i, "BETWEEN"))
					between = true;
				else if (x.word(i, "AND"))
				{
					if (between)
						between = false;
					else
					{
						if (a > i - 1)
							return null;
						conj.add(new int[] { a, i - 1 });
						a = i + 1;
					}
				}
			}
		}

		// conditions of each outer table (by item index), their dependencies, and the rest
		int ni = items.size();
		List[] on = new List[ni];
		boolean[][] dep = new boolean[ni][ni];
		List rest = new ArrayList();
		for (int c = 0; c < conj.size(); c++)
		{
			int[] r = (int[]) conj.get(c);
			String outer = null;
			for (int i = r[0]; i <= r[1]; i++)
			{
				if (x.t[i].type != OUTER || x.owner[i] != own)
					continue;
				if (i < 3 || x.t[i - 1].type != WORD || !x.punct(i - 2, '.') || x.t[i - 3].type != WORD)
					return null;
				String al = x.name(i - 3);
				if (outer != null && !outer.equals(al))
					return null;
				outer = al;
			}
			if (outer == null)
			{
				rest.add(x.text(r[0], r[1]));
				continue;
			}
			int oi = aliases.indexOf(outer);
			if (oi < 0)
				return null;
			if (on[oi] == null)
				on[oi] = new ArrayList();
			// the condition without its (+) markers
			StringBuffer sb = new StringBuffer();
			int pos = x.t[r[0]].start;
			for (int i = r[0]; i <= r[1]; i++)
				if (x.t[i].type == OUTER && x.owner[i] == own)
				{
					sb.append(x.sql.substring(pos, x.t[i].start));
					pos = x.t[i].end;
				}
			sb.append(x.sql.substring(pos, x.t[r[1]].end));
			on[oi].add(sb.toString().trim());
			for (int i = r[0]; i + 1 <= r[1]; i++)
				if (x.owner[i] == own && x.t[i].type == WORD && x.punct(i + 1, '.'))
				{
					int j = aliases.indexOf(x.name(i));
					if (j >= 0 && j != oi)
						dep[oi][j] = true;
				}
		}

		// preserved tables first (in their order), then the outer ones once what they refer to is placed
		StringBuffer f = new StringBuffer("FROM ");
		boolean[] placed = new boolean[ni];
		int np = 0;
		for (int i = 0; i < ni; i++)
			if (on[i] == null)
			{
				if (np++ > 0)
					f.append(" CROSS JOIN ");
				f.append(itemText(x, (int[]) items.get(i)));
				placed[i] = true;
			}
		if (np == 0)
			return null;
		for (int left = ni - np; left > 0; left--)
		{
			int pick = -1;
			for (int i = 0; i < ni && pick < 0; i++)
			{
				if (placed[i])
					continue;
				boolean ok = true;
				for (int j = 0; j < ni; j++)
					if (dep[i][j] && !placed[j])
						ok = false;
				if (ok)
					pick = i;
			}
			if (pick < 0)
				return null;
			placed[pick] = true;
			f.append(" LEFT JOIN ").append(itemText(x, (int[]) items.get(pick))).append(" ON ");
			for (int c = 0; c < on[pick].size(); c++)
				f.append(c > 0 ? " AND " : "").append(on[pick].get(c));
		}

		StringBuffer out = new StringBuffer();
		out.append(x.sql.substring(x.t[s].start, x.t[from].start));
		out.append(f);
		for (int c = 0; c < rest.size(); c++)
			out.append(c == 0 ? " WHERE " : " AND ").append(rest.get(c));
		if (wend < e)
			out.append(' ').append(x.sql.substring(x.t[wend].start, x.t[e - 1].end));
		return out.toString();
	}

	private static String itemText(Lexed x, int[] r)
	{
		return x.text(r[0], r[1]);
	}

	// ------------------------------------------------------------------ CONNECT BY row generators

	static String connectBy(String sql)
	{
		for (int guard = 0; guard < 20; guard++)
		{
			Lexed x = new Lexed(sql);
			int k = -1;
			for (int i = 0; i + 1 < x.n; i++)
				if (x.word(i, "CONNECT") && x.word(i + 1, "BY"))
				{
					k = i;
					break;
				}
			if (k < 0)
				return sql;
			int[] seg = x.segment(k);
			String block = connectByBlock(x, seg[0], seg[1], k);
			if (block == null)
				return sql;
			sql = sql.substring(0, x.t[seg[0]].start) + block + sql.substring(x.t[seg[1] - 1].end);
		}
		return sql;
	}

	/** SELECT list FROM DUAL [WHERE w] CONNECT BY cond [ORDER BY ...] */
	private static String connectByBlock(Lexed x, int s, int e, int cb)
	{
		if (!x.word(s, "SELECT"))
			return null;
		int d0 = x.depth[s];
		int from = -1, where = -1, cend = e;
		for (int i = s; i < e; i++)
		{
			if (x.depth[i] != d0)
				continue;
			if (from < 0 && x.word(i, "FROM"))
				from = i;
			else if (from >= 0 && i < cb && x.word(i, "WHERE"))
				where = i;
			else if (x.word(i, "START"))
				return null;
			else if (i > cb && (x.word(i, "ORDER") || x.word(i, "GROUP")))
			{
				cend = i;
				break;
			}
		}
		int fromEnd = where >= 0 ? where : cb;
		if (from < 0 || fromEnd != from + 2 || !x.word(from + 1, "DUAL") || cb + 2 >= cend)
			return null;

		String range;
		String cond = null;
		int c0 = cb + 2, c1 = cend - 1;
		if (c1 - c0 >= 2 && (x.word(c0, "LEVEL") || x.word(c0, "ROWNUM")) && x.punct(c0 + 1, '<')
				&& x.t[c1].type == NUMBER && x.t[c1].text.matches("\\d+")
				&& (c1 == c0 + 2 || (c1 == c0 + 3 && x.punct(c0 + 2, '='))))
		{
			long max = Long.parseLong(x.t[c1].text) - (c1 == c0 + 2 ? 1 : 0);
			range = "SYSTEM_RANGE(1, " + Math.max(max, 1) + ")";
		}
		else
		{
			range = "SYSTEM_RANGE(1, " + CONNECT_BY_MAX + ")";
			// Oracle always gives level 1; further levels while the condition holds
			cond = "(CONNECT_BY_ROWS.X = 1 OR (" + withLevel(x, c0, c1, true) + "))";
		}
		StringBuffer out = new StringBuffer();
		out.append(withLevel(x, s, from - 1, false));
		out.append(" FROM ").append(range).append(" CONNECT_BY_ROWS");
		if (where >= 0)
		{
			out.append(" WHERE (").append(withLevel(x, where + 1, cb - 1, false)).append(')');
			if (cond != null)
				out.append(" AND ").append(cond);
		}
		else if (cond != null)
			out.append(" WHERE ").append(cond);
		if (cend < e)
			out.append(' ').append(x.sql.substring(x.t[cend].start, x.t[e - 1].end));
		return out.toString();
	}

	/** text of tokens a..b with LEVEL (and ROWNUM if asked) replaced by the generated row number */
	private static String withLevel(Lexed x, int a, int b, boolean rownum)
	{
		StringBuffer sb = new StringBuffer();
		int pos = x.t[a].start;
		for (int i = a; i <= b; i++)
		{
			boolean lv = x.word(i, "LEVEL") || (rownum && x.word(i, "ROWNUM"));
			if (lv && (i == 0 || !x.punct(i - 1, '.')) && !x.punct(i + 1, '('))
			{
				sb.append(x.sql.substring(pos, x.t[i].start)).append(LEVEL_EXPR);
				pos = x.t[i].end;
			}
		}
		sb.append(x.sql.substring(pos, x.t[b].end));
		return sb.toString();
	}

	// ------------------------------------------------------------------ functions and literals

	static String functions(String sql)
	{
		String up = sql.toUpperCase();
		if (up.indexOf("INSTR") < 0 && up.indexOf("DBMS_RANDOM") < 0 && up.indexOf("TO_DATE") < 0
				&& (sql.indexOf('?') < 0 || sql.indexOf('/') < 0))
			return sql;
		Lexed x = new Lexed(sql);
		List edits = new ArrayList(); // Object[]{Integer start, Integer end, String text}
		for (int i = 0; i < x.n; i++)
		{
			Tok t = x.t[i];
			boolean call = x.punct(i + 1, '(') && !(i > 0 && x.punct(i - 1, '.'));
			if (call && x.word(i, "INSTR") && commas(x, i + 1) == 3)
				edits.add(new Object[] { Integer.valueOf(t.start), Integer.valueOf(t.end), "ORA_INSTR" });
			else if (x.word(i, "DBMS_RANDOM") && x.punct(i + 1, '.') && x.word(i + 2, "VALUE"))
				edits.add(new Object[] { Integer.valueOf(t.start), Integer.valueOf(x.t[i + 2].end),
						x.punct(i + 3, '(') ? "ORA_RANDOM_VALUE" : "ORA_RANDOM_VALUE()" });
			else if (call && x.word(i, "TO_DATE") && i + 5 < x.n && x.t[i + 2].type == STRING && x.punct(i + 3, ',')
					&& x.t[i + 4].type == STRING && x.punct(i + 5, ')'))
			{
				String fmt = shortFormat(literal(x.t[i + 2].text), literal(x.t[i + 4].text));
				if (fmt != null)
					edits.add(new Object[] { Integer.valueOf(x.t[i + 4].start), Integer.valueOf(x.t[i + 4].end),
							"'" + fmt.replaceAll("'", "''") + "'" });
			}
			else if (call && x.word(i, "TO_DATE") && x.t[i + 2].type != STRING && commas(x, i + 1) == 1
					&& x.t[x.match[i + 1] - 1].type == STRING && x.punct(x.match[i + 1] - 2, ',')
					&& x.t[x.match[i + 1] - 1].up.indexOf("HH") >= 0)
				// a bound or column text may stop before the time part, which H2 rejects
				edits.add(new Object[] { Integer.valueOf(t.start), Integer.valueOf(t.end), "ORA_TO_DATE" });
			else if (t.type == PARAM && x.punct(i + 1, '/'))
			{
				// Oracle divides as decimals; H2 would divide the integers
				int num = -1;
				if (isInt(x, i + 2))
					num = i + 2;
				else if (x.punct(i + 2, '(') && isInt(x, i + 3) && x.punct(i + 4, '*') && isInt(x, i + 5)
						&& x.punct(i + 6, ')'))
					num = i + 5;
				if (num > 0)
					edits.add(new Object[] { Integer.valueOf(x.t[num].start), Integer.valueOf(x.t[num].end),
							x.t[num].text + ".0" });
			}
		}
		if (edits.isEmpty())
			return sql;
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		for (int i = 0; i < edits.size(); i++)
		{
			Object[] ed = (Object[]) edits.get(i);
			sb.append(sql.substring(pos, ((Integer) ed[0]).intValue())).append(ed[2]);
			pos = ((Integer) ed[1]).intValue();
		}
		sb.append(sql.substring(pos));
		return sb.toString();
	}

	private static boolean isInt(Lexed x, int i)
	{
		return i < x.n && x.t[i].type == NUMBER && x.t[i].text.matches("\\d+");
	}

	/** number of top-level commas inside the parenthesis at token p */
	private static int commas(Lexed x, int p)
	{
		int c = 0;
		int end = x.match[p];
		for (int i = p + 1; i < end; i++)
			if (x.depth[i] == x.depth[p] + 1 && x.punct(i, ','))
				c++;
		return c;
	}

	private static String literal(String quoted)
	{
		return quoted.substring(1, quoted.length() - 1).replaceAll("''", "'");
	}

	/** the format cut to as many fields as the text has, or null when the text fills it */
	static String shortFormat(String text, String fmt)
	{
		if (text.trim().length() == 0)
			return null;
		int tf = text.trim().split("[^0-9A-Za-z]+").length;
		String f = fmt.trim();
		int fields = 0;
		boolean in = false;
		for (int i = 0; i < f.length(); i++)
		{
			boolean an = Character.isLetterOrDigit(f.charAt(i));
			if (an && !in)
			{
				if (fields == tf)
					return f.substring(0, i).replaceAll("[^0-9A-Za-z]+$", "");
				fields++;
			}
			in = an;
		}
		return null;
	}

	// ------------------------------------------------------------------ date - date

	static String dateDiffs(String sql)
	{
		for (int guard = 0; guard < 50; guard++)
		{
			Lexed x = new Lexed(sql);
			boolean done = true;
			for (int i = 1; i + 1 < x.n; i++)
			{
				if (!x.punct(i, '-'))
					continue;
				int la = leftStart(x, i - 1);
				int rb = primaryEnd(x, i + 1);
				if (la < 0 || rb < 0 || !dateish(x, la, i - 1) || !dateish(x, i + 1, rb))
					continue;
				sql = sql.substring(0, x.t[la].start) + "ORA_DAYS_BETWEEN(" + x.text(la, i - 1) + ", "
						+ x.text(i + 1, rb) + ")" + sql.substring(x.t[rb].end);
				done = false;
				break;
			}
			if (done)
				return sql;
		}
		return sql;
	}

	/** first token of the primary expression ending at token j */
	private static int leftStart(Lexed x, int j)
	{
		if (x.punct(j, ')'))
		{
			int o = x.match[j];
			if (o > 0 && x.t[o - 1].type == WORD && !isKeyword(x.t[o - 1].up))
				return qualifiedStart(x, o - 1);
			return o;
		}
		if (x.t[j].type == WORD)
			return qualifiedStart(x, j);
		return -1;
	}

	private static int qualifiedStart(Lexed x, int j)
	{
		while (j >= 2 && x.punct(j - 1, '.') && x.t[j - 2].type == WORD)
			j -= 2;
		return j;
	}

	/** last token of the primary expression starting at token j */
	private static int primaryEnd(Lexed x, int j)
	{
		if (j >= x.n)
			return -1;
		if (x.punct(j, '('))
			return x.match[j];
		if (x.t[j].type != WORD)
			return -1;
		int k = j;
		while (k + 2 < x.n && x.punct(k + 1, '.') && x.t[k + 2].type == WORD)
			k += 2;
		if (x.punct(k + 1, '('))
			return x.match[k + 1];
		return k;
	}

	/** true when tokens a..b are one primary that gives a date (by its name) */
	private static boolean dateish(Lexed x, int a, int b)
	{
		if (a > b || b < 0 || b >= x.n)
			return false;
		if (x.punct(a, '('))
			return x.match[a] == b && primaryEnd(x, a + 1) == b - 1 && dateish(x, a + 1, b - 1);
		if (x.t[a].type != WORD)
			return false;
		if (!x.punct(b, ')'))
		{
			String w = x.t[b].up;
			return w.equals("SYSDATE") || w.equals("SYSTIMESTAMP") || w.equals("CURRENT_DATE")
					|| w.equals("CURRENT_TIMESTAMP") || w.endsWith("_TIME") || w.endsWith("_DATE");
		}
		int open = x.match[b];
		String fn = x.t[open - 1].up;
		if (fn.equals("TO_DATE") || fn.equals("ORA_TO_DATE") || fn.equals("TO_TIMESTAMP"))
			return true;
		// these give a date when their first argument is one; NVL and the like when any is one
		boolean any = fn.equals("NVL") || fn.equals("COALESCE") || fn.equals("GREATEST") || fn.equals("LEAST");
		if (!(any || fn.equals("TRUNC") || fn.equals("MAX") || fn.equals("MIN") || fn.equals("ROUND")
				|| fn.equals("ADD_MONTHS") || fn.equals("LAST_DAY")))
			return false;
		for (int p = open + 1; p < b;)
		{
			int q = p;
			while (q < b && !(x.depth[q] == x.depth[open] + 1 && x.punct(q, ',')))
				q++;
			if (primaryEnd(x, p) == q - 1 && dateish(x, p, q - 1))
				return true;
			if (!any)
				return false;
			p = q + 1;
		}
		return false;
	}

	private static boolean isKeyword(String w)
	{
		return w.equals("AND") || w.equals("OR") || w.equals("NOT") || w.equals("IN") || w.equals("EXISTS")
				|| w.equals("SELECT") || w.equals("WHERE") || w.equals("FROM") || w.equals("ON") || w.equals("THEN")
				|| w.equals("WHEN") || w.equals("ELSE") || w.equals("AS") || w.equals("VALUES");
	}

	// ------------------------------------------------------------------ tokens

	static final int WORD = 1, STRING = 2, NUMBER = 3, PUNCT = 4, OUTER = 5, PARAM = 6;

	static final class Tok
	{
		int type;
		int start;
		int end;
		String text;
		String up;
	}

	/** the tokens of one SQL text (comments left out), with parenthesis depth and query nesting */
	static final class Lexed
	{
		final String sql;
		Tok[] t;
		int n;
		int[] depth;
		int[] match;
		/** index of the '(' opening the subquery a token is in, or -1 for the outermost query */
		int[] owner;

		Lexed(String sql)
		{
			this.sql = sql;
			List list = new ArrayList();
			int len = sql.length();
			int i = 0;
			while (i < len)
			{
				char c = sql.charAt(i);
				if (Character.isWhitespace(c))
				{
					i++;
					continue;
				}
				if (c == '-' && i + 1 < len && sql.charAt(i + 1) == '-')
				{
					int e = sql.indexOf('\n', i);
					i = e < 0 ? len : e + 1;
					continue;
				}
				if (c == '/' && i + 1 < len && sql.charAt(i + 1) == '*')
				{
					int e = sql.indexOf("*/", i + 2);
					i = e < 0 ? len : e + 2;
					continue;
				}
				Tok t = new Tok();
				t.start = i;
				if (c == '\'')
				{
					i++;
					while (i < len)
					{
						if (sql.charAt(i) == '\'')
						{
							if (i + 1 < len && sql.charAt(i + 1) == '\'')
								i += 2;
							else
							{
								i++;
								break;
							}
						}
						else
							i++;
					}
					t.type = STRING;
				}
				else if (c == '"')
				{
					int e = sql.indexOf('"', i + 1);
					i = e < 0 ? len : e + 1;
					t.type = WORD;
				}
				else if (Character.isLetter(c) || c == '_')
				{
					while (i < len && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#".indexOf(sql.charAt(i)) >= 0))
						i++;
					t.type = WORD;
				}
				else if (Character.isDigit(c) || (c == '.' && i + 1 < len && Character.isDigit(sql.charAt(i + 1))))
				{
					while (i < len && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.'))
						i++;
					t.type = NUMBER;
				}
				else if (c == '?')
				{
					i++;
					t.type = PARAM;
				}
				else
				{
					i++;
					t.type = PUNCT;
					if (c == '(')
					{
						int j = skipSpace(sql, i);
						if (j < len && sql.charAt(j) == '+')
						{
							j = skipSpace(sql, j + 1);
							if (j < len && sql.charAt(j) == ')')
							{
								i = j + 1;
								t.type = OUTER;
							}
						}
					}
				}
				t.end = i;
				t.text = sql.substring(t.start, t.end);
				t.up = t.text.toUpperCase();
				list.add(t);
			}
			n = list.size();
			t = (Tok[]) list.toArray(new Tok[n]);
			depth = new int[n];
			match = new int[n];
			owner = new int[n];
			int[] stack = new int[n + 1];
			int[] owners = new int[n + 1];
			int sp = 0;
			int cur = -1;
			for (int k = 0; k < n; k++)
			{
				match[k] = -1;
				if (punct(k, ')') && sp > 0)
				{
					sp--;
					match[k] = stack[sp];
					match[stack[sp]] = k;
					cur = sp > 0 ? owners[sp - 1] : -1;
				}
				depth[k] = sp;
				owner[k] = cur;
				if (punct(k, '('))
				{
					if (word(k + 1, "SELECT") || word(k + 1, "WITH"))
						cur = k;
					stack[sp] = k;
					owners[sp] = cur;
					sp++;
				}
			}
		}

		boolean word(int i, String w)
		{
			return i >= 0 && i < n && t[i].type == WORD && t[i].up.equals(w);
		}

		boolean punct(int i, char c)
		{
			return i >= 0 && i < n && t[i].type == PUNCT && t[i].text.charAt(0) == c;
		}

		/** upper-case identifier, quotes removed */
		String name(int i)
		{
			String s = t[i].text;
			if (s.startsWith("\""))
				return s.substring(1, s.length() - 1);
			return t[i].up;
		}

		String text(int a, int b)
		{
			return sql.substring(t[a].start, t[b].end);
		}

		/** token range [start, end) of the query block (between set operators) holding token k */
		int[] segment(int k)
		{
			int open = owner[k];
			int bs = open < 0 ? 0 : open + 1;
			int be = open < 0 ? n : match[open];
			int d0 = open < 0 ? 0 : depth[open] + 1;
			int ss = bs, se = be;
			for (int i = bs; i < be; i++)
			{
				if (depth[i] != d0
						|| !(word(i, "UNION") || word(i, "MINUS") || word(i, "INTERSECT") || word(i, "EXCEPT")))
					continue;
				if (i < k)
				{
					ss = i + 1;
					if (word(ss, "ALL") || word(ss, "DISTINCT"))
						ss++;
				}
				else
				{
					se = i;
					break;
				}
			}
			// INSERT INTO t SELECT ...: the query starts at its SELECT
			for (int i = ss; i < k && !word(ss, "SELECT"); i++)
				if (depth[i] == d0 && word(i, "SELECT"))
					ss = i;
			return new int[] { ss, se };
		}
	}

	private static int skipSpace(String s, int i)
	{
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
		return i;
	}
}
