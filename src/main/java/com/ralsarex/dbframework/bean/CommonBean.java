/*
 * Builds a two-column select over a named table with optional equality filters, binds the filter
 * values by position, and runs it through BaseEntity.queryList with the caller's BaseData.
 */
package com.ralsarex.dbframework.bean;

import java.util.ArrayList;
import java.util.List;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.BaseEntity;
import com.ralsarex.webframework.tapestry.BaseData;

/**
 * 通用查询。
 */
public class CommonBean {

	/** 表的 key、name 两列, 按 key 排序 */
	public IDataset queryListByTable(BaseData pd, String table, String key, String name) throws Exception {
		return queryListByTable(pd, table, key, name, null, null);
	}

	/** 表的 key、name 两列, 条件为 columns[i] = values[i], 按 key 排序 */
	public IDataset queryListByTable(BaseData pd, String table, String key, String name, String[] columns,
			String[] values) throws Exception {
		// Only the filter values are bound; table, key, name and column names go into the SQL text
		// as given.
		StringBuilder sql = new StringBuilder("select ").append(key).append(", ").append(name).append(" from ")
				.append(table);
		List params = new ArrayList();
		// Null or empty column names are skipped, so where/and depends on whether params is empty
		// rather than on i; columns {"", "A", "B"} gives " where A = ? and B = ?".
		for (int i = 0; columns != null && i < columns.length; i++) {
			if (columns[i] == null || "".equals(columns[i])) {
				continue;
			}
			sql.append(params.isEmpty() ? " where " : " and ").append(columns[i]).append(" = ?");
			// A missing value (values null or shorter than columns) binds as null, which keeps
			// params aligned with the placeholders.
			params.add(values == null || i >= values.length ? null : values[i]);
		}
		sql.append(" order by ").append(key);
		return new BaseEntity(pd).queryList(sql.toString(), params.toArray());
	}
}
