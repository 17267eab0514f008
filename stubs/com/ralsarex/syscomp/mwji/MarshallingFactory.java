/*
 * Stand-in for the middleware client's marshalling factory: real, it wraps the caller's map
 * (no middleware server is involved) and converts between IData and field vectors.
 */
package com.ralsarex.syscomp.mwji;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;

public class MarshallingFactory
{
	public static Marshalling newInstance(IData data)
	{
		return new MapMarshalling(data);
	}

	public static Marshalling newInstance(Map map)
	{
		return new MapMarshalling(map);
	}

	/**
	 * 字段向量形式: 字段名 -> Vector(各行取值)。List(如 IDataset.toData() 的列)的各元素为各行,
	 * 其他值(含 null)为一行。返回新的 Map, 不改动 m。
	 */
	public static Map toVectors(Marshalling m)
	{
		Map fields = new HashMap();
		for (Iterator it = ((MapMarshalling) m).map.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			Object value = entry.getValue();
			Vector vector = new Vector();
			if (value instanceof List)
				vector.addAll((List) value);
			else
				vector.add(value);
			fields.put(entry.getKey(), vector);
		}
		return fields;
	}

	/** IData 形式: 一行的字段向量(一元素的 List)还原为其值, 其他值原样。返回新的 IData。 */
	public static IData toData(Marshalling m)
	{
		IData data = new DataMap();
		for (Iterator it = ((MapMarshalling) m).map.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			Object value = entry.getValue();
			if (value instanceof List && ((List) value).size() == 1)
				value = ((List) value).get(0);
			data.put(entry.getKey(), value);
		}
		return data;
	}

	/** 读写直达 map 的 Marshalling, 规则见 Marshalling */
	private static class MapMarshalling implements Marshalling
	{
		private Map map;

		MapMarshalling(Map map)
		{
			this.map = map;
		}

		public Object get(String name)
		{
			return map.get(name);
		}

		public void set(String name, Object value)
		{
			map.put(name, value);
		}
	}
}
