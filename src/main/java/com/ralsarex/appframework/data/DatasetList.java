/*
 * An ArrayList of rows with a separate total count for paging and a column-wise view. Rows may be
 * IData or plain Maps. getData copies a plain Map into a new DataMap on each read, so changes to
 * that copy do not reach the stored row.
 */
package com.ralsarex.appframework.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.ralsarex.webframework.tapestry.BaseData;

/**
 * IDataset 的 ArrayList 实现。toString() 写出 JSON [{...},{...}],
 * DatasetList(String) 解析同样的 JSON。
 */
public class DatasetList extends ArrayList implements IDataset {

	private static final long serialVersionUID = 1L;

	/**
	 * -1 means no total has been set, so count falls back to the row count.
	 */
	private int count = -1;
	private transient BaseData pd;
	private Map transactKeys;

	public DatasetList() {
	}

	public DatasetList(String text) {
		Object value = Json.parse(text);
		if (!(value instanceof List)) {
			throw new IllegalArgumentException("not a dataset text: " + text);
		}
		addAll((List) value);
	}

	public IData getData(int index) {
		Object row = get(index);
		// Any row that is neither IData nor a Map fails the cast with ClassCastException.
		return row instanceof IData ? (IData) row : new DataMap((Map) row);
	}

	public Object get(int index, String name) {
		return getData(index).get(name);
	}

	public Object get(int index, String name, String defaultValue) {
		return getData(index).get(name, defaultValue);
	}

	public int count() {
		return count < 0 ? size() : count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Builds column lists aligned by row index. A key first seen at row i is back-filled with i
	 * nulls, and after each row every column shorter than i+1 gets one null. For example, rows
	 * {A:1} and {B:2} give A=[1,null] and B=[null,2].
	 */
	public IData toData() {
		IData data = new DataMap();
		for (int i = 0; i < size(); i++) {
			IData row = getData(i);
			for (Iterator it = row.keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				List column = (List) data.get(key);
				if (column == null) {
					column = new ArrayList();
					for (int j = 0; j < i; j++) {
						column.add(null);
					}
					data.put(key, column);
				}
				column.add(row.get(key));
			}
			for (Iterator it = data.values().iterator(); it.hasNext();) {
				List column = (List) it.next();
				if (column.size() <= i) {
					column.add(null);
				}
			}
		}
		return data;
	}

	public void setBaseData(BaseData pd) {
		this.pd = pd;
	}

	public void setTransactKeys(Map transactKeys) {
		this.transactKeys = transactKeys;
	}

	public String toString() {
		StringBuilder out = new StringBuilder();
		Json.write(this, out);
		return out.toString();
	}
}
