/*
 * Gives subclasses a shared Common instance and logger, and builds unique name strings from a
 * millisecond timestamp plus a rolling four-digit counter.
 */
package com.ralsarex.dbframework;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import com.ralsarex.appframework.common.Common;

/**
 * 工厂基类。
 */
public class BaseFactory {

	protected static Common common = Common.getInstance();
	protected static Logger log = Logger.getLogger(BaseFactory.class);

	private static int counter;

	/** 唯一的名称(可作文件名): 时间 + 序号, 如 20240501103000123_0001 */
	public static synchronized String getUniqeName() {
		// The counter runs 1 to 9999 and then wraps to 0, so names stay distinct only while fewer
		// than 10000 calls share one millisecond; synchronized keeps the increment and format from
		// interleaving.
		counter = (counter + 1) % 10000;
		String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		return time + "_" + String.format("%04d", Integer.valueOf(counter));
	}
}
