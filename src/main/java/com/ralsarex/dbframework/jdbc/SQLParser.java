/*
 * Builds SQL text line by line from one parameter map: addSQL keeps a line only when every :NAME
 * in it has a non-empty value in the map, and getSQL and getParam then hand the joined text and
 * the same map to a named-binding call. Positional ? marks never cause a line to be dropped.
 */
package com.ralsarex.dbframework.jdbc;

import java.util.ArrayList;
import java.util.List;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;

/**
 * 按参数拼接 SQL: addSQL 的一行中只要有一个 :NAME 在参数中不存在或为空, 这一行就不要;
 * 其余的行原样保留。执行时按名称从同一参数绑定。
 */
public class SQLParser {

	private IData param;
	private StringBuilder sql = new StringBuilder();

	public SQLParser(IData param) {
		// A null map becomes an empty DataMap, so every line containing a :NAME is dropped.
		this.param = param == null ? new DataMap() : param;
	}

	public void addSQL(String line) {
		if (line == null) {
			return;
		}
		List names = new ArrayList();
		DaoHelper.parse(line, names);
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			if (name != null && isEmpty(param.get(name))) {
				return;
			}
		}
		if (sql.length() > 0) {
			// Kept lines are joined with a single space so adjacent lines do not run together.
			sql.append(' ');
		}
		sql.append(line);
	}

	private static boolean isEmpty(Object value) {
		// An empty String[] counts as missing; a non-empty one is kept, and DaoManager binds it
		// comma-joined.
		if (value instanceof String[]) {
			return ((String[]) value).length == 0;
		}
		return value == null || "".equals(value);
	}

	public String getSQL() {
		return sql.toString();
	}

	public IData getParam() {
		return param;
	}

	public String toString() {
		return getSQL();
	}
}
