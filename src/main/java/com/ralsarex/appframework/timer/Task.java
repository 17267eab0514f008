/*
 * Bridges Quartz to subclasses that work on an IData: the merged job data is wrapped and passed to
 * the abstract execute.
 */
package com.ralsarex.appframework.timer;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;

/**
 * 定时任务基类。Quartz 执行时以合并后的作业数据(作业参数, 计划参数优先)调用 execute(IData),
 * 其返回值(makeResult 所得)放入 context.setResult, 加载器的监听器从中读取 $result_code 与 $result_info;
 * execute 抛出的异常转为 JobExecutionException, 监听器据此记异常标志与异常信息。
 */
public abstract class Task implements Job
{
	public static final String RESULT_CODE = "$result_code";

	public static final String RESULT_INFO = "$result_info";

	private Logger log = Logger.getLogger(getClass());

	public Task()
	{
	}

	public abstract IData execute(IData params) throws Exception;

	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		IData params = new DataMap(context.getMergedJobDataMap());
		try
		{
			context.setResult(execute(params));
		}
		catch (JobExecutionException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			getLog().error("task " + context.getJobDetail().getFullName() + " failed", e);
			// false tells Quartz not to refire the job immediately; the failure is first logged
			// under the job's full name.
			throw new JobExecutionException(e, false);
		}
	}

	public IData makeResult(String code, String info)
	{
		IData result = new DataMap();
		result.put(RESULT_CODE, code);
		result.put(RESULT_INFO, info);
		return result;
	}

	public Logger getLog()
	{
		return log;
	}
}
