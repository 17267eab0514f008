/*
 * A HashMap row whose typed getters convert stored values when read. Text getters go through
 * toString. The nested getters getData and getDataset accept an already typed value, a plain Map
 * or List, or JSON text parsed by Json. toString writes the map back out through Json.
 */
package com.ralsarex.appframework.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IData 的 HashMap 实现。toString() 写出 JSON {"KEY":"VALUE",...},
 * DataMap(String) 解析同样的 JSON。
 */
public class DataMap extends HashMap implements IData {

	private static final long serialVersionUID = 1L;

	public DataMap() {
	}

	public DataMap(Map map) {
		super(map);
	}

	public DataMap(String text) {
		// Json.parse builds a DataMap for object text, and its entries are copied in; array text
		// or a bare value is rejected.
		Object value = Json.parse(text);
		if (!(value instanceof Map)) {
			throw new IllegalArgumentException("not a data text: " + text);
		}
		putAll((Map) value);
	}

	public String[] getNames() {
		return (String[]) keySet().toArray(new String[0]);
	}

	public Object get(String name, Object defaultValue) {
		Object value = get(name);
		return value == null ? defaultValue : value;
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public String getString(String name, String defaultValue) {
		String value = getString(name);
		// Empty text counts as missing and takes the default.
		return value == null || "".equals(value) ? defaultValue : value;
	}

	public int getInt(String name) {
		return getInt(name, 0);
	}

	public int getInt(String name, int defaultValue) {
		String value = getString(name);
		// Blank text gives the default; other text is parsed as a trimmed integer. For example, "
		// 12 " gives 12, while "1.5" throws NumberFormatException.
		return value == null || "".equals(value.trim()) ? defaultValue : Integer.parseInt(value.trim());
	}

	public boolean getBoolean(String name) {
		String value = getString(name);
		// Only "true" in any letter case, or exactly "1", counts as true; null and anything else
		// is false.
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	public IData getData(String name) {
		Object value = get(name);
		// Only an IData is returned as stored. A plain Map is copied, and any other value is
		// parsed as JSON text.
		if (value == null || value instanceof IData) {
			return (IData) value;
		}
		if (value instanceof Map) {
			return new DataMap((Map) value);
		}
		return new DataMap(value.toString());
	}

	public IDataset getDataset(String name) {
		Object value = get(name);
		if (value == null || value instanceof IDataset) {
			return (IDataset) value;
		}
		if (value instanceof List) {
			DatasetList list = new DatasetList();
			// Rows are added as they are; a row that is a plain Map is converted later, by
			// DatasetList.getData.
			list.addAll((List) value);
			return list;
		}
		// Any other value is taken as JSON array text.
		return new DatasetList(value.toString());
	}

	public String toString() {
		StringBuilder out = new StringBuilder();
		Json.write(this, out);
		return out.toString();
	}
}
