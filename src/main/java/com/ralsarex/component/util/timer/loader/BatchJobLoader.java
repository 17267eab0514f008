/*
 * Loads one-shot batch tasks from TD_M_BATCH rows into a Quartz scheduler, keeps them in step with
 * the table on a periodic scan, and moves each finished task's row into TD_MH_BATCH together with
 * its outcome. As a scheduler plugin, initialize keeps the scheduler and loads the connection
 * targets. start registers this object as a global job and trigger listener, builds a map of task
 * id to BatchJob for each connection, schedules each task through loadTask, and adds a repeating
 * NoOpJob named after the plugin. When that NoOpJob finishes, jobWasExecuted rescans every
 * connection and diffs the result against clientData; when any other job in BATCH_GROUP finishes,
 * it calls expireTask to archive and delete the row.
 */
package com.ralsarex.component.util.timer.loader;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.appframework.timer.Loader;
import com.ralsarex.appframework.timer.Plan;
import com.ralsarex.component.util.timer.task.JMSInternalTask;
import com.ralsarex.dbframework.jdbc.DaoManager;
import com.ralsarex.dbframework.util.Parameter;
import com.ralsarex.dbframework.util.TransactionCallback;
import com.ralsarex.dbframework.util.TransactionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.quartz.jobs.NoOpJob;
import org.quartz.spi.SchedulerPlugin;

/**
 * JobLoader的一种实现。用于实现定时设置批量任务。
 * 
 * 任务配置在 TD_M_BATCH 表中，执行后移入 TD_MH_BATCH 表。
 * 
 * 参数说明
 * 
 * @param subsysCode
 *            TD_M_BATCH 表中subsys_code参数
 * 
 * @param remotesupport
 *            是否支持远程JMS任务设置
 * 
 * @see com.ralsarex.appframework.timer.Loader
 * 
 */
public class BatchJobLoader extends Loader implements SchedulerPlugin, JobListener,
        TriggerListener
{

    /** 配置中心中subsys信息，用于batchjob中子系统跨库判断 */
    private static String subsql;

    /**
     * Turns a comma-separated property into a filter for the remote query, for example "A,B"
     * becomes " and subsys_code in ('A','B')". An empty property leaves subsql empty, so the
     * remote query filters on use_tag alone. This block must stay above SQL_BUILD_META_MAP_REMOTE
     * because static initializers run in source order and that field concatenates subsql.
     */
    static
    {
        try
        {
            subsql = Common.getInstance().getProperty("quartz-server/destionations/target", "");
            if (!"".equals(subsql))
            {
                subsql = new StringBuffer().append(" and subsys_code in ('")
                        .append(subsql.replaceAll(",", "','")).append("')").toString();
            }
        }
        catch (Exception e)
        {
            Logger.getLogger(BatchJob.class.getName()).error("get quartz-server subsys error");
        }
    }

    /**
     * Holds the batch jobs, their triggers and the scan job. jobWasExecuted ignores every job
     * outside this group, because the global listeners see all of the scheduler's jobs.
     */
    private static final String GROUP_NAME = "BATCH_GROUP";

    /**
     * Used when neither remote support nor a subsys code is set. A row with use_tag '0' is left
     * out, so disabling a row makes its id vanish at the next scan, and scanAndUpdateJobs then
     * unschedules it.
     */
    private static final String SQL_BUILD_META_MAP = new StringBuffer()
            .append("SELECT ").append("task_id,").append("class_name,").append("params,")
            .append("task_kind,").append("task_type,").append("plan_time ").append("FROM ")
            .append("TD_M_BATCH ").append("WHERE ").append("use_tag!='0'").toString();

    /**
     * Its single placeholder is bound to subsysCode in buildMetaMap.
     */
    private static final String SQL_BUILD_META_MAP_SUBSYS = new StringBuffer()
            .append("SELECT ").append("task_id,").append("class_name,").append("params,")
            .append("task_kind,").append("task_type,").append("plan_time ").append("FROM ")
            .append("TD_M_BATCH ").append("WHERE ").append("subsys_code=? AND use_tag!='0'")
            .toString();
    /**
     * The only query that selects subsys_code, which buildMetaMap copies into subCode; a non-empty
     * subCode is what routes a task to the JMS branch of loadTask.
     */
    private static final String SQL_BUILD_META_MAP_REMOTE = new StringBuffer()
            .append("SELECT ").append("task_id,").append("class_name,").append("params,")
            .append("task_kind,").append("task_type,").append("plan_time,")
            .append("subsys_code ").append("FROM ").append("TD_M_BATCH ").append("WHERE ")
            .append("use_tag!='0'").append(subsql).toString();

    /**
     * Copies the task row into history with bound values in this order: exec time, finish time,
     * exception tag, result code, result info, then task id. It is used on success, and as the
     * fallback when the variant with EXCEPTION_INFO raises SQLException.
     */
    private static final String SQL_EXPIRE_TASK1 = new StringBuffer()
            .append("INSERT INTO TD_MH_BATCH").append("\n")
            .append("(TASK_ID,CLASS_NAME,PARAMS,PLAN_TIME,")
            .append("TASK_KIND,TASK_TYPE,EXEC_TIME,FINISH_TIME,")
            .append("EXCEPTION_TAG,RESULT_CODE,RESULT_INFO)").append("\n").append("SELECT")
            .append(" ").append("task_id,class_name,params,plan_time,")
            .append("task_kind,task_type,?,?,?,?,?").append("\n").append("  FROM ")
            .append("TD_M_BATCH").append("\n").append(" WHERE ").append("task_id=?")
            .toString();

    /**
     * Takes one more bound value, the stack trace, between result info and task id, for seven in
     * all.
     */
    private static final String SQL_EXPIRE_TASK1_EX = new StringBuffer()
            .append("INSERT INTO TD_MH_BATCH").append("\n")
            .append("(TASK_ID,CLASS_NAME,PARAMS,PLAN_TIME,")
            .append("TASK_KIND,TASK_TYPE,EXEC_TIME,FINISH_TIME,")
            .append("EXCEPTION_TAG,RESULT_CODE,RESULT_INFO,EXCEPTION_INFO)").append("\n").append(
                    "SELECT").append(" ").append("task_id,class_name,params,plan_time,")
            .append("task_kind,task_type,?,?,?,?,?,?").append("\n").append("  FROM ").append(
                    "TD_M_BATCH").append("\n").append(" WHERE ").append("task_id=?").toString();

    /**
     * Same as SQL_EXPIRE_TASK1, but it also copies SUBSYS_CODE; expireTask uses it when submode is
     * true.
     */
    private static final String SQL_EXPIRE_TASK1_SUBSYS = new StringBuffer()
            .append("INSERT INTO TD_MH_BATCH").append("\n")
            .append(
                    "(TASK_ID,SUBSYS_CODE,CLASS_NAME,PARAMS,PLAN_TIME,")
            .append("TASK_KIND,TASK_TYPE,EXEC_TIME,FINISH_TIME,")
            .append("EXCEPTION_TAG,RESULT_CODE,RESULT_INFO)").append("\n").append("SELECT")
            .append(" ").append("task_id,subsys_code,class_name,params,plan_time,")
            .append("task_kind,task_type,?,?,?,?,?").append("\n").append("  FROM ")
            .append("TD_M_BATCH").append("\n").append(" WHERE ").append("task_id=?")
            .toString();

    /**
     * Subsys variant with the stack trace column; its parameter order matches SQL_EXPIRE_TASK1_EX.
     */
    private static final String SQL_EXPIRE_TASK1_EX_SUBSYS = new StringBuffer().append(
            "INSERT INTO TD_MH_BATCH").append("\n").append(
            "(TASK_ID,SUBSYS_CODE,CLASS_NAME,PARAMS,PLAN_TIME,").append(
            "TASK_KIND,TASK_TYPE,EXEC_TIME,FINISH_TIME,").append(
            "EXCEPTION_TAG,RESULT_CODE,RESULT_INFO,EXCEPTION_INFO)").append("\n").append(
            "SELECT").append(" ").append("task_id,subsys_code,class_name,params,plan_time,")
            .append("task_kind,task_type,?,?,?,?,?,?").append("\n").append("  FROM ").append(
                    "TD_M_BATCH").append("\n").append(" WHERE ").append("task_id=?").toString();

    /**
     * Runs after the history insert in the same callback, so a row leaves TD_M_BATCH only after it
     * has been copied.
     */
    private static final String SQL_EXPIRE_TASK2 = new StringBuffer().append("DELETE ")
            .append("TD_M_BATCH ").append("where ").append("task_id=?").toString();

    /** 对象名称 */
    private String name;

    /** Quartz 调度对象 */
    private Scheduler sched;

    /** 任务列表 */
    private Map clientData = new HashMap();

    /** 子系统代码 */
    private String subsysCode = null;

    /** JMS远程消息功能 */
    private boolean remoteSupport = false;

    /**
     * When set and remote support is off, limits loading to rows of this subsys; any non-null
     * value also makes expireTask copy SUBSYS_CODE.
     */
    public void setSubsysCode(String value)
    {
        subsysCode = value;
    }

    public String getSubsysCode()
    {
        return subsysCode;
    }

    /**
     * Only the exact strings "1" and "true" enable remote support; any other string, including
     * "TRUE", disables it.
     */
    public void setRemoteSupport(String value)
    {
        if (value.equals("1") || value.equals("true"))
        {
            remoteSupport = true;
        }
        else
        {
            remoteSupport = false;
        }
    }

    /**
     * Returns "true" or "false" rather than the string that was passed to the setter.
     */
    public String getRemoteSupport()
    {
        return Boolean.toString(remoteSupport);
    }

    /**
     * loadTargets must fill getTargets here, because both start and the scan iterate over it. Any
     * failure is wrapped so the scheduler sees a SchedulerException.
     */
    public void initialize(String name, Scheduler scheduler) throws SchedulerException
    {
        this.name = name;
        this.sched = scheduler;
        try
        {
            this.loadTargets();
        }
        catch (Exception e)
        {
            throw new SchedulerException(e);
        }
    }

    public void start()
    {
        try
        {
            // Registers the listeners so that jobWasExecuted runs for the scan job and for every
            // batch job scheduled below.
            installHooks();
            Iterator it = getTargets().iterator();
            while (it.hasNext())
            {
                Map m = (Map) it.next();
                String connName = (String) m.get("conn");
                try
                {
                    // Stores an empty snapshot before querying. If buildMetaMap throws, clientData
                    // still holds a map for this connection, so the first scan finds no null and
                    // treats every row as new.
                    clientData.put(connName, new HashMap());
                    Map mt = buildMetaMap(connName);
                    clientData.put(connName, mt);
                    this.addJobs(connName, (String) m.get("prefix"), mt);
                }
                catch (Exception e)
                {
                    // A failure on one connection is logged and the loop continues with the other
                    // targets.
                    this.getLog().error("Failed to addJobs from '" + connName + "'", e);
                }
            }

            // With an interval of zero or less, no scan job is added and tasks are loaded only
            // once, at start.
            if (this.getScanInterval() > 0)
            {
                // Removes a scan job of the same name left from an earlier start, because
                // scheduleJob rejects a duplicate name.
                JobDetail job = sched.getJobDetail(this.getName(), GROUP_NAME);
                if (job != null)
                {
                    sched.deleteJob(this.getName(), GROUP_NAME);
                }
                // The first scan fires one interval from now and then repeats at that interval;
                // for example, 60000 gives a first run after 60 s and then one every 60 s.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MILLISECOND, (int) this.getScanInterval());
                Date dt = c.getTime();
                Trigger trig = new SimpleTrigger(this.getName(), GROUP_NAME, dt, null,
                        SimpleTrigger.REPEAT_INDEFINITELY, this.getScanInterval());
                // NoOpJob does nothing itself; the scan happens in jobWasExecuted when this job
                // completes.
                job = new JobDetail(this.getName(), GROUP_NAME, NoOpJob.class);
                sched.scheduleJob(job, trig);
            }
        }
        catch (Exception e)
        {
            this.getLog().error("failed to start", e);
        }
    }

    public void shutdown()
    {
        try
        {
            removeHooks();
        }
        catch (Exception e)
        {
            this.getLog().error("failed to shutdown", e);
        }
    }

    /**
     * A SchedulerException skips only that task. Any other exception ends loading for the rest
     * of this connection.
     */
    protected void addJobs(String connName, String prefix, Map all) throws Exception
    {
        // The keys come from a HashMap, so tasks are scheduled in no particular order.
        Iterator it = all.keySet().iterator();
        while (it.hasNext())
        {
            Long taskId = (Long) it.next();
            BatchJob taskData = (BatchJob) all.get(taskId);
            try
            {
                loadTask(connName, prefix, taskData);
            }
            catch (SchedulerException e)
            {
                this.getLog().info("failed to load task: " + taskData);
                this.getLog().debug("failed to load task: " + taskData, e);
            }
        }
    }

    /**
     * Reloads the rows and compares them with the last snapshot. New ids and changed rows are
     * rescheduled, ids that vanished are unscheduled, and then the snapshot is replaced.
     */
    protected void scanAndUpdateJobs(String connName, String prefix) throws Exception
    {
        Map mtNew = this.buildMetaMap(connName);
        Map mtOld = (Map) clientData.get(connName);
        if (this.getLog().isDebugEnabled())
        {
            this.getLog().debug("New Size: " + mtNew.size());
            this.getLog().debug("Old Size: " + mtOld.size());
        }

        // Starts with every old id; each id still present is removed in the loop, so only ids gone
        // from the query remain (deleted, archived by expireTask, or disabled through use_tag).
        Set ks = new HashSet(mtOld.keySet());
        Iterator it = mtNew.keySet().iterator();
        while (it.hasNext())
        {
            Long key = (Long) it.next();
            BatchJob vNew = (BatchJob) mtNew.get(key);
            if (mtOld.containsKey(key))
            {
                ks.remove(key);
                BatchJob vOld = (BatchJob) mtOld.get(key);
                // Compares with BatchJob.equals; unchanged tasks are left alone, so their existing
                // triggers keep their schedule.
                if (!vOld.equals((BatchJob) vNew))
                {
                    this.getLog().info("diff entry found: " + key);
                    this.getLog().debug("old: " + vOld);
                    this.getLog().debug("new: " + vNew);
                    try
                    {
                        loadTask(connName, prefix, vNew);
                    }
                    catch (SchedulerException e)
                    {
                        this.getLog().info("failed to load task: " + vNew);
                        this.getLog().debug("failed to load task: " + vNew, e);
                    }
                }
            }
            else
            {
                this.getLog().info("new entry found: " + key);
                this.getLog().debug("new: " + vNew);
                try
                {
                    loadTask(connName, prefix, vNew);
                }
                catch (SchedulerException e)
                {
                    this.getLog().info("failed to load task: " + vNew);
                    this.getLog().debug("failed to load task: " + vNew, e);
                }
            }
        }

        if (ks.size() > 0)
        {
            it = ks.iterator();
            while (it.hasNext())
            {
                Long taskId = (Long) it.next();
                this.removeTask(prefix, taskId);
            }
            this.getLog().info("deleted: " + ks);
        }

        // The snapshot is replaced only if nothing above threw; otherwise the old snapshot stays
        // and the next scan repeats the same diff.
        clientData.put(connName, mtNew);
    }

    protected void removeTask(String prefix, Long taskId) throws Exception
    {
        // Job names are the target prefix plus the task id, for example prefix "B_" and id 42 give
        // "B_42".
        String jobName = prefix + taskId;
        JobDetail job = sched.getJobDetail(jobName, GROUP_NAME);
        if (job != null)
        {
            // Trigger names are collected first because deleteJob also removes the job's triggers,
            // after which they could no longer be listed.
            Trigger[] trigs = sched.getTriggersOfJob(jobName, GROUP_NAME);
            String[] trigNames = null;
            if (trigs.length > 0)
            {
                trigNames = new String[trigs.length];
                for (int i = 0; i < trigs.length; i++)
                {
                    trigNames[i] = trigs[i].getName();
                }
            }
            sched.deleteJob(jobName, GROUP_NAME);
            if (trigNames != null)
            {
                for (int i = 0; i < trigNames.length; i++)
                {
                    // loadTask registers each calendar under its trigger's name, so deleting by
                    // trigger name removes it. This runs after deleteJob, so no trigger still
                    // refers to the calendar.
                    deleteCalendar(trigNames[i]);
                }
            }
        }
    }

    protected void loadTask(String connName, String prefix, BatchJob item) throws Exception
    {
        // Kind '0' with type '0' schedules a local job. Kind '1' with type '0' and a non-empty
        // subCode schedules a JMS job. Any other mix, such as kind '1' with an empty subCode, only
        // unschedules the task.
        if ((item.taskKind != '0') || (item.taskType != '0'))
        {
            if ((item.taskKind == '1') && (item.taskType == '0')
                    && !item.subCode.equals(""))
            {
                // 这里可以实现一个远程可感知的JMS消息发送
                String jobName = prefix + Long.toString(item.taskId);
                // Deletes any job of the same name first, so an edited row replaces its old
                // schedule instead of failing as a duplicate in scheduleJob.
                JobDetail job = sched.getJobDetail(jobName, GROUP_NAME);
                if (job != null)
                {
                    sched.deleteJob(jobName, GROUP_NAME);
                    job = null;
                }
                job = new JobDetail(jobName, GROUP_NAME, JMSInternalTask.class);
                final Map jobDataMap = job.getJobDataMap();
                // Params are parsed first, so the "$" system keys put afterwards overwrite any
                // keys of the same name from the params column.
                fillMap(jobDataMap, item.params);
                // 必要的系统参数
                jobDataMap.put("$task_id", Long.toString(item.taskId));
                jobDataMap.put("$connection_name", connName);
                jobDataMap.put("$id_prefix", prefix);
                jobDataMap.put("$group_name", GROUP_NAME);

                String destName = item.subCode;
                // Connection settings are looked up by subsys code through getDestinationParam.
                // The job class here is JMSInternalTask, so item.className only travels in
                // $JIT_CLASS_NAME.
                jobDataMap
                        .put("$JIT_INITIAL_CONTEXT_FACTORY", getDestinationParam(
                                destName, "context_factory"));
                jobDataMap.put("$JIT_PROVIDER_URL", getDestinationParam(destName,
                        "provider"));
                jobDataMap.put("$JIT_USERNAME", getDestinationParam(destName,
                        "username"));
                jobDataMap.put("$JIT_PASSWORD", getDestinationParam(destName,
                        "password"));
                jobDataMap.put("$JIT_CONNECTION_FACTORY_JNDI", getDestinationParam(
                        destName, "connection_factory"));
                jobDataMap.put("$JIT_QUEUE_JNDI", getDestinationParam(destName,
                        "queue"));
                jobDataMap.put("$JIT_CLASS_NAME", item.className);

                String planName = jobName;
                // Builds a single firing at planTime. If the plan supplies a calendar, it is
                // stored under the job name, replacing any old one and updating its triggers.
                Plan plan = Plan.getOneShotPlan(item.planTime);
                Trigger trigger = plan.getTrigger();
                org.quartz.Calendar cal = plan.getCalendar();
                if (cal != null)
                {
                    sched.addCalendar(planName, cal, true, true);
                    trigger.setCalendarName(planName);
                }
                // The trigger takes the job's name and group, so removeTask can list it and then
                // find the calendar by the same name.
                trigger.setName(planName);
                trigger.setGroup(GROUP_NAME);
                trigger.setJobName(jobName);
                trigger.setJobGroup(GROUP_NAME);
                sched.scheduleJob(job, trigger);
            }
            else
            {
                // Unscheduling here also clears a task that was earlier loaded with a kind and
                // type that are now unsupported.
                removeTask(prefix, Long.valueOf(item.taskId));
            }
        }
        else
        {
            // check if the job exists, and delete it if found
            String jobName = prefix + Long.toString(item.taskId);
            // Same replace-first step as the JMS branch, for a task that is being rescheduled.
            JobDetail job = sched.getJobDetail(jobName, GROUP_NAME);
            if (job != null)
            {
                sched.deleteJob(jobName, GROUP_NAME);
                job = null;
            }

            // A class that cannot be loaded is reported as SchedulerException, so addJobs and
            // scanAndUpdateJobs skip only this task.
            Class jobClass;
            try
            {
                // Class.forName with one argument resolves the name through this class's own class
                // loader.
                jobClass = Class.forName(item.className);
            }
            catch (ClassNotFoundException e)
            {
                throw new SchedulerException("class not found: " + item.className, e);
            }
            // The data map gets the same parsed params and "$" keys as the JMS branch;
            // jobWasExecuted reads "$connection_name" and "$task_id" back from it.
            job = new JobDetail(jobName, GROUP_NAME, jobClass);
            final Map jobDataMap = job.getJobDataMap();
            this.fillMap(jobDataMap, item.params);
            // 必要的系统参数
            jobDataMap.put("$task_id", Long.toString(item.taskId));
            jobDataMap.put("$connection_name", connName);
            jobDataMap.put("$id_prefix", prefix);
            jobDataMap.put("$group_name", GROUP_NAME);

            String planName = jobName;
            Plan plan = Plan.getOneShotPlan(item.planTime);
            Trigger trigger = plan.getTrigger();
            org.quartz.Calendar cal = plan.getCalendar();
            if (cal != null)
            {
                sched.addCalendar(planName, cal, true, true);
                trigger.setCalendarName(planName);
            }
            trigger.setName(planName);
            trigger.setGroup(GROUP_NAME);
            trigger.setJobName(jobName);
            trigger.setJobGroup(GROUP_NAME);
            sched.scheduleJob(job, trigger);
        }
    }

    public String getName()
    {
        return this.name;
    }

    public void jobExecutionVetoed(JobExecutionContext context)
    {
    }

    public void jobToBeExecuted(JobExecutionContext context)
    {
    }

    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException)
    {
        JobDetail job = context.getJobDetail();
        // Global listeners report every job in the scheduler, so jobs from other groups are
        // skipped.
        if (job.getGroup().equals(GROUP_NAME))
        {
            // The scan job shares this group and is told apart from batch jobs only by having the
            // plugin's name.
            if (job.getName().equals(this.name))
            {
                // Rescans every target; a failure on one connection is logged and the rest still
                // run.
                Iterator it = getTargets().iterator();
                while (it.hasNext())
                {
                    Map item = (Map) it.next();
                    String connName = (String) item.get("conn");
                    try
                    {
                        this.scanAndUpdateJobs(connName, (String) item.get("prefix"));
                    }
                    catch (Exception e)
                    {
                        this.getLog().error(
                                "failed to scanAndUpdateJobs from '" + connName + "'", e);
                    }
                }
            }
            else
            {
                try
                {
                    // Reads back the keys that loadTask put into the data map. A job in this group
                    // without "$task_id" throws here, and that is only logged.
                    Map m = context.getMergedJobDataMap();
                    String connName = (String) m.get("$connection_name");
                    Long taskId = Long.valueOf(m.get("$task_id").toString());
                    // Exec time is the fire time and finish time is fire time plus run time; for
                    // example, fire time 1000000 ms and run time 2500 ms give 1002500 ms.
                    Timestamp lastExecTime = new Timestamp(context.getFireTime().getTime());
                    Timestamp lastFinishTime = new Timestamp(context.getFireTime().getTime()
                            + context.getJobRunTime());
                    // The job's result counts only if it is a Map with "$result_code" and
                    // "$result_info" entries; any missing value is recorded as an empty string.
                    Object o = context.getResult();
                    Object resultCode = null;
                    Object resultInfo = null;
                    if (o instanceof Map)
                    {
                        Map result = (Map) o;
                        resultCode = result.get("$result_code");
                        resultInfo = result.get("$result_info");
                    }
                    // Submode is on when remote support or a subsys code is set, so the history
                    // row also keeps SUBSYS_CODE.
                    this.expireTask(connName, taskId, lastExecTime, lastFinishTime, jobException,
                            (resultCode == null) ? "" : resultCode.toString(),
                            (resultInfo == null) ? "" : resultInfo.toString(), remoteSupport
                                    || (getSubsysCode() != null));
                }
                catch (Exception e)
                {
                    this.getLog().error("failed to get executed job info", e);
                }
            }
        }
    }

    public void triggerComplete(Trigger trigger, JobExecutionContext context,
            int triggerInstructionCode)
    {
    }

    public void triggerFired(Trigger trigger, JobExecutionContext context)
    {
    }

    public void triggerMisfired(Trigger trigger)
    {
    }

    /**
     * Never vetoes, so every fired batch job runs.
     */
    public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context)
    {
        return false;
    }

    /**
     * Parses params of the form "k=v;k2=v2". A key without '=' maps to "", and only the text
     * between the first and second '=' is kept, so "a=1;b;c=x=y" gives a→1, b→"", c→x. A later
     * duplicate key overwrites an earlier one. Null adds nothing, but "" adds an empty key with
     * the value "".
     */
    protected void fillMap(Map m, String s)
    {
        if (s == null)
        {
            return;
        }
        String[] parts = s.split(";");
        for (int i = 0; i < parts.length; i++)
        {
            String[] kv = parts[i].split("=");
            if (kv.length == 1)
            {
                m.put(kv[0], "");
            }
            else
            {
                m.put(kv[0], kv[1]);
            }
        }
    }

    /**
     * Global listeners receive events for all jobs and triggers in the scheduler, not only this
     * group's.
     */
    protected void installHooks() throws SchedulerException
    {
        sched.addGlobalJobListener(this);
        sched.addGlobalTriggerListener(this);
        this.getLog().debug("global hooks installed");
    }

    protected void removeHooks() throws SchedulerException
    {
        sched.removeGlobalJobListener(this);
        sched.removeGlobalTriggerListener(this);
        this.getLog().debug("global hooks removed");
    }

    /**
     * Checks first, so a trigger name with no calendar is skipped.
     */
    protected void deleteCalendar(String name) throws SchedulerException
    {
        org.quartz.Calendar cal = sched.getCalendar(name);
        if (cal != null)
        {
            sched.deleteCalendar(name);
        }
    }

    protected Map buildMetaMap(String connName) throws Exception
    {
        // Remote support takes priority over subsysCode in the callback; with neither set, every
        // enabled row is read. All rows are read inside one TransactionManager callback on the
        // named connection.
        Map mt = new HashMap();
        mt = (Map) TransactionManager.getInstance().execute(connName, new TransactionCallback() {
            public Object execute(Connection conn) throws Exception
            {
                DaoManager dao = new DaoManager(conn);
                IDataset ds;
                String subsysCode = getSubsysCode();
                if (remoteSupport)
                {
                    // 跨库查询
                    ds = dao.queryList(SQL_BUILD_META_MAP_REMOTE);
                }
                else if (subsysCode != null)
                {
                    ds = dao.queryList(SQL_BUILD_META_MAP_SUBSYS, new Parameter(
                            new Object[] { subsysCode }));
                }
                else
                {
                    ds = dao.queryList(SQL_BUILD_META_MAP);
                }

                Iterator it = ds.iterator();
                Map meta = new HashMap();
                while (it.hasNext())
                {
                    IData row = (IData) it.next();
                    // Ids are parsed from the column's string form. A repeated task_id overwrites
                    // the fields of the same BatchJob, so its last row wins.
                    Long taskId = Long.valueOf(row.get("TASK_ID").toString());
                    BatchJob item = (BatchJob) meta.get(taskId);
                    if (item == null)
                    {
                        item = new BatchJob();
                        meta.put(taskId, item);
                    }
                    item.taskId = taskId.longValue();
                    item.className = row.get("CLASS_NAME").toString();
                    // A missing kind or type defaults to "0", and only the first character is
                    // kept; for example, "10" becomes '1'.
                    item.taskKind = row.get("TASK_KIND", "0").toString().charAt(0);
                    item.taskType = row.get("TASK_TYPE", "0").toString().charAt(0);
                    item.params = (String) row.get("PARAMS");
                    // 远程取子系统
                    item.subCode = (String) row.get("SUBSYS_CODE", "");
                    // PLAN_TIME is read as a string, converted by encodeTimestamp, and held as a
                    // java.util.Date for Plan.getOneShotPlan.
                    item.planTime = new java.util.Date(Common.getInstance().encodeTimestamp(
                            (String) row.get("PLAN_TIME")).getTime());
                }

                return meta;
            }
        });
        return mt;
    }

    protected void expireTask(final String connName, final Long taskId, final Timestamp execTime,
            final Timestamp finishTime, final Exception ex, final String resultCode,
            final String resultInfo, final boolean submode) throws Exception
    {
        // The history insert and the delete share one callback on the task's own connection.
        // Exception tag "0" marks success and "1" marks failure.
        TransactionManager.getInstance().execute(connName, new TransactionCallback() {
            public Object execute(Connection conn) throws Exception
            {
                DaoManager dao = new DaoManager(conn);
                // Submode chooses the statements that also copy SUBSYS_CODE.
                if (!submode)
                {
                    if (ex == null)
                    {
                        dao.executeUpdate(SQL_EXPIRE_TASK1, new Parameter(new Object[] {
                                execTime, finishTime, "0", resultCode, resultInfo, taskId }));
                    }
                    else
                    {
                        // Tries to store the stack trace first. If that insert raises
                        // SQLException, the row is archived without EXCEPTION_INFO but still
                        // tagged "1".
                        try
                        {
                            dao.executeUpdate(SQL_EXPIRE_TASK1_EX, new Parameter(new Object[] {
                                    execTime, finishTime, "1", resultCode, resultInfo,
                                    Common.getStackTrace(ex), taskId }));
                        }
                        catch (SQLException e)
                        {
                            dao.executeUpdate(SQL_EXPIRE_TASK1, new Parameter(new Object[] {
                                    execTime, finishTime, "1", resultCode, resultInfo, taskId }));
                        }
                    }
                }
                else
                {
                    if (ex == null)
                    {
                        dao.executeUpdate(SQL_EXPIRE_TASK1_SUBSYS, new Parameter(new Object[] {
                                execTime, finishTime, "0", resultCode, resultInfo, taskId }));
                    }
                    else
                    {
                        // Same fallback as the non-subsys path, using the subsys statements.
                        try
                        {
                            dao.executeUpdate(SQL_EXPIRE_TASK1_EX_SUBSYS, new Parameter(
                                    new Object[] { execTime, finishTime, "1", resultCode,
                                            resultInfo, Common.getStackTrace(ex), taskId }));
                        }
                        catch (SQLException e)
                        {
                            dao.executeUpdate(SQL_EXPIRE_TASK1_SUBSYS, new Parameter(new Object[] {
                                    execTime, finishTime, "1", resultCode, resultInfo, taskId }));
                        }
                    }
                }
                // Once the row is gone, the next scan sees the id missing and removeTask clears
                // its job and calendar.
                dao.executeUpdate(SQL_EXPIRE_TASK2, new Parameter(new Object[] { taskId }));
                return null;
            }
        });
    }

}
