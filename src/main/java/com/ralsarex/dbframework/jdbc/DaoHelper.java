/*
 * Text helpers for Oracle-style SQL: parse turns :NAME and ? placeholders into JDBC ? marks and
 * records the name of each in order, getPagingSql wraps a query in rownum bounds passed as named
 * parameters, and oper_date builds date arithmetic expressions. DaoManager and SQLParser run every
 * statement through parse, so the names list it fills is what drives binding.
 */
package com.ralsarex.dbframework.jdbc;

import java.util.List;

import com.ralsarex.appframework.data.IData;

/**
 * SQL 文本工具: 命名参数解析、分页语句、日期运算表达式。
 */
public class DaoHelper {

	/** 分页语句的参数名: 上界(含)、下界(不含) */
	public static final String PAGING_MAX = "X_PAGING_MAX";
	public static final String PAGING_MIN = "X_PAGING_MIN";

	/**
	 * Oracle rownum 分页: 取第 start+1 到第 end 行。上下界作为参数放入 param。
	 */
	public static String getPagingSql(String sql, IData param, int start, int end) {
		// The bounds go into param so they bind by name next to the caller's own names; start 20,
		// end 40 returns rows 21 to 40.
		param.put(PAGING_MAX, Integer.valueOf(end));
		param.put(PAGING_MIN, Integer.valueOf(start));
		// The inner rownum <= end filter runs before the outer test on the alias rownum_, because
		// rownum is assigned as rows are produced and cannot be tested for a lower bound directly.
		return "select * from (select row_.*, rownum rownum_ from (" + sql + ") row_ where rownum <= :"
				+ PAGING_MAX + ") where rownum_ > :" + PAGING_MIN;
	}

	/**
	 * 日期表达式加 n 个单位(DAY、HOUR、MINUTE、SECOND、MONTH、YEAR)的 SQL 表达式,
	 * 例如 oper_date("to_date(:END_DATE, 'yyyy-mm-dd')", 1, "DAY")。
	 */
	public static String oper_date(String date, int n, String unit) {
		// A null unit means days, and any unit not matched below also falls through to adding
		// whole days.
		String type = unit == null ? "DAY" : unit.toUpperCase();
		if ("MONTH".equals(type)) {
			return "add_months(" + date + ", " + n + ")";
		}
		if ("YEAR".equals(type)) {
			// Years become months: n = 2 gives add_months(date, 24).
			return "add_months(" + date + ", " + (n * 12) + ")";
		}
		if ("HOUR".equals(type)) {
			// Hours, minutes and seconds are added as fractions of a day; the .0 keeps the
			// division from being read as integer.
			return "(" + date + " + " + n + " / 24.0)";
		}
		if ("MINUTE".equals(type)) {
			return "(" + date + " + " + n + " / 1440.0)";
		}
		if ("SECOND".equals(type)) {
			return "(" + date + " + " + n + " / 86400.0)";
		}
		return "(" + date + " + " + n + ")";
	}

	/**
	 * 把 SQL 中的 :NAME 与 ? 换成 JDBC 的 ?, 依次把参数名(? 为 null)放入 names。
	 * 引号内的文字与注释不作处理。
	 */
	public static String parse(String sql, List names) {
		StringBuilder out = new StringBuilder(sql.length());
		int n = sql.length();
		int i = 0;
		while (i < n) {
			char c = sql.charAt(i);
			// Quoted text is copied unchanged. A doubled quote inside it ('') is an escape and
			// does not end the literal; an unclosed quote copies the rest of the string.
			if (c == '\'' || c == '"') {
				int j = sql.indexOf(c, i + 1);
				while (j > 0 && j + 1 < n && sql.charAt(j + 1) == c) {
					j = sql.indexOf(c, j + 2);
				}
				j = j < 0 ? n : j + 1;
				out.append(sql, i, j);
				i = j;
			} else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
				int j = sql.indexOf("*/", i + 2);
				j = j < 0 ? n : j + 2;
				out.append(sql, i, j);
				i = j;
			} else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
				// A line comment is copied up to, not including, its newline, which the next pass
				// then copies as a normal character.
				int j = sql.indexOf('\n', i);
				j = j < 0 ? n : j;
				out.append(sql, i, j);
				i = j;
			} else if (c == '?') {
				// Each ? records null, so the position in names always equals the JDBC index minus
				// one.
				names.add(null);
				out.append('?');
				i++;
			} else if (c == ':' && i + 1 < n && isNameStart(sql.charAt(i + 1))
					&& (i == 0 || sql.charAt(i - 1) != ':')) {
				int j = i + 1;
				while (j < n && isNamePart(sql.charAt(j))) {
					j++;
				}
				names.add(sql.substring(i + 1, j));
				out.append('?');
				i = j;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isNamePart(char c) {
		// After the first character a name may also contain digits, $ and #.
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
	}
}
