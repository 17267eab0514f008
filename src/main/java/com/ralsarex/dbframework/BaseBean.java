/*
 * Gives business bean subclasses the shared Common instance and a logger named for their class.
 */
package com.ralsarex.dbframework;

import org.apache.log4j.Logger;

import com.ralsarex.appframework.common.Common;

/**
 * 业务 Bean 基类。
 */
public class BaseBean {

	protected Common common = Common.getInstance();
	protected Logger log = Logger.getLogger(getClass());
}
