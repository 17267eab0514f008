/*
 * Turns a column-shaped reply into a row list. Each key maps either to a List of per-row values or
 * to one scalar; the longest list sets the row count, and row i takes element i of each list.
 */
package com.ralsarex.appframework.data;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 服务应答(字段 -> 各行取值的 Vector/List)按行展开成的数据集;
 * 单值字段视为一行。
 */
public class DataFmlMap extends DatasetList {

	private static final long serialVersionUID = 1L;

	public DataFmlMap(Map reply) {
		int rows = 0;
		for (Iterator it = reply.values().iterator(); it.hasNext();) {
			Object value = it.next();
			// A scalar counts as one row, and an empty map gives zero rows.
			rows = Math.max(rows, value instanceof List ? ((List) value).size() : 1);
		}
		for (int i = 0; i < rows; i++) {
			IData row = new DataMap();
			for (Iterator it = reply.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				Object value = entry.getValue();
				if (value instanceof List) {
					List column = (List) value;
					// Lists shorter than the row count pad with null, while scalars repeat on
					// every row. For example, {A:[1,2],B:x} gives {A:1,B:x} and {A:2,B:x}.
					row.put(entry.getKey(), i < column.size() ? column.get(i) : null);
				} else {
					row.put(entry.getKey(), value);
				}
			}
			add(row);
		}
	}
}
