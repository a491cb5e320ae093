/*
 * Wraps one Quartz scheduler from a shared StdSchedulerFactory, which returns the same scheduler
 * on each getScheduler call. Each job and its cron trigger are named by the task id under the
 * fixed group names from IQuartz. addJob(BizObject) is the main path. If the task is active and
 * assigned to this server, it resolves the job class and schedules it; otherwise it unschedules
 * whatever is held under that id. The interface methods log scheduler errors, while the overloads
 * that take names throw them.
 */
package sand.depot.hessian;

import java.text.ParseException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;
import sand.depot.job.QuartzManager;

import tool.dao.BizObject;

/**
 * Manages a Quartz scheduler: adds and removes jobs and changes their
 * invoke time.
 */
public class QuartzService implements IQuartz {

	private static Logger logger = Logger.getLogger(QuartzService.class);

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static QuartzService _qs;
	private static SchedulerFactory sf = new StdSchedulerFactory();
	public static QuartzService getInstance(){
		if(_qs == null){
			_qs = new QuartzService();
		}
		return _qs;
	}
	public void addJob(BizObject task, Map paramMap) {
		// The invoke time is read before the record's type is reset to task.
		String invoketime = QuartzManager.getInvoketime(task);
		task.resetObjType("task");
		String taskclass = task.getString("taskclass");
		String isActive = task.getString("active");
		if(task.getId().equals(""))
			;
		try {
			// Example: a task with active 1 and a servername equal to this server's name is
			// scheduled. A task that is inactive, or bound to another server, is removed from this
			// node's scheduler.
			if (isActive.equals(IQuartz.ACTIVE)
					&& task.getString("servername").equals(ActionHandler.SERVERNAME)) {
				logger.info("invoke time is " + invoketime);
	
				Class targetClass = null;
				try {
					// The organization package is tried first: for organization x and class Foo
					// that is x.depot.job.Foo, then sand.depot.job.Foo. If both are missing, the
					// outer catch logs the task as unknown.
					targetClass = Class.forName(Global.organization + ".depot.job."
							+ taskclass);
				} catch (ClassNotFoundException e) {
					logger.info("find no pax job " + Global.organization + ".depot.job."
							+ taskclass);
					targetClass = Class.forName("sand.depot.job."
							+ taskclass);
				}
				this.addJob(task.getId(), targetClass, invoketime, paramMap);
			} else {
				logger.info(isActive + "   " + task.getString("servername") + "   " + ActionHandler.SERVERNAME);
				removeJob(task.getId());
			}
		} catch (ClassNotFoundException e) {
			logger.error("no such task !!! ", e);
			e.printStackTrace();
		} catch (SchedulerException e) {
			logger.error(e);
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public void removeJob(BizObject job) {
		String jobName = job.getId();
		try {
			Scheduler sched = sf.getScheduler();
			// Pauses, unschedules, then deletes, all keyed by the task id. Errors are logged
			// rather than thrown.
			sched.pauseTrigger(new TriggerKey(jobName,IQuartz.TRIGGER_GROUP_NAME));
			sched.unscheduleJob(new TriggerKey(jobName,IQuartz.TRIGGER_GROUP_NAME));
			sched.deleteJob(new JobKey(jobName,IQuartz.JOB_GROUP_NAME));
		} catch (SchedulerException e) {
			logger.error(e);
			e.printStackTrace();
		}
	}

	public Trigger.TriggerState getJobSate(BizObject job) {
		String jobName = job.getId();

		Trigger.TriggerState i = null;
		try {
			Scheduler sched = sf.getScheduler();
			i =  sched.getTriggerState(new TriggerKey(jobName,IQuartz.TRIGGER_GROUP_NAME));

		} catch (SchedulerException e) {
			logger.error(e);
			e.printStackTrace();
		}
		return i;

	}

	public void removeJob(String jobName) throws SchedulerException {
		logger.info("remove JOB");
		Scheduler sched = sf.getScheduler();

		sched.pauseTrigger(new TriggerKey(jobName,IQuartz.TRIGGER_GROUP_NAME));
		sched.unscheduleJob(new TriggerKey(jobName,IQuartz.TRIGGER_GROUP_NAME));
		sched.deleteJob(new JobKey(jobName,IQuartz.JOB_GROUP_NAME));

	}

	public void addJob(String jobName, Class jobclass, String time, Map paramMap)
			throws SchedulerException, ParseException {
		logger.info("add JOB");
		Scheduler sched = sf.getScheduler();

		JobDetail job = JobBuilder.newJob(jobclass)
				.withIdentity(jobName, IQuartz.JOB_GROUP_NAME).build();
		// Entries from paramMap reach the job through its JobDataMap. A null map adds nothing.
		if(paramMap != null)
			job.getJobDataMap().putAll(paramMap);
		CronTrigger trigger = TriggerBuilder.newTrigger()
		.withIdentity(jobName, IQuartz.TRIGGER_GROUP_NAME)
		.withSchedule(CronScheduleBuilder.cronSchedule(time)).build();

		// scheduleJob rejects a job key that is already present with a SchedulerException.
		// Scheduling the same active task twice therefore fails unless it was removed first.
		sched.scheduleJob(job, trigger);
		// A scheduler that has been shut down cannot be started again, so start is only attempted
		// while it is not shut down.
		if(!sched.isShutdown()){
			sched.start();
		}
	}

	public void shutdown(){
		try {
			Scheduler sched = sf.getScheduler();
			sched.shutdown();
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses jobName and the fixed group names for both keys, like the four-argument overload, but
	 * adds no parameter map.
	 */
	public void addJob(String jobName, String jobGroupName, String triggerName,
			String triggerGroupName, Class jobclass, String time)	
			throws SchedulerException, ParseException {
		Scheduler sched = sf.getScheduler();

		JobDetail job = JobBuilder.newJob(jobclass)
				.withIdentity(jobName, IQuartz.JOB_GROUP_NAME).build();
		
		 CronTrigger trigger = TriggerBuilder.newTrigger()
		.withIdentity(jobName, IQuartz.TRIGGER_GROUP_NAME)
		.withSchedule(CronScheduleBuilder.cronSchedule(time)).build();

		sched.scheduleJob(job, trigger);
		if(!sched.isShutdown()){
			sched.start();
		}
		logger.info("add job");

	}

	/**
	 * Replaces the job's trigger with one at the new cron time.
	 */
	public void modifyJobTime(String jobName, String time)
			throws SchedulerException, ParseException {
		Scheduler sched = sf.getScheduler();

		 // The new trigger reuses the existing trigger key, so rescheduleJob swaps it in place.
		 // For a key with no trigger, Quartz schedules nothing.
		 CronTrigger trigger = TriggerBuilder.newTrigger()
		.withIdentity(jobName, IQuartz.TRIGGER_GROUP_NAME)
		.withSchedule(CronScheduleBuilder.cronSchedule(time)).build();

		if (trigger == null) {

		} else {
			sched.rescheduleJob(trigger.getKey(), trigger);
		}
	}
 
	/**
	 * Unlike the other removal methods, the caller chooses both the trigger key and the job key.
	 */
	public static void removeJob(String jobName, String jobGroupName,
			String triggerName, String triggerGroupName) throws SchedulerException {
		Scheduler sched = sf.getScheduler();
		sched.pauseTrigger(new TriggerKey(triggerName,triggerGroupName));
		sched.unscheduleJob(new TriggerKey(triggerName,triggerGroupName));
		sched.deleteJob(new JobKey(jobName,jobGroupName));
	}
	@Override
	public void test() {
		System.out.println("fuck");
	}

}
