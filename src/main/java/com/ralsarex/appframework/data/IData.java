/*
 * Describes a row as a Map keyed by field name. Its getters return a default, or convert the
 * stored value to text, a number, a flag, or a nested row or row list.
 */
package com.ralsarex.appframework.data;

import java.io.Serializable;
import java.util.Map;

/**
 * 数据对象: 以字段名为键的一行数据。
 */
public interface IData extends Map, Serializable {

	String[] getNames();

	Object get(String name, Object defaultValue);

	String getString(String name);

	String getString(String name, String defaultValue);

	int getInt(String name);

	int getInt(String name, int defaultValue);

	boolean getBoolean(String name);

	IData getData(String name);

	IDataset getDataset(String name);
}
