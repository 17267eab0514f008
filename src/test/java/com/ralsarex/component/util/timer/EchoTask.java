package com.ralsarex.component.util.timer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.timer.Task;

/** A task for the tests: keeps the params of each run and answers code "0" with param "word". */
public class EchoTask extends Task
{
	static final BlockingQueue runs = new LinkedBlockingQueue();

	public IData execute(IData params) throws Exception
	{
		runs.offer(params);
		return makeResult("0", params.getString("word"));
	}
}
