/*
 * An ArrayList of positional bind values; the array constructor adds the given values in array
 * order.
 */
package com.ralsarex.dbframework.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 按位置绑定的 SQL 参数列表。
 */
public class Parameter extends ArrayList {

	private static final long serialVersionUID = 1L;

	public Parameter() {
	}

	public Parameter(Object[] values) {
		super(Arrays.asList(values));
	}
}
