/*
 * Holds one grouped task read by the loader, including a map from plan index to plan, and is
 * compared and hashed by value.
 */
package com.ralsarex.component.util.timer.loader;

import com.ralsarex.appframework.common.Common;

import java.util.Map;

/**
 * xintai1 读入的大job对象,大族群
 * 
 */
class MegaJob {
	long taskId;
	char taskKind;    //task_kind
	char taskType;    //task_type
	String className; //task_classname 
	String params;    //param
	String subCode;   //sub_code
	Map planMap;      //plan_idx,plan 大族群的plan时间和参数的对应表

	/**
	 * Equality covers all seven fields, and the plan map is compared as a whole through
	 * Common.equalsNVL.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof MegaJob)) {
			return false;
		}
		MegaJob obj = (MegaJob) o;

		if (taskId == obj.taskId && taskKind == obj.taskKind && taskType == obj.taskType //
				&& Common.equalsNVL(className, obj.className)//
				&& Common.equalsNVL(params, obj.params)//
				&& Common.equalsNVL(subCode, obj.subCode)//
				&& Common.equalsNVL(planMap, obj.planMap)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shifted field hashes are combined with OR and the long result is cut to int. subCode is left
	 * out, so equal jobs still hash alike. For example, taskId 2 contributes 2 << 23 = 16777216.
	 */
	@Override
	public int hashCode() {
		/*
		 * equals()相等的两个对象，hashCode()一定相等
		 */
		return (int) ((taskId << 23) | (taskKind << 20) | (taskType << 19)
				| (Common.hashCodeNVL(className) << 18) | (Common.hashCodeNVL(params) << 9) | Common
				.hashCodeNVL(planMap));
	}
}
