package com.ralsarex.appframework.timer;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

import com.ralsarex.appframework.common.Common;

/**
 * 执行计划: 由计划文本(TD_M_TASK_PLAN.PLAN, TD_M_NOTIFY_STAFF.PLAN)或时间点得到 Quartz 触发器。
 * <p>计划文本有两种写法:
 * <ul>
 * <li>"once:&lt;时间&gt;": 在该时间执行一次, 时间为 yyyy-MM-dd[ HH:mm[:ss]], 例 "once:2030-01-01 08:00:00";
 * 已过去的时间在加载后立即执行一次。</li>
 * <li>其它文本为 Quartz cron 表达式(秒 分 时 日 月 周 [年]), 例 "0 0 2 * * ?" 为每天 2 点。</li>
 * </ul>
 * 触发器的名称与组由调用者设置。没有日历, getCalendar 为 null。
 */
public class Plan
{
	public static final String ONCE = "once:";

	private Trigger trigger;

	private Plan(Trigger trigger)
	{
		this.trigger = trigger;
	}

	/**
	 * 解析计划文本。文本为空或写错时抛出 SchedulerException, 加载器据此把该任务置为失效。
	 */
	public static Plan getFromString(String text) throws SchedulerException
	{
		String plan = text == null ? "" : text.trim();
		if (plan.length() == 0)
		{
			throw new SchedulerException("empty plan");
		}
		if (plan.startsWith(ONCE))
		{
			Date time;
			try
			{
				time = Common.getInstance().encodeTimestamp(plan.substring(ONCE.length()));
			}
			catch (Exception e)
			{
				throw new SchedulerException("bad plan time: " + plan, e);
			}
			return getOneShotPlan(time);
		}
		CronTrigger cron = new CronTrigger();
		cron.setName("plan");
		cron.setGroup(Scheduler.DEFAULT_GROUP);
		try
		{
			cron.setCronExpression(plan);
		}
		catch (ParseException e)
		{
			throw new SchedulerException("bad cron plan: " + plan, e);
		}
		return new Plan(cron);
	}

	/**
	 * 在 time 执行一次的计划; time 已过去(或为 null)时立即执行。
	 */
	public static Plan getOneShotPlan(Date time)
	{
		SimpleTrigger one = new SimpleTrigger("plan", Scheduler.DEFAULT_GROUP, time == null ? new Date() : time);
		one.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);
		return new Plan(one);
	}

	public Trigger getTrigger()
	{
		return trigger;
	}

	/** 计划不带日历, 为 null */
	public org.quartz.Calendar getCalendar()
	{
		return null;
	}
}
