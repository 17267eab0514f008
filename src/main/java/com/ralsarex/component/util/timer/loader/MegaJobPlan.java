/*
 * Holds one indexed plan string and its parameters from a grouped task, and is compared and hashed
 * by value.
 */
package com.ralsarex.component.util.timer.loader;

import com.ralsarex.appframework.common.Common;

class MegaJobPlan {
	int idx;       //plan_idx
	String plan;   //plan_n
	String params; //plan_n对应的param
	
	/**
	 * Two plans are equal when index, plan and params all match, with nulls handled by
	 * Common.equalsNVL.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof MegaJobPlan)) {
			return false;
		}
		MegaJobPlan obj = (MegaJobPlan) o;

		if (idx == obj.idx//
				&& Common.equalsNVL(plan, obj.plan)//
				&& Common.equalsNVL(params, obj.params)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * idx 1 contributes 1 << 24 = 16777216, and the plan and params hashes are ORed in below it,
	 * all in int arithmetic.
	 */
	@Override
	public int hashCode() {
		/*
		 * equals()相等的两个对象，hashCode()一定相等
		 */
		return (int) ((idx <<24) | (Common.hashCodeNVL(plan) << 16) | (Common.hashCodeNVL(params)));
	}
}
