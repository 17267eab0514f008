/*
 * Loads Quartz jobs and triggers from the TD_M_TASK and TD_M_TASK_PLAN tables of each configured
 * target connection, and keeps them in step with later changes to those tables. As a scheduler
 * plugin it is given its name and scheduler in initialize. start then registers it as a global job
 * and trigger listener, reads one snapshot map per connection into clientData, and schedules each
 * task with one trigger per plan. When a scan interval is set, a no-op job named after the loader
 * fires repeatedly, and its completion in jobWasExecuted rereads the tables and applies the
 * difference from the stored snapshot. After each task job run, the listener writes times and
 * results back to the plan row and marks plans or whole tasks expired once their triggers will not
 * fire again.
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
 * 从DB加载JOB,且提供对DB中有变化情况下的檢測并重新加载
 */
public class MegaJobLoader extends Loader implements SchedulerPlugin, JobListener, TriggerListener
{
    /**
     * Key under which each plan trigger's data map carries its plan index as a string.
     * jobWasExecuted and triggerComplete read it back from the merged job data map to know which
     * plan row to update.
     */
    public static final String CONTEXT_PLAN_INDEX = "$plan_index";
    /**
     * Group shared by every task job and trigger this loader schedules and by its own rescan job.
     * The listener callbacks use it to ignore everything else the scheduler runs.
     */
    private static final String GROUP_NAME = "MEGA_GROUP";
    /**
     * Returns one row per task and plan pair, kept only when both rows have use_tag other than '0'
     * and expired_tag '0'. buildMetaMap uses it when neither remote support nor a subsystem code
     * is set.
     */
    private static final String SQL_BUILD_META_MAP =
        "SELECT a.task_id,b.plan_index,a.class_name,a.params,"
            + "a.task_kind,a.task_type,b.plan,b.params plan_params "
            + " FROM TD_M_TASK a,"
            + "       TD_M_TASK_PLAN b" + " WHERE a.task_id=b.task_id"
            + "   AND a.use_tag!='0'" + "   AND a.expired_tag='0'"
            + "   AND b.use_tag!='0'" + "   AND b.expired_tag='0'";
    /**
     * Same rows as above, limited to the subsystem code bound as the single parameter.
     */
    private static final String SQL_BUILD_META_MAP_SUBSYS =
        "SELECT a.task_id,b.plan_index,a.class_name,a.params,"
            + "a.task_kind,a.task_type,b.plan,b.params plan_params "
            + " FROM TD_M_TASK a,"
            + "       TD_M_TASK_PLAN b" + " WHERE a.task_id=b.task_id"
            + "   AND a.subsys_code=?"
            + "   AND a.use_tag!='0'" + "   AND a.expired_tag='0'"
            + "   AND b.use_tag!='0'" + "   AND b.expired_tag='0'";
    /**
     * Reads every subsystem and adds subsys_code. It is the only query that supplies the value
     * loadTask checks before scheduling a task of kind '1'.
     */
    private static final String SQL_BUILD_META_MAP_REMOTE =
        "SELECT a.task_id,b.plan_index,a.class_name,a.params,"
            + "a.task_kind,a.task_type,a.subsys_code,b.plan,b.params plan_params "
            + " FROM TD_M_TASK a,"
            + "       TD_M_TASK_PLAN b" + " WHERE a.task_id=b.task_id"
            + "   AND a.use_tag!='0'" + "   AND a.expired_tag='0'"
            + "   AND b.use_tag!='0'" + "   AND b.expired_tag='0'";
    /**
     * Parameters follow the placeholder order: exec time, finish time, exception tag, result code,
     * result info, task id, plan index.
     */
    private static final String SQL_UPDATE_TASK_PLAN_STATUS =
        "UPDATE TD_M_TASK_PLAN SET last_exec_time=?,last_finish_time=?,exception_tag=?,result_code=?,result_info=? WHERE task_id=? AND plan_index=?";
    /**
     * Same as the statement above, with exception_info as the sixth parameter, ahead of task id
     * and plan index.
     */
    private static final String SQL_UPDATE_TASK_PLAN_STATUS_EX =
        "UPDATE TD_M_TASK_PLAN SET last_exec_time=?,last_finish_time=?,exception_tag=?,result_code=?,result_info=?,exception_info=? WHERE task_id=? AND plan_index=?";
    /**
     * Once expired_tag is '1' the meta queries no longer return the task, so the next scan treats
     * it as deleted and removes its job.
     */
    private static final String SQL_EXPIRE_TASK = "UPDATE TD_M_TASK SET expired_tag='1' WHERE task_id=?";
    private static final String SQL_EXPIRE_TASK_PLAN = "UPDATE TD_M_TASK_PLAN SET expired_tag='1' WHERE task_id=? AND plan_index=?";
    /**
     * Plugin name handed to initialize. It also names the rescan job and its trigger, which is how
     * the listener callbacks tell that job apart from task jobs.
     */
    private String name;
    private Scheduler sched;
    /**
     * Last snapshot read from each target, keyed by connection name. Each value is a Map from Long
     * task id to MegaJob; start fills it and every rescan replaces it.
     */
    private Map clientData = new HashMap();
    private String subsysCode = null;
    /**
     * When true, buildMetaMap reads tasks of every subsystem together with their subsystem codes,
     * and subsysCode is ignored.
     */
    private boolean remoteSupport = false;
    
    public void setSubsysCode(String value)
    {
        this.subsysCode = value;
    }
    
    public String getSubsysCode()
    {
        return this.subsysCode;
    }
    
    /**
     * Only the exact strings "1" and "true" enable remote support; any other value, such as "TRUE"
     * or "yes", turns it off.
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
    
    public String getRemoteSupport()
    {
        return Boolean.toString(remoteSupport);
    }
    
    /**
     * Targets are loaded here so start can iterate them. Any failure is rethrown wrapped in a
     * SchedulerException, the only checked exception this signature allows.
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
    
    /**
     * 启动加载器
     */
    public void start()
    {
        try
        {
            // Listeners are installed before any job is scheduled, so runs of the jobs added below
            // are reported back to the plan rows.
            this.installHooks();
            for (Iterator it = this.getTargets().iterator(); it.hasNext();)
            {
                Map m = (Map) it.next();
                String connName = (String) m.get("conn");
                try
                {
                    // An empty snapshot is stored first. If buildMetaMap then throws, a later
                    // rescan still finds a map for this connection and treats every task it reads
                    // as new.
                    clientData.put(connName, new HashMap());
                    Map mt = buildMetaMap(connName);
                    clientData.put(connName, mt);
                    this.addJobs(connName, (String) m.get("prefix"), mt);
                }
                catch (Exception e)
                {
                    // A failure is logged per connection, and the loop goes on with the next
                    // target.
                    this.getLog().error("Failed to addJobs from '"
                        + connName + "'", e);
                }
            }
            // A scan interval of zero or less disables rescanning, so tasks then stay as loaded
            // here.
            if (this.getScanInterval() > 0)
            {
                // Any rescan job of the same name already in the scheduler is deleted first,
                // because scheduling a job whose name is taken fails in Quartz.
                JobDetail job = this.sched.getJobDetail(this.getName(), GROUP_NAME);
                if (job != null)
                {
                    this.sched.deleteJob(this.getName(), GROUP_NAME);
                }
                // The first rescan fires one interval from now and then every interval without
                // end. For an interval of 60000 ms started at 10:00:00, it fires at 10:01:00,
                // 10:02:00 and so on.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MILLISECOND, (int) this.getScanInterval());
                Date dt = c.getTime();
                Trigger trig = new SimpleTrigger(this.getName(), GROUP_NAME,
                    dt, null, SimpleTrigger.REPEAT_INDEFINITELY,
                    this.getScanInterval());
                // NoOpJob does nothing itself. The rescan happens in jobWasExecuted, which
                // recognises this job by its name in GROUP_NAME.
                job = new JobDetail(this.getName(), GROUP_NAME, NoOpJob.class);
                this.sched.scheduleJob(job, trig);
            }
        }
        catch (Exception e)
        {
            this.getLog().error("failed to start", e);
        }
    }
    
    /**
     * 关闭加载器
     */
    public void shutdown()
    {
        try
        {
            // Only the listeners are removed; scheduled jobs and triggers stay with the scheduler.
            this.removeHooks();
        }
        catch (Exception e)
        {
            this.getLog().error("failed to shutdown", e);
        }
    }
    
    /**
     * 批量加载JOB
     * 
     * @param connName
     * @param prefix
     * @throws Exception 
     */
    protected void addJobs(String connName, String prefix, Map all)
        throws Exception
    {
        // Only SchedulerException is caught per task, so one bad task is expired and the loop
        // continues. Any other exception leaves the loop and reaches the caller, and the remaining
        // tasks of this map are not loaded.
        for (Iterator it = all.keySet().iterator(); it.hasNext();)
        {
            Long taskId = (Long) it.next();
            MegaJob taskData = (MegaJob) all.get(taskId);
            try
            {
                this.loadTask(connName, prefix, taskData);
            }
            catch (SchedulerException e)
            {
                this.getLog().info("failed to load task: " + taskData);
                this.getLog().debug("failed to load task: " + taskData, e);
                // Expiring the row stops the meta queries from returning the task, so it is not
                // retried on every scan.
                expireTask(connName, taskId.toString());
            }
        }
    }
    
    /**
     * 扫描并更新JOB
     * 
     * @param connName
     * @param prefix
     * @throws Exception 
     */
    protected void scanAndUpdateJobs(String connName, String prefix)
        throws Exception
    {
        // Compares a fresh read with the stored snapshot. Entries only in the new map are loaded,
        // entries in both that differ by MegaJob.equals are reloaded, and entries only in the old
        // map are removed. For old keys {1,2} and new keys {2,3}, task 3 is loaded, task 2 is
        // reloaded only if it changed, and task 1 is removed.
        Map mtNew = buildMetaMap(connName);
        Map mtOld = (Map) clientData.get(connName);
        if (this.getLog().isDebugEnabled())
        {
            this.getLog().debug("New Size: " + mtNew.size());
            this.getLog().debug("Old Size: " + mtOld.size());
            this.getLog().debug("New: " + mtNew);
            this.getLog().debug("Old: " + mtOld);
        }
        // Starts as a copy of the old keys. Every key also present in the new map is taken out, so
        // what is left are tasks the database no longer returns.
        Set ks = new HashSet(mtOld.keySet());
        for (Iterator it = mtNew.keySet().iterator();;)
        {
            if (!it.hasNext())
            {
                break;
            }
            Long key = (Long) it.next();
            MegaJob vNew = (MegaJob) mtNew.get(key);
            // Equal entries are not passed to loadTask, so their triggers keep their current
            // schedule.
            if (mtOld.containsKey(key))
            {
                ks.remove(key);
                MegaJob vOld = (MegaJob) mtOld.get(key);
                if (!vOld.equals(vNew))
                {
                    this.getLog().info("diff entry found: " + key);
                    this.getLog().debug("old: " + vOld);
                    this.getLog().debug("new: " + vNew);
                    try
                    {
                        // loadTask deletes the existing job and its triggers before scheduling the
                        // new definition.
                        this.loadTask(connName, prefix, vNew);
                    }
                    catch (SchedulerException e)
                    {
                        this.getLog().info("failed to load task: " + vNew);
                        this.getLog().debug("failed to load task: " + vNew, e);
                        // The failed task stays in the new snapshot. Because it is now expired,
                        // the next scan no longer reads it and removes its job through the deleted
                        // branch below.
                        expireTask(connName, key.toString());
                    }
                }
            }
            else
            {
                this.getLog().info("new entry found: " + key);
                this.getLog().debug("new: " + vNew);
                try
                {
                    this.loadTask(connName, prefix, vNew);
                }
                catch (SchedulerException e)
                {
                    this.getLog().info("failed to load task: " + vNew);
                    this.getLog().debug("failed to load task: " + vNew, e);
                    expireTask(connName, key.toString());
                }
            }
        }
        if (ks.size() > 0)
        {
            for (Iterator it = ks.iterator(); it.hasNext();)
            {
                Long taskId = (Long) it.next();
                this.removeTask(prefix, taskId);
            }
            this.getLog().info("deleted: " + ks);
        }
        // The new map becomes the snapshot only after all changes above. If an exception escapes
        // earlier, the old snapshot is kept and the next scan compares against it again.
        clientData.put(connName, mtNew);
    }
    
    /**
     * 删除JOB
     * 
     * @param prefix
     * @param taskId
     * @throws Exception
     */
    protected void removeTask(String prefix, Long taskId) throws Exception
    {
        // Job names are the prefix followed directly by the task id, as in loadTask: prefix "T"
        // and task 42 give "T42".
        String jobName = prefix + taskId.toString();
        JobDetail job = this.sched.getJobDetail(jobName, GROUP_NAME);
        if (job != null)
        {
            // Trigger names are collected before the job is deleted, because deleting a job also
            // deletes its triggers. The calendars loadTask created carry those same names.
            Trigger[] trigs = this.sched.getTriggersOfJob(jobName,
                GROUP_NAME);
            String[] trigNames = null;
            if (trigs.length > 0)
            {
                trigNames = new String[trigs.length];
                for (int i = 0; i < trigs.length; i++)
                {
                    trigNames[i] = trigs[i].getName();
                }
            }
            this.sched.deleteJob(jobName, GROUP_NAME);
            if (trigNames != null)
            {
                for (int i = 0; i < trigNames.length; i++)
                {
                    // deleteCalendar checks for the calendar first, so plans that had no calendar
                    // are passed over without error.
                    this.deleteCalendar(trigNames[i]);
                }
            }
        }
    }
    
    /**
     * 加载JOB
     * 
     * @param connName
     * @param prefix
     * @param item 任务及其PLAN信息
     * @throws Exception
     */
    protected void loadTask(String connName, String prefix, MegaJob item)
        throws Exception
    {
        // Only two combinations are scheduled: kind '0' with type '0', using className as the job
        // class, and kind '1' with type '0' and a non-empty subsystem code, run through
        // JMSInternalTask. Any other combination adds no job, removes any job loaded earlier for
        // the task, and raises nothing.
        if (item.taskKind == '0' && item.taskType == '0')
        {
            // Any job already loaded for the task is deleted together with its triggers. A changed
            // task is thus rebuilt from scratch, and scheduleJob below does not find the name
            // taken.
            String jobName = prefix + String.valueOf(item.taskId);
            JobDetail job = this.sched.getJobDetail(jobName, GROUP_NAME);
            if (job != null)
            {
                this.sched.deleteJob(jobName, GROUP_NAME);
                job = null;
            }
            // An unknown class is raised as a SchedulerException, so the callers expire the task
            // like any other load failure and go on with the remaining tasks.
            Class jobClass;
            try
            {
                jobClass = Class.forName(item.className);
            }
            catch (ClassNotFoundException e)
            {
                throw new SchedulerException("job class not found: " + item.className, e);
            }
            job = new JobDetail(jobName, GROUP_NAME, jobClass);
            // Task params are put first and the "$" keys after them, so a task param with one of
            // those names is overwritten.
            Map jobDataMap = job.getJobDataMap();
            this.fillMap(jobDataMap, item.params);
            jobDataMap.put("$task_id", String.valueOf(item.taskId));
            jobDataMap.put("$connection_name", connName);
            jobDataMap.put("$id_prefix", prefix);
            jobDataMap.put("$group_name", GROUP_NAME);
            // If the task has no plans, no job is scheduled, even though any earlier job was
            // already deleted above.
            boolean firstPlan = true;
            for (Iterator it = item.planMap.keySet().iterator(); it.hasNext();)
            {
                Integer planIndex = (Integer) it.next();
                MegaJobPlan planData = (MegaJobPlan) item.planMap
                    .get(planIndex);
                // For prefix "T", task 42 and plan index 3, the job is "T42" and this plan's
                // trigger and calendar are both "T42_3".
                String planName = jobName + "_" + planIndex.toString();
                Plan plan = Plan.getFromString(planData.plan);
                Trigger trigger = plan.getTrigger();
                org.quartz.Calendar cal = plan.getCalendar();
                if (cal != null)
                {
                    // The calendar is added with replace and trigger update both true, so a
                    // calendar already stored under this name is overwritten.
                    this.sched.addCalendar(planName, cal, true, true);
                    trigger.setCalendarName(planName);
                }
                trigger.setName(planName);
                trigger.setGroup(GROUP_NAME);
                trigger.setJobName(jobName);
                trigger.setJobGroup(GROUP_NAME);
                Map triggerDataMap = trigger.getJobDataMap();
                this.fillMap(triggerDataMap, planData.params);
                // Each trigger carries its own plan params and index. Quartz merges these over the
                // job data map at execution, which is how the listeners learn the plan index.
                triggerDataMap.put(CONTEXT_PLAN_INDEX, planIndex.toString());
                // 第一个PLAN同时注册JOB,其余PLAN只注册触发器
                if (firstPlan)
                {
                    this.sched.scheduleJob(job, trigger);
                    firstPlan = false;
                }
                else
                {
                    // Later plans attach to the job already stored by the first scheduleJob call,
                    // through the job name and group set above.
                    this.sched.scheduleJob(trigger);
                }
            }
        }
        else
            if (item.taskKind == '1' && item.taskType == '0'
                && !item.subCode.equals(""))
            {
                String jobName = prefix + String.valueOf(item.taskId);
                JobDetail job = this.sched.getJobDetail(jobName, GROUP_NAME);
                if (job != null)
                {
                    this.sched.deleteJob(jobName, GROUP_NAME);
                    job = null;
                }
                // className is not loaded with Class.forName in this branch. It travels in the
                // data map as $JIT_CLASS_NAME, and JMSInternalTask is the scheduled class.
                job = new JobDetail(jobName, GROUP_NAME, JMSInternalTask.class);
                Map jobDataMap = job.getJobDataMap();
                this.fillMap(jobDataMap, item.params);
                jobDataMap.put("$task_id", String.valueOf(item.taskId));
                jobDataMap.put("$connection_name", connName);
                jobDataMap.put("$id_prefix", prefix);
                jobDataMap.put("$group_name", GROUP_NAME);
                // The subsystem code serves as the destination name. Each connection setting is
                // looked up through the inherited getDestinationParam by that name and one key.
                String destName = item.subCode;
                jobDataMap.put("$JIT_INITIAL_CONTEXT_FACTORY",
                    getDestinationParam(destName, "context_factory"));
                jobDataMap.put("$JIT_PROVIDER_URL",
                    getDestinationParam(destName, "provider"));
                jobDataMap.put("$JIT_USERNAME",
                    getDestinationParam(destName, "username"));
                jobDataMap.put("$JIT_PASSWORD",
                    getDestinationParam(destName, "password"));
                jobDataMap.put(
                    "$JIT_CONNECTION_FACTORY_JNDI",
                    getDestinationParam(destName, "connection_factory"));
                jobDataMap.put("$JIT_QUEUE_JNDI",
                    getDestinationParam(destName, "queue"));
                jobDataMap.put("$JIT_CLASS_NAME",
                    item.className);
                boolean firstPlan = true;
                for (Iterator it = item.planMap.keySet().iterator(); it
                    .hasNext();)
                {
                    Integer planIndex = (Integer) it.next();
                    MegaJobPlan planData = (MegaJobPlan) item.planMap
                        .get(planIndex);
                    String planName = jobName + "_" + planIndex.toString();
                    Plan plan = Plan.getFromString(planData.plan);
                    Trigger trigger = plan.getTrigger();
                    org.quartz.Calendar cal = plan.getCalendar();
                    if (cal != null)
                    {
                        this.sched.addCalendar(planName, cal, true, true);
                        trigger.setCalendarName(planName);
                    }
                    trigger.setName(planName);
                    trigger.setGroup(GROUP_NAME);
                    trigger.setJobName(jobName);
                    trigger.setJobGroup(GROUP_NAME);
                    Map triggerDataMap = trigger.getJobDataMap();
                    this.fillMap(triggerDataMap, planData.params);
                    triggerDataMap
                        .put(CONTEXT_PLAN_INDEX, planIndex.toString());
                    if (firstPlan)
                    {
                        this.sched.scheduleJob(job, trigger);
                        firstPlan = false;
                    }
                    else
                    {
                        this.sched.scheduleJob(trigger);
                    }
                }
            }
            else
            {
                this.removeTask(prefix, item.taskId);
            }
    }
    
    /**
     * Returns the name given to initialize, which is also the rescan job's name.
     */
    public String getName()
    {
        return this.name;
    }
    
    // JobListener 接口的实现     
    public void jobExecutionVetoed(JobExecutionContext context)
    {
    }
    
    /**
     * No action is taken before a job runs; only completion is handled.
     */
    public void jobToBeExecuted(JobExecutionContext context)
    {
    }
    
    /**
     * 用于更新TD_M_TASK_PLAN表与TD_M_TASK表
     * 
     * @param context
     * @param jobException
     */
    public void jobWasExecuted(JobExecutionContext context,
        JobExecutionException jobException)
    {
        // As a global listener this method sees every job in the scheduler, and jobs outside
        // GROUP_NAME are ignored.
        JobDetail job = context.getJobDetail();
        if (job.getGroup().equals(GROUP_NAME))
        {
            if (job.getName().equals(this.name))
            {
                // Completion of the rescan job triggers a scan of each target. A failure in one
                // target is logged, and the other targets are still scanned.
                for (Iterator it = this.getTargets().iterator(); it.hasNext();)
                {
                    Map item = (Map) it.next();
                    String connName = (String) item.get("conn");
                    try
                    {
                        scanAndUpdateJobs(connName, (String) item.get("prefix"));
                    }
                    catch (Exception e)
                    {
                        this.getLog().error(
                            "failed to scanAndUpdateJobs from '" + connName
                                + "'", e);
                    }
                }
            }
            else
            {
                try
                {
                    Map m = context.getMergedJobDataMap();
                    String connName = (String) m.get("$connection_name");
                    String taskId = (String) m.get("$task_id");
                    String planIndex = (String) m.get(CONTEXT_PLAN_INDEX);
                    // The task counts as finished when none of its triggers has a next fire time,
                    // which also holds when the job has no triggers left. The TD_M_TASK row is
                    // then expired.
                    Trigger[] trigs = this.sched.getTriggersOfJob(job
                        .getName(), job.getGroup());
                    boolean finished = true;
                    for (int i = 0; i < trigs.length; i++)
                    {
                        if (trigs[i].getNextFireTime() != null)
                        {
                            finished = false;
                        }
                    }
                    if (finished)
                    {
                        this.getLog().debug(
                            "job " + job.getFullName() + " finished");
                        expireTask(connName, taskId);
                    }
                    // Finish time is fire time plus run time in ms: fired at 10:00:00.000 and
                    // running 2500 ms gives 10:00:02.500.
                    Timestamp lastExecTime = new Timestamp(context
                        .getFireTime().getTime());
                    Timestamp lastFinishTime = new Timestamp(context
                        .getFireTime().getTime()
                        + context.getJobRunTime());
                    // A job reports results by setting a Map result holding "$result_code" and
                    // "$result_info". Any other result, or a missing key, writes empty strings.
                    Object o = context.getResult();
                    Object resultCode = null;
                    Object resultInfo = null;
                    if (o instanceof Map)
                    {
                        Map result = (Map) o;
                        resultCode = result.get("$result_code");
                        resultInfo = result.get("$result_info");
                    }
                    updateTaskPlanStatus(connName, taskId, planIndex,
                        lastExecTime, lastFinishTime, jobException,
                        resultCode == null ? "" : resultCode.toString(),
                        resultInfo == null ? "" : resultInfo.toString());
                }
                catch (Exception e)
                {
                    // Any failure while recording is logged here and not passed on to the
                    // scheduler.
                    this.getLog().error("failed to get executed job info", e);
                }
            }
        }
    }
    
    // TriggerListener 接口的实现     
    public void triggerComplete(Trigger trigger, JobExecutionContext context,
        int triggerInstructionCode)
    {
        // Only task triggers are handled. The rescan trigger, named after the loader, repeats
        // indefinitely and is skipped.
        if (trigger.getGroup().equals(GROUP_NAME)
            && !trigger.getName().equals(this.name))
        {
            Map m = context.getMergedJobDataMap();
            // A null next fire time means this plan will not fire again, so only its plan row is
            // expired; expiring the whole task is left to jobWasExecuted.
            if (trigger.getNextFireTime() == null)
            {
                this.getLog().debug(
                    "trigger " + trigger.getFullName() + " finished");
                try
                {
                    String connName = (String) m.get("$connection_name");
                    String taskId = (String) m.get("$task_id");
                    String planIndex = (String) m.get(CONTEXT_PLAN_INDEX);
                    expireTaskPlan(connName, taskId, planIndex);
                }
                catch (Exception e)
                {
                    // Failures are logged at debug level only and do not reach the scheduler.
                    this.getLog().debug("updating trigger status failed", e);
                }
            }
        }
    }
    
    public void triggerFired(Trigger trigger, JobExecutionContext context)
    {
    }
    
    public void triggerMisfired(Trigger trigger)
    {
    }
    
    /**
     * Always returns false, so every fired trigger runs its job.
     */
    public boolean vetoJobExecution(Trigger trigger,
        JobExecutionContext context)
    {
        return false;
    }
    
    /**
     * 基本工具：将字符串"xxxx1=xxxx;xxxx2=xxxx;..."里的参数放入Map中
     * 
     * @param m Map类型
     * @param params 字符串，格式为"xxxx1=xxxx;xxxx2=xxxx;..."
     */
    protected void fillMap(Map m, String params)
    {
        // Null params leave the map unchanged. Pairs are split on ";" and then "=": "a=1;b;c=x=y"
        // puts a to "1", b to "" and c to "x", since only the first two parts of a pair are used.
        // "a=" also gives "", because split drops trailing empty parts. A later duplicate key
        // overwrites an earlier one.
        if (params == null)
        {
            return;
        }
        String[] parts = params.split(";");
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
     * 安装全局回调用的目标
     * @throws SchedulerException
     */
    protected void installHooks() throws SchedulerException
    {
        // Global listeners receive events for every job and trigger in the scheduler, which is why
        // the callbacks filter on GROUP_NAME and on the loader's name.
        this.sched.addGlobalJobListener(this);
        this.sched.addGlobalTriggerListener(this);
        this.getLog().debug("global hooks installed");
    }
    
    /**
     * 卸载安装的全局回调的目标
     * @throws SchedulerException
     */
    protected void removeHooks() throws SchedulerException
    {
        // Undoes installHooks; shutdown is its caller.
        this.sched.removeGlobalJobListener(this);
        this.sched.removeGlobalTriggerListener(this);
        this.getLog().debug("global hooks removed");
    }
    
    /**
     * 删除一个Calendar
     * 
     * @param name
     * @throws SchedulerException
     */
    protected void deleteCalendar(String name) throws SchedulerException
    {
        // Deletes only when a calendar of that name exists, so callers can pass every trigger name
        // of a job.
        org.quartz.Calendar cal = this.sched.getCalendar(name);
        if (cal != null)
        {
            this.sched.deleteCalendar(name);
        }
    }
    
    /**
     * 取得数据库中已有的需要加载的JOB信息
     * 
     * @param connName
     * @return Map类型，其结构为<br>
     *          Map{ Long taskId->MegaJob }<br>
     * @throws Exception
     */
    protected Map buildMetaMap(String connName) throws Exception
    {
        Map mt = new HashMap();
        // Runs inside a transaction on the named connection. The callback returns the task map,
        // which is cast from execute's result.
        mt = (Map) TransactionManager.getInstance().execute(connName,
            new TransactionCallback()
            {
                public Object execute(Connection conn) throws Exception
                {
                    DaoManager dao = new DaoManager(conn);
                    String sql = null;
                    String subsysCode = getSubsysCode();
                    IDataset ds = null;
                    // Remote support takes precedence over subsysCode. When it is set, tasks of
                    // every subsystem are read, and the subsystem filter applies only without it.
                    if (remoteSupport)
                    {
                        sql = SQL_BUILD_META_MAP_REMOTE;
                        ds = dao.queryList(sql);
                    }
                    else
                    {
                        if (subsysCode != null)
                        {
                            sql = SQL_BUILD_META_MAP_SUBSYS;
                            ds = dao.queryList(sql, new Parameter(
                                new Object[] { subsysCode }));
                        }
                        else
                        {
                            sql = SQL_BUILD_META_MAP;
                            ds = dao.queryList(sql);
                        }
                    }
                    Iterator it = ds.iterator();
                    Map meta = new HashMap();
                    // The join gives one row per plan, so rows are grouped by task id. Rows (7,1),
                    // (7,2) and (8,1) give task 7 with plans 1 and 2, and task 8 with plan 1. Task
                    // columns are copied again from each row of the same task.
                    while (it.hasNext())
                    {
                        IData row = (IData) it.next();
                        Long taskId = Long.valueOf(row.get("TASK_ID")
                            .toString());
                        Integer planIndex = Integer.valueOf(row
                            .get("PLAN_INDEX").toString());
                        MegaJob item = (MegaJob) meta.get(taskId);
                        if (item == null)
                        {
                            item = new MegaJob();
                            item.planMap = new HashMap();
                            meta.put(taskId, item);
                        }
                        item.taskId = taskId;
                        item.className = (String) row.get("CLASS_NAME");
                        // A missing kind or type falls back to "0" through the default passed to
                        // get. Only the first character is kept, for the '0' and '1' checks in
                        // loadTask.
                        item.taskKind = row.get("TASK_KIND", "0").toString()
                            .charAt(0);
                        item.taskType = row.get("TASK_TYPE", "0").toString()
                            .charAt(0);
                        item.params = (String) row.get("PARAMS");
                        // Only the remote query selects SUBSYS_CODE, which loadTask needs to be
                        // non-empty for kind '1' tasks.
                        item.subCode = (String) row.get("SUBSYS_CODE", "");
                        
                        MegaJobPlan planItem = new MegaJobPlan();
                        planItem.idx = planIndex;
                        planItem.plan = (String) row.get("PLAN");
                        planItem.params = (String) row.get("PLAN_PARAMS");
                        // Plans are keyed by index, so each index holds one plan per task.
                        item.planMap.put(planIndex, planItem);
                    }
                    return meta;
                }
            });
        return mt;
    }
    
    /**
     * 更新TD_M_TASK_PLAN,当PLAN执行后修改其对应的last_exec_time,last_finish_time
     * 
     * @param connName
     * @param taskId
     * @param planIndex
     * @param lastExecTime
     * @param lastFinishTime
     * @param jobException
     * @param resultCode
     * @param resultInfo
     * @throws Exception
     */
    protected void updateTaskPlanStatus(final String connName,
        final String taskId, final String planIndex,
        final Timestamp lastExecTime, final Timestamp lastFinishTime,
        final Exception jobException, final String resultCode,
        final String resultInfo) throws Exception
    {
        TransactionManager.getInstance().execute(connName,
            new TransactionCallback()
            {
                public Object execute(Connection conn) throws Exception
                {
                    DaoManager dao = new DaoManager(conn);
                    // exception_tag is "0" for a run without an exception and "1" otherwise.
                    if (jobException == null)
                    {
                        dao.executeUpdate(SQL_UPDATE_TASK_PLAN_STATUS,
                            new Parameter(new Object[] { lastExecTime,
                                lastFinishTime, "0", resultCode,
                                resultInfo, taskId, planIndex }));
                    }
                    else
                    {
                        // The stack trace comes from Common.getStackTrace. Only an SQLException
                        // leads to the fallback below; any other exception propagates to the
                        // caller.
                        try
                        {
                            dao.executeUpdate(SQL_UPDATE_TASK_PLAN_STATUS_EX,
                                new Parameter(new Object[] { lastExecTime,
                                    lastFinishTime, "1", resultCode,
                                    resultInfo,
                                    Common.getStackTrace(jobException),
                                    taskId, planIndex }));
                        }
                        catch (SQLException e)
                        {
                            // 写入exception_info失败时，不带异常信息重试
                            dao.executeUpdate(SQL_UPDATE_TASK_PLAN_STATUS,
                                new Parameter(new Object[] { lastExecTime,
                                    lastFinishTime, "1", resultCode,
                                    resultInfo, taskId, planIndex }));
                        }
                    }
                    return null;
                }
            });
    }
    
    /**
     * 更新TD_M_TASK,当PLAN全部执行并结束后组装TD_M_TASK表有效标志expired_tag="1"
     * 
     * @param connName
     * @param taskId
     * @throws Exception
     */
    protected void expireTask(final String connName, final String taskId)
        throws Exception
    {
        // Runs in its own transaction on the named connection, separate from the status updates.
        TransactionManager.getInstance().execute(connName,
            new TransactionCallback()
            {
                public Object execute(Connection conn) throws Exception
                {
                    DaoManager dao = new DaoManager(conn);
                    dao.executeUpdate(SQL_EXPIRE_TASK, new Parameter(
                        new Object[] { taskId }));
                    return null;
                }
            });
    }
    
    /**
     * 更新TD_M_TASK_PLAN,当PLAN执行并结束后写入TD_M_TASK_PLAN表有效标志expired_tag="1"
     * 
     * @param connName
     * @param taskId
     * @param planIndex
     * @throws Exception
     */
    protected void expireTaskPlan(final String connName, final String taskId,
        final String planIndex) throws Exception
    {
        TransactionManager.getInstance().execute(connName,
            new TransactionCallback()
            {
                public Object execute(Connection conn) throws Exception
                {
                    DaoManager dao = new DaoManager(conn);
                    // Once this plan row is expired, later meta queries no longer return it, so
                    // the next scan reads the task without that plan.
                    dao.executeUpdate(SQL_EXPIRE_TASK_PLAN, new Parameter(
                        new Object[] { taskId, planIndex }));
                    return null;
                }
            });
    }
}
