/*
 * Creates one PageData on the first call and returns that same object on every later call of this
 * task instance.
 */
package com.ralsarex.component;

import com.ralsarex.appframework.timer.Task;

/**
 * 应用定时任务基类: 提供本次执行用的 PageData(无请求、无上下文)。
 * 连接的提交与关闭由子类负责(pd.cleanupConnections / rollbackConnections)。
 */
public abstract class AppTask extends Task
{
	private PageData pageData;

	public AppTask()
	{
	}

	public PageData getPageData() throws Exception
	{
		if (pageData == null)
		{
			pageData = new PageData();
		}
		return pageData;
	}
}
