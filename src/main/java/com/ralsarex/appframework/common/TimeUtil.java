package com.ralsarex.appframework.common;

import java.text.SimpleDateFormat;

/**
 * 时间计算。
 */
public class TimeUtil {

	/** time (yyyy-MM-dd HH:mm:ss) 加上 seconds 秒后按 format 格式化 */
	public static String getPreTime(String time, int seconds, String format) throws Exception {
		long millis = Common.getInstance().encodeTimestamp(time).getTime() + seconds * 1000L;
		return new SimpleDateFormat(format).format(new java.util.Date(millis));
	}
}
