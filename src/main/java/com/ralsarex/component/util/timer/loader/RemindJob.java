/*
 * Holds one reminder-message task row read by the loader, and is compared and hashed by value over
 * all of its fields.
 */
package com.ralsarex.component.util.timer.loader;

import com.ralsarex.appframework.common.Common;

/**
 * xintai8 代办消息 读入的小 job 对象
 * 
 */
class RemindJob {
	long taskId;
	char method;    // method 短信提醒方式
	String planText;// plan_text
	String staffId; //staff_id
	String serialNumber;// serial_number
	String eparchyCode;	// eparchy_code
	String content;
		
	/**
	 * Two reminders are equal when the task id, the reminder method and all five text fields
	 * match, with nulls handled by Common.equalsNVL.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof RemindJob)) {
			return false;
		}
		RemindJob obj = (RemindJob) o;

		if (taskId == obj.taskId && method == obj.method //
				&& Common.equalsNVL(planText, obj.planText)//
				&& Common.equalsNVL(staffId, obj.staffId)//
				&& Common.equalsNVL(eparchyCode, obj.eparchyCode)//
				&& Common.equalsNVL(serialNumber, obj.serialNumber)//
				&& Common.equalsNVL(content, obj.content)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every field that equals checks also enters the hash, so equal reminders hash alike. For
	 * example, taskId 1 contributes 1 << 25 = 33554432, and method is shifted 21 bits before the
	 * OR.
	 */
	@Override
	public int hashCode() {
		/*
		 * equals()相等的两个对象，hashCode()一定相等
		 */
		return (int) ((taskId << 25) | (method << 21) | (Common.hashCodeNVL(planText) << 20)
				| (Common.hashCodeNVL(staffId) << 14) | (Common.hashCodeNVL(serialNumber) << 9) 
				| (Common.hashCodeNVL(eparchyCode) << 4) | Common.hashCodeNVL(content));
	}
}
