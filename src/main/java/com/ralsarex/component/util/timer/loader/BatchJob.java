/*
 * Holds one task row read by the loader, with value-based equality so that duplicate rows compare
 * and hash alike.
 */
package com.ralsarex.component.util.timer.loader;

import com.ralsarex.appframework.common.Common;

import java.util.Date;

/**
 * xintai 读入的小job对象
 * 
 */
class BatchJob {
	long taskId;
	String className; //task_classname
	String params;    //param
	char taskKind;    //task_kind
	char taskType;    //task_type
	Date planTime;    //plan_n+1
	String subCode;   //sub_code

	/**
	 * Two jobs are equal when every field matches; the string, date and sub code fields are
	 * compared through Common.equalsNVL.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof BatchJob)) {
			return false;
		}
		BatchJob obj = (BatchJob) o;

		if (taskId == obj.taskId && taskKind == obj.taskKind && taskType == obj.taskType //
				&& Common.equalsNVL(className, obj.className)//
				&& Common.equalsNVL(params, obj.params)//
				&& Common.equalsNVL(planTime, obj.planTime)//
				&& Common.equalsNVL(subCode, obj.subCode)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shifted field hashes are combined with OR. subCode is left out, which still keeps equal jobs
	 * hashing alike. For example, taskId 1 contributes 1 << 23 = 8388608, and the long result is
	 * cut to int.
	 */
	@Override
	public int hashCode() {
		/*
		 * equals()相等的两个对象，hashCode()一定相等
		 */
		return (int) ((taskId << 23) | (taskKind << 20) | (taskType << 19)
				| (Common.hashCodeNVL(planTime) << 18) | (Common.hashCodeNVL(className) << 9) | Common
				.hashCodeNVL(params));
	}
}
