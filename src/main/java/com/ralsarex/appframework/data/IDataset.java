package com.ralsarex.appframework.data;

import java.util.List;
import java.util.Map;

import com.ralsarex.webframework.tapestry.BaseData;

/**
 * 数据集: IData 行的列表。
 */
public interface IDataset extends List {

	IData getData(int index);

	Object get(int index, String name);

	Object get(int index, String name, String defaultValue);

	/** 总记录数(分页时为全部记录数, 否则为行数) */
	int count();

	void setCount(int count);

	/** 按列展开: 列名 -> 该列各行取值的 List */
	IData toData();

	void setBaseData(BaseData pd);

	/** 列的静态值转换设置: 目标列 -> "type;column" 或 "table.key.text;column" */
	void setTransactKeys(Map transactKeys);
}
