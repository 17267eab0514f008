/*
 * Reads staff notification tasks from TD_M_NOTIFY_STAFF through each configured connection and
 * schedules one RemindTask job per task in Quartz, with a trigger and an optional calendar built
 * from the task's plan text. initialize stores the scheduler and loads the targets, and start
 * relies on both. start stores a snapshot map per connection in clientData and schedules every
 * task. When a scan interval is set, it also schedules a NoOpJob under the loader's own name.
 * Because the loader registers itself as a global listener, each run of that job starts a rescan
 * that compares a fresh snapshot with the stored one, while every other job in the group writes
 * its run status back to the table and expires its task once no trigger will fire again.
 */
package com.ralsarex.component.util.timer.loader;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.appframework.timer.Loader;
import com.ralsarex.appframework.timer.Plan;
import com.ralsarex.component.util.timer.task.RemindTask;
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

public class RemindJobLoader extends Loader implements SchedulerPlugin,
		JobListener, TriggerListener {
	/**
	 * Every task job, every trigger and the reloader job share this group; jobWasExecuted ignores
	 * other groups and uses the job name to tell the reloader apart from task jobs.
	 */
	private static final String GROUP_NAME = "REMIND_GROUP";

	/**
	 * Default query: the eparchy code comes from TD_M_STAFF, and only rows with use_tag not '0'
	 * and expired_tag '0' are returned.
	 */
	private final static String SQL_BUILD_META_MAP = "SELECT a.task_id,a.plan,a.staff_id,b.serial_number,c.eparchy_code,a.notify_content,a.method_tag "
			+ "FROM TD_M_NOTIFY_STAFF a,TF_F_CUST_MANAGER_STAFF b,TD_M_STAFF c "
			+ "WHERE b.cust_manager_id=a.staff_id AND b.cust_manager_id=c.staff_id "
			+ "AND a.use_tag!='0' AND a.expired_tag='0'";

	/**
	 * Used when usingDepartTable is 1; the eparchy code is the rsvalue2 of the staff member's
	 * department.
	 */
	private final static String SQL_BUILD_META_MAP1 = "SELECT a.task_id,a.plan,a.staff_id,b.serial_number,d.rsvalue2 eparchy_code,a.notify_content,a.method_tag "
			+ "FROM TD_M_NOTIFY_STAFF a,TF_F_CUST_MANAGER_STAFF b,TD_M_STAFF c,TD_M_DEPART d "
			+ "WHERE b.cust_manager_id=a.staff_id AND b.cust_manager_id=c.staff_id "
			+ "AND d.depart_id=c.depart_id AND a.use_tag!='0' AND a.expired_tag='0'";

	/**
	 * Used when usingDepartTable is 2; the manager is matched through
	 * TF_F_MANAGERSTAFF.vip_manager_id instead of the customer manager table.
	 */
	private final static String SQL_BUILD_META_MAP2 = "SELECT a.task_id,a.plan,a.staff_id,b.serial_number,d.rsvalue2 eparchy_code,a.notify_content,a.method_tag "
			+ "FROM TD_M_NOTIFY_STAFF a,TF_F_MANAGERSTAFF b,TD_M_STAFF c,TD_M_DEPART d "
			+ "WHERE b.vip_manager_id=a.staff_id AND b.vip_manager_id=c.staff_id "
			+ "AND d.depart_id=c.depart_id AND a.use_tag!='0' AND a.expired_tag='0'";
	
	/**
	 * All three snapshot queries keep only expired_tag='0', so an expired task is absent from the
	 * next snapshot and its job is removed on the next scan.
	 */
	private final static String SQL_EXPIRE_TASK = "UPDATE TD_M_NOTIFY_STAFF SET expired_tag='1' WHERE task_id=?";

	/**
	 * Used after a run without an exception, and as the fallback when the update that includes
	 * exception_info fails.
	 */
	private final static String SQL_UPDATE_TASK_STATUS = "UPDATE TD_M_NOTIFY_STAFF\n"
			+ "   SET last_exec_time=?,\n"
			+ "       last_finish_time=?,\n"
			+ "       exception_tag=?,\n"
			+ "       result_code=?,\n"
			+ "       result_info=?\n" + " WHERE task_id=?";

	private final static String SQL_UPDATE_TASK_STATUS_EX = "UPDATE TD_M_NOTIFY_STAFF\n"
			+ "   SET last_exec_time=?,\n"
			+ "       last_finish_time=?,\n"
			+ "       exception_tag=?,\n"
			+ "       result_code=?,\n"
			+ "       result_info=?,\n"
			+ "       exception_info=?\n" + " WHERE task_id=?";

	private String name;
	private Scheduler sched;
	/**
	 * Maps each connection name to its last snapshot, which maps a Long task id to a RemindJob;
	 * start and scanAndUpdateJobs write it, and scanAndUpdateJobs compares against it.
	 */
	private Map clientData = new HashMap();// store all entities' states
	
	/**
	 * 记载数据来源
	 * 0 -TD_M_STAFF.EPARCHY_CODE;
	 * 1 - TD_M_STAFF.DEPART_ID ,TD_M_DEPART.RSVALUE2 ;2-TF_F_MANAGERSTAFF;
	 */
	private int usingDepartTable = 0;

	public RemindJobLoader() {
		super();
	}
	
	public void setUsingDepartTable(int u){
		usingDepartTable = u;
	}
	
	public int getUsingDepartTable(){
		return usingDepartTable;
	}

	/*
	 * Called by Quartz
	 */
	public void initialize(String name, Scheduler scheduler)
			throws SchedulerException {
		// The name becomes the reloader job's name, which is how jobWasExecuted recognises a
		// rescan.
		this.name = name;
		this.sched = scheduler;
		try {
			// Any loading failure is wrapped so that Quartz sees the plugin fail to initialize.
			loadTargets();
		} catch (Exception e) {
			throw new SchedulerException(e);
		}
	}

	/*
	 * Called by Quartz
	 */
	public void start() {
		try {
			// The hooks are installed before any job is scheduled below, so jobWasExecuted also
			// sees runs of jobs that fire right away.
			this.installHooks();
			// init jobs
			Iterator it = getTargets().iterator();
			while (it.hasNext()) {
				Map m = (Map) it.next();
				String connName = (String) m.get("conn");
				// A failing connection is logged and skipped without storing a snapshot, so the
				// first rescan finds no old map and treats all of its rows as new.
				try {
					Map mt = buildMetaMap(connName);
					this.clientData.put(connName, mt);
					addJobs(connName, (String) m.get("prefix"), mt);
				} catch (Exception e) {
					getLog().error(
							"Failed to addJobs from '" + connName + "'", e);
				}
			}
			// With an interval of zero or less, no reloader job is scheduled and the snapshots are
			// never refreshed.
			if (this.getScanInterval() > 0) {
				JobDetail job = this.sched.getJobDetail(this.getName(),
						GROUP_NAME);
				if (job != null) {
					// Deleting a reloader job left from an earlier start keeps scheduleJob from
					// failing on a duplicate name.
					this.sched.deleteJob(this.getName(), GROUP_NAME);
				}
				Calendar c = Calendar.getInstance();
				// The first fire is one interval from now: with 60000 ms and a start at 10:00:00,
				// it fires at 10:01:00 and then every 60 s.
				c.add(Calendar.MILLISECOND, (int) this.getScanInterval());
				Date dt = c.getTime();
				Trigger trig = new SimpleTrigger(this.getName(), GROUP_NAME, dt,
						null, SimpleTrigger.REPEAT_INDEFINITELY, this
								.getScanInterval());
				// NoOpJob does nothing itself; the rescan runs in jobWasExecuted when this job's
				// name matches.
				job = new JobDetail(this.getName(), GROUP_NAME, NoOpJob.class);
				this.sched.scheduleJob(job, trig);
			}
		} catch (Exception e) {
			this.getLog().error("failed to start", e);
		}
	}

	/*
	 * Called by Quartz
	 */
	public void shutdown() {
		try {
			this.removeHooks();
		} catch (Exception e) {
			this.getLog().error("failed to shutdown", e);
		}
	}

	/*
	 * Add jobs from given meta map. Used only in initial stage.
	 */
	protected void addJobs(String connName, String prefix, Map all)
			throws Exception {
		Iterator it = all.keySet().iterator();
		while (it.hasNext()) {
			Long taskId = (Long) it.next();
			RemindJob taskData = (RemindJob) all.get(taskId);
			try {
				loadTask(connName, prefix, taskData);
			} catch (SchedulerException e) {
				this.getLog()
						.info("failed to load task: " + taskData);
				this.getLog().debug(
						"failed to load task: " + taskData, e);
				// A plan Quartz cannot schedule expires the task so it is not retried. Any other
				// exception is logged and the loop goes on with the next task.
				expireTask(connName, taskId);
			} catch (Exception e) {
				this.getLog().error("failed to load task: " + taskData, e);
			}
		}
	}

	/*
	 * Scan database to refresh current snap.
	 */
	protected void scanAndUpdateJobs(String connName, String prefix)
			throws Exception {
		Map mtNew = buildMetaMap(connName);
		Map mtOld = (Map) this.clientData.get(connName);
		if (mtOld == null) {
			mtOld = new HashMap();
		}
		if (getLog().isDebugEnabled()) {
			getLog().debug("New Size: " + mtNew.size());
			getLog().debug("Old Size: " + mtOld.size());
			getLog().debug("New: " + mtNew);
			getLog().debug("Old: " + mtOld);
		}
		// ks starts with every old id, and each id still present is removed, so what remains are
		// tasks gone from the query result, whose jobs are deleted below.
		Set ks = new HashSet(mtOld.keySet());
		Iterator it = mtNew.keySet().iterator();
		while (it.hasNext()) {
			Long key = (Long) it.next();
			RemindJob vNew = (RemindJob) mtNew.get(key);
			if (mtOld.containsKey(key)) {
				ks.remove(key);
				RemindJob vOld = (RemindJob) mtOld.get(key);
				// Entries that RemindJob.equals reports as unchanged keep their current job and
				// trigger.
				if (!vOld.equals(vNew)) {
					this.getLog().info("diff entry found: " + key);
					this.getLog().debug("old: " + vOld);
					this.getLog().debug("new: " + vNew);
					try {
						loadTask(connName, prefix, vNew);
					} catch (SchedulerException e) {
						this.getLog().info(
								"failed to load task: " + vNew);
						this.getLog().debug("failed to load task: " + vNew,
								e);
						expireTask(connName, key);
					}
				}
			} else {
				this.getLog().info("new entry found: " + key);
				this.getLog().debug("new: " + vNew);
				try {
					loadTask(connName, prefix, vNew);
				} catch (SchedulerException e) {
					this.getLog().info(
							"failed to load task: " + vNew);
					this.getLog().debug("failed to load task: " + vNew, e);
					expireTask(connName, key);
				}
			}
		}
		if (ks.size() > 0) {
			it = ks.iterator();
			while (it.hasNext()) {
				Long taskId = (Long) it.next();
				removeTask(prefix, taskId);
			}
			this.getLog().info("deleted: " + ks);
		}
		// The task expired during this pass stays in mtNew, so the following scan finds it missing
		// from the table and removes its job.
		this.clientData.put(connName, mtNew);
	}

	/*
	 * Remove task from scheduler.
	 */
	protected void removeTask(String prefix, Long taskId) throws Exception {
		// Builds the name the same way loadTask does, e.g. prefix "R_" and id 42 give "R_42".
		String jobName = prefix + taskId;
		JobDetail job = this.sched.getJobDetail(jobName, GROUP_NAME);
		if (job != null) {
			// should have only zero or one trigger
			Trigger[] trigs = this.sched.getTriggersOfJob(jobName, GROUP_NAME);
			// Trigger names are collected first because deleting the job also deletes its
			// triggers, after which they can no longer be listed.
			String[] trigNames = null;
			if (trigs.length > 0) {
				trigNames = new String[trigs.length];
				for (int i = 0; i < trigs.length; i++) {
					trigNames[i] = trigs[i].getName();
				}
			}
			this.sched.deleteJob(jobName, GROUP_NAME);
			// delete calendar
			if (trigNames != null) {
				for (int i = 0; i < trigNames.length; i++) {
					// loadTask gives the calendar the same name as the trigger, so each trigger
					// name finds the job's calendar.
					deleteCalendar(trigNames[i]);
				}
			}
		}
	}

	/*
	 * Add new task to scheduler. If task already exists, just update it.
	 */
	protected void loadTask(String connName, String prefix, RemindJob item)
			throws Exception {
		String jobName = prefix + Long.toString(item.taskId);
		JobDetail job = this.sched.getJobDetail(jobName, GROUP_NAME);
		// Deleting an existing job first means that reloading a changed task replaces its job,
		// trigger and calendar instead of failing on a duplicate.
		if (job != null) {
			this.sched.deleteJob(jobName, GROUP_NAME);
			job = null;
		}
		job = new JobDetail(jobName, GROUP_NAME, RemindTask.class);
		Map jobDataMap = job.getJobDataMap();
		// RemindTask reads this job data; jobWasExecuted reads $task_id and $connection_name back
		// to update the right row.
		jobDataMap.put("staffId", item.staffId);
		jobDataMap.put("serialNumber", item.serialNumber);
		jobDataMap.put("eparchyCode", item.eparchyCode);
		jobDataMap.put("content", item.content);
		jobDataMap.put("method", String.valueOf(item.method));
		jobDataMap.put("$task_id", Long.toString(item.taskId));
		jobDataMap.put("$connection_name", connName);
		jobDataMap.put("$id_prefix", prefix);
		// assign trigger
		String planName = jobName;
		// A SchedulerException from here or from scheduleJob makes both callers expire the task
		// instead of retrying it.
		Plan plan = Plan.getFromString(item.planText);
		Trigger trigger = plan.getTrigger();
		// calendar
		org.quartz.Calendar cal = plan.getCalendar();
		if (cal != null) {
			// With replace and updateTriggers set to true, a calendar left under this name by an
			// earlier load is overwritten instead of raising an error.
			this.sched.addCalendar(planName, cal, true, true);
			trigger.setCalendarName(planName);
		}
		// The trigger takes the job's name, which removeTask relies on to find and delete the
		// calendar.
		trigger.setName(planName);
		trigger.setGroup(GROUP_NAME);
		trigger.setJobName(jobName);
		trigger.setJobGroup(GROUP_NAME);
		this.sched.scheduleJob(job, trigger);
	}

	public String getName() {
		return this.name;
	}

	/*
	 * @see org.quartz.JobListener#jobExecutionVetoed(org.quartz.JobExecutionContext)
	 */
	public void jobExecutionVetoed(JobExecutionContext context) {
	}

	/*
	 * @see org.quartz.JobListener#jobToBeExecuted(org.quartz.JobExecutionContext)
	 */
	public void jobToBeExecuted(JobExecutionContext context) {
	}

	/*
	 * @see org.quartz.JobListener#jobWasExecuted(org.quartz.JobExecutionContext,
	 *      org.quartz.JobExecutionException)
	 */
	public void jobWasExecuted(JobExecutionContext context,
			JobExecutionException jobException) {
		JobDetail job = context.getJobDetail();
		// As a global listener this sees every job in the scheduler; only jobs in GROUP_NAME are
		// handled.
		if (job.getGroup().equals(GROUP_NAME)) {
			if (job.getName().equals(this.name)) {
				// this is reloader job
				Iterator it = this.getTargets().iterator();
				while (it.hasNext()) {
					Map item = (Map) it.next();
					String connName = (String) item.get("conn");
					try {
						scanAndUpdateJobs(connName, (String) item
								.get("prefix"));
					} catch (Exception e) {
						getLog().error(
								"failed to scanAndUpdateJobs from '" + connName
										+ "'", e);
					}
				}
			} else {
				try {
					Map m = context.getMergedJobDataMap();
					String connName = (String) m.get("$connection_name");
					Long taskId = Long.valueOf((m.get("$task_id").toString()));
					Trigger[] trigs = this.sched.getTriggersOfJob(job
							.getName(), job.getGroup());
					// The task counts as finished only when no trigger has a next fire time (or
					// the job has no triggers), e.g. a one-shot trigger after its single fire.
					boolean finished = true;
					for (int i = 0; i < trigs.length; i++) {
						if (trigs[i].getNextFireTime() != null) {
							finished = false;
						}
					}
					if (finished) {
						getLog().debug(
								"job " + job.getFullName() + " finished");
						expireTask(connName, taskId);
					}
					Timestamp lastExecTime = new Timestamp(context
							.getFireTime().getTime());
					// Finish time is the fire time plus the run time in ms, e.g. a fire at
					// 10:00:00.000 that runs 250 ms gives 10:00:00.250.
					Timestamp lastFinishTime = new Timestamp(context
							.getFireTime().getTime()
							+ context.getJobRunTime());
					Object o = context.getResult();
					Object resultCode = null;
					Object resultInfo = null;
					// Result code and info are read only when the job set a Map as its result;
					// otherwise empty strings are stored.
					if (o instanceof Map) {
						// 获取执行结果
						Map result = (Map) o;
						resultCode = result.get("$result_code");
						resultInfo = result.get("$result_info");
					}
					updateTaskStatus(connName, taskId, lastExecTime,
							lastFinishTime, jobException,
							resultCode == null ? "" : resultCode.toString(),
							resultInfo == null ? "" : resultInfo.toString());
				} catch (Exception e) {
					// Errors are only logged, so the listener never throws back into the
					// scheduler.
					getLog().error(
							"failed to get executed job info", e);
				}
			}
		}
	}

	/*
	 * @see org.quartz.TriggerListener#triggerComplete(org.quartz.Trigger,
	 *      org.quartz.JobExecutionContext, int)
	 */
	public void triggerComplete(Trigger trigger, JobExecutionContext context,
			int triggerInstructionCode) {
	}

	/*
	 * @see org.quartz.TriggerListener#triggerFired(org.quartz.Trigger,
	 *      org.quartz.JobExecutionContext)
	 */
	public void triggerFired(Trigger trigger, JobExecutionContext context) {
	}

	/*
	 * @see org.quartz.TriggerListener#triggerMisfired(org.quartz.Trigger)
	 */
	public void triggerMisfired(Trigger trigger) {
	}

	/*
	 * @see org.quartz.TriggerListener#vetoJobExecution(org.quartz.Trigger,
	 *      org.quartz.JobExecutionContext)
	 */
	public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
		// Never vetoes, so every fired trigger runs its job.
		return false;
	}

	/**
	 * Parses "k1=v1;k2" into map entries, and a key without a value gets "": "a=1;b" gives a→"1"
	 * and b→"", and "a=1=2" keeps only a→"1".
	 */
	protected void fillMap(Map m, String s) {
		if (s == null)
			return;
		String[] parts = s.split(";");
		for (int i = 0; i < parts.length; i++) {
			String[] kv = parts[i].split("=");
			if (kv.length == 1) {
				m.put(kv[0], "");
			} else {
				m.put(kv[0], kv[1]);
			}
		}
	}

	/*
	 * Install hooks
	 */
	protected void installHooks() throws SchedulerException {
		// Both listeners are global, so the reloader job and every task job report to this
		// instance.
		this.sched.addGlobalJobListener(this);
		this.sched.addGlobalTriggerListener(this);
		getLog().debug("global hooks installed");
	}

	/*
	 * Remove hooks
	 */
	protected void removeHooks() throws SchedulerException {
		this.sched.removeGlobalJobListener(this);
		this.sched.removeGlobalTriggerListener(this);
		getLog().debug("global hooks removed");
	}

	/*
	 * Delete a calendar if exists.
	 */
	protected void deleteCalendar(String name) throws SchedulerException {
		// The calendar is looked up first so that a missing one is not an error.
		org.quartz.Calendar cal = this.sched.getCalendar(name);
		if (cal != null) {
			this.sched.deleteCalendar(name);
		}
	}

	/*
	 * Build meta map of giving connection.
	 */
	protected Map buildMetaMap(String connName) throws Exception {
		Map mt = new HashMap();
		// The empty map created above is replaced by the map the transaction returns.
		mt = (Map) TransactionManager.getInstance().execute(connName,
				new TransactionCallback() {
					public Object execute(Connection conn) throws Exception {
						DaoManager dao = new DaoManager(conn);
						IDataset ds;
						// Any value other than 1 or 2 falls back to the default query.
						if(usingDepartTable == 1)
						{
							ds = dao.queryList(SQL_BUILD_META_MAP1);
						}else if (usingDepartTable == 2){
							ds = dao.queryList(SQL_BUILD_META_MAP2);
						}else{
							ds = dao.queryList(SQL_BUILD_META_MAP);
						}
						Iterator it = ds.iterator();
						Map meta = new HashMap();
						while (it.hasNext()) {
							IData row = (IData) it.next();
							Long taskId = Long.valueOf((row.get("TASK_ID")
									.toString()));
							// Several rows with the same task id, e.g. a staff member matched by
							// more than one manager record, collapse into one entry, and the last
							// row's fields win.
							RemindJob item = (RemindJob) meta.get(taskId);
							if (item == null) {
								item = new RemindJob();
								meta.put(taskId, item);
							}
							item.taskId = taskId;
							item.staffId = (String) row.get("STAFF_ID");
							item.content = (String) row.get("NOTIFY_CONTENT");
							item.planText = (String) row.get("PLAN");
							item.serialNumber = (String) row.get("SERIAL_NUMBER");
							item.eparchyCode = (String) row.get("EPARCHY_CODE");
							
							// "1" is passed as the default when METHOD_TAG is missing, and only
							// the first character is kept.
							item.method = row.get("METHOD_TAG", "1").toString().charAt(0);
							
						}
						return meta;
					}
				});
		return mt;
	}

	/*
	 * Expire a task.
	 */
	protected void expireTask(String connName, final Long taskId)
			throws Exception {
		TransactionManager.getInstance().execute(connName,
				new TransactionCallback() {
					public Object execute(Connection conn) throws Exception {
						DaoManager dao = new DaoManager(conn);
						dao.executeUpdate(SQL_EXPIRE_TASK, new Parameter(
								new Object[] { taskId }));
						return null;
					}
				});
	}

	/*
	 * Change a task's status.
	 */
	protected void updateTaskStatus(String connName, final Long taskId,
			final Timestamp execTime, final Timestamp finishTime,
			final Exception ex, final String resultCode,
			final String resultInfo) throws Exception {
		TransactionManager.getInstance().execute(connName,
				new TransactionCallback() {
					public Object execute(Connection conn) throws Exception {
						DaoManager dao = new DaoManager(conn);
						// A run without an exception stores exception_tag '0'; a failed run stores
						// '1' and tries to add the stack trace.
						if (ex == null) {
							dao.executeUpdate(SQL_UPDATE_TASK_STATUS,
									new Parameter(new Object[] { execTime,
											finishTime, "0", resultCode,
											resultInfo, taskId }));
						} else {
							try {
								dao.executeUpdate(SQL_UPDATE_TASK_STATUS_EX,
									new Parameter(new Object[] { execTime,
											finishTime, "1", resultCode,
											resultInfo, Common.getStackTrace(ex),
											taskId }));
							} catch (SQLException e) {
								// If the update with exception_info fails, the status is written
								// again without it, so the run is still recorded.
								dao.executeUpdate(SQL_UPDATE_TASK_STATUS,
										new Parameter(new Object[] { execTime,
												finishTime, "1", resultCode,
												resultInfo, taskId }));								
							}
						}
						return null;
					}
				});
	}
}
