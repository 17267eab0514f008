package com.ralsarex.component.util;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.timer.Util;
import com.ralsarex.component.PageData;

import java.util.Date;

/**
 * 集团定时器工具类
 * 
 *
 */
public class TimerUtil extends Util
{
	/**
	 * remind:添加定时提醒任务
	 * @param pd
	 * @param planTime  任务的执行时间
	 * @param eparchyCode
	 * @param method 提醒方式，为"2"时target作为号码，否则作为工号
	 * @param target    提醒对象
	 * @param content   提醒内容
	 * @return String
	 */	
	public static String addReminder(PageData pd, Date planTime, String eparchyCode, String method, String target, String content) throws Exception
	{
		// 提醒任务的参数
		IData params = new DataMap();
		// A null method throws NullPointerException here.
		if (method.equals("2"))
		{
			params.put("serialNumber", target);
		}
		else
		{
			params.put("staffId", target);
		}
		params.put("eparchyCode", eparchyCode);
		params.put("method", method);
		params.put("content", content);
		// The task class is named by a string, so moving or renaming RemindTask must update this
		// literal.
		return Util.addBatchTask(pd, "com.ralsarex.component.util.timer.task.RemindTask", null, params, planTime);
	}
}
