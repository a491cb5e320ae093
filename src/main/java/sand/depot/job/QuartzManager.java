/*
 * Static front end to the Quartz service for rows of the task table. It turns a task's cycle and
 * time fields into a cron expression and stores job parameters in the task's param column as
 * "key:value|" text. It adds, removes and queries jobs through an IQuartz kept in a shared static
 * field. Only tasks whose servername matches this server are scheduled locally. addTask saves the
 * row before scheduling, and addAllLocalsJob reschedules every active local task from the table.
 */
package sand.depot.job;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

import sand.actionhandler.system.ActionHandler;
import sand.depot.hessian.IQuartz;
import sand.depot.hessian.QuartzService;
import sand.depot.tool.system.InfoException;

import tool.dao.BizObject;
import tool.dao.JDO;
import tool.dao.QueryFactory;

/**
 * 功能描述:quartz管理类
 */

public class QuartzManager {
	/**
	 * Written to runstatus by removeAllJob. ACTIVE is matched against the task's active column.
	 */
	private final static String NO_ACTIVE = "0";

	public static final String QUARTZ_TIMESTAMP = "quartz_timestamp";
	public static final String ACTIVE = "1";
	private static String JOB_GROUP_NAME = "group1";
	private static String TRIGGER_GROUP_NAME = "trigger1";
	private static Logger logger = Logger.getLogger(QuartzManager.class);
	private static Map timeMap = new HashMap();

	/**
	 * The highest modifydate in millis seen by updateQuartzStamp. It only moves forward.
	 */
	public static long taskstamp = 0l;
	static String url = "http://localhost/depot/quartz";
	/**
	 * _quartz is shared by all callers and created by initialQuartzService on the first local
	 * task.
	 */
	static IQuartz _quartz, _quartzRemote;
	/**
	 * Maps a server name to a service URL. A mapped name makes initialQuartzService accept a task
	 * of another server.
	 */
	static Map quartzUrlMap = new HashMap();

	/**
	 * 
	 * add all active local jobs in task Table
	 */
	public static void addAllLocalsJob() {
		logger.info("add all local quartz jobs ..........");
		List tasks;
		try {
			// All rows are loaded here, and addLocalJobs does the active and server filtering.
			tasks = QueryFactory.getInstance("task").query();
			System.out.println("task size is " + tasks.size());
			addLocalJobs(tasks);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true for tasks of this server. For a foreign server it returns true only when a URL
	 * is mapped, yet _quartz may still be null then.
	 */
	private static boolean initialQuartzService(BizObject task) {
		try {
			logger.info(task.getString("servername") + "----"
					+ ActionHandler.SERVERNAME);
			if (_quartz != null && task.getString("servername").equals(
					ActionHandler.SERVERNAME))
				return true;
			else if (task.getString("servername").equals(
					ActionHandler.SERVERNAME)) {
				// Created once. Later calls for local tasks take the first branch.
				_quartz = QuartzService.getInstance();
				return true;
			} else if (quartzUrlMap.get(task.getString("servername")) != null) {
				return true;
			} else
				return false;
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * For an existing task (non-empty id) the old job is removed first, so an edit replaces its
	 * trigger rather than adding a second one. The param column is rewritten from paramMap for
	 * later rescheduling by addLocalJobs. An unknown server raises InfoException.
	 */
	public static void addTask(BizObject task, Map paramMap) throws SQLException {
		if (initialQuartzService(task)) {
			if (!task.getId().equals("")) {
				logger.info("task is " + task);
				_quartz.removeJob(task);
			}
			logger.info("begin add task " + task);
			task.set("param", serialize(paramMap));
			ActionHandler.currentSession().addOrUpdate(task,
					ActionHandler.currentEmployee().getEmployee());
			// A run-now task fires at once and its job reads the row on its own connection: the
			// save is committed before the job is scheduled.
			if (task.getString("taskcycle").equals("6"))
				ActionHandler.currentSession().commit();
			// The job gets paramMap itself. The serialized copy in the row is what a reschedule
			// from the table reads.
			_quartz.addJob(task, paramMap);
		} else
			throw new InfoException("服务器名 " + task.getString("servername")
					+ " 不存在，本级服务器名：" + ActionHandler.SERVERNAME);
	}

	/**
	 * Joins entries as "key:value|". For example, {a=1, b=x} gives "a:1|b:x|", in the map's
	 * iteration order. Values are written with toString, so a null value throws. A ':' or '|'
	 * inside a key or value changes how unserialize splits the entry.
	 */
	public static String serialize(Map m) {
		Iterator i = m.keySet().iterator();
		String result = "";
		while (i.hasNext()) {
			String key = (String) i.next();
			result += key + ":" + m.get(key).toString() + "|";
		}
		return result;
	}

	/**
	 * Reverse of serialize. It splits on '|', then each piece on ':', and keeps only pieces with
	 * exactly two tokens. For example, "a:1|b:x|c:" yields {a=1, b=x}. Values come back as
	 * strings, and an empty string gives an empty map.
	 */
	public static Map unserialize(String maps) {
		Map map = new HashMap();
		StringTokenizer token = new StringTokenizer(maps, "|");
		while (token.hasMoreTokens()) {
			String eachstr = token.nextToken();
			StringTokenizer token2 = new StringTokenizer(eachstr, ":");
			if (token2.countTokens() == 2) {
				String key = token2.nextToken();
				String value = token2.nextToken();
				map.put(key, value);
			}
		}
		return map;

	}

	/**
	 * 移出所有job
	 */
	public static void removeAllJob() {
		// Unschedules every task and resets runstatus to 0, so a leftover running flag does not
		// make BaseJob skip the next firing.
		logger.info("remove all quartz jobs ..........");
		List tasks;

		JDO j = new JDO("task");
		try {
			tasks = QueryFactory.getInstance("task").query();
			for (Iterator iterator = tasks.iterator(); iterator.hasNext();) {
				BizObject task = (BizObject) iterator.next();
				removeJob(task);
				task.set("runstatus", NO_ACTIVE);
				logger.info("update task to  no run status" + task.getId());
				j.update(task);
			}
			j.close();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("", e);
		} finally {
			j.close();
		}

	}

	/**
	 * Does nothing for a task of another server that has no URL mapping.
	 */
	public static void removeJob(BizObject task) {
		logger.info("remove  quartz job..........");
		if (initialQuartzService(task))
			_quartz.removeJob(task);
	}

	/**
	 * Returns null when initialQuartzService rejects the task's server.
	 */
	public static Trigger.TriggerState getJobState(BizObject task) {
		logger.info("get  quartz job..........");
		if (initialQuartzService(task))
			return _quartz.getJobSate(task);
		return null;
	}

	/**
	 * Raises taskstamp to the task's modifydate when that is newer, then writes the stamp into the
	 * Date object obtained. For example, a stamp of 5000 with a modifydate of 3000 keeps 5000 and
	 * sets that Date to 5000.
	 */
	private static void updateQuartzStamp(BizObject task) {
		Date date = task.getDate("modifydate");
		if (date != null && taskstamp < date.getTime()) {
			taskstamp = date.getTime();
			logger.info("set stamp " + taskstamp + date.toLocaleString());
		}
		date.setTime(taskstamp);

		logger.info("update new  stamp is " + taskstamp + "  "
				+ date.toLocaleString());

	}

	/**
	 * Schedules each task that is active and on this server, with parameters rebuilt from the
	 * param column. Any existing job is removed first, so calling this again does not duplicate
	 * triggers.
	 */
	public static void addLocalJobs(List<BizObject> tasks) {
		for (Iterator iterator = tasks.iterator(); iterator.hasNext();) {
			BizObject task = (BizObject) iterator.next();

			if (QuartzManager.ACTIVE.equals(task.getString("active"))
					&& task.getString("servername").equals(
							ActionHandler.SERVERNAME)) {
				initialQuartzService(task);
				Map map = unserialize(task.getString("param"));

				logger.info("add task " + task.getString("taskname"));
				_quartz.removeJob(task);
				_quartz.addJob(task, map);
			}
		}
		logger.info("add job finished");
	}

	/**
	 * 根据设置，生成CRON表达式
	 * 
	 * @param task
	 * @return
	 */
	public static String getInvoketime(BizObject task) {
		// Builds a Quartz cron string "sec min hour day-of-month month day-of-week [year]" from
		// taskcycle 0 to 6. Any other cycle returns an empty string.
		String tasktime = task.getString("tasktime");
		String taskcycle = task.getString("taskcycle");
		// "HH:mm:ss" tasktime fills the hour, minute and second; date and week come from their own
		// fields (a weekly or monthly cron needs them).
		String taskdate = task.getString("taskdate", "0");
		String taskminute = "0";
		String taskhour = "0";
		String tasksecond = "0";
		String taskweek = task.getString("taskweek", "0");
		// The time parts stay strings. A tasktime of "8:30" gives hour 8, minute 30 and second 0.
		if (!tasktime.equals("")) {
			StringTokenizer st = new StringTokenizer(tasktime, ":");
			if (st.hasMoreTokens())
				taskhour = st.nextToken();
			if (st.hasMoreTokens())
				taskminute = st.nextToken();
			if (st.hasMoreTokens())
				tasksecond = st.nextToken();
		} else {
			taskminute = task.getString("taskminute", "0");
			taskhour = task.getString("taskhour", "0");
			tasksecond = task.getString("tasksecond", "0");
		}
		// The one-time cycles "5" and "6" set the date below.
		String year = "2000";
		String month = "1";
		String day = "1";
		String invoketime = "";
		// *(星号)：可用在所有字段中，表示对应时间域的每一个时刻，例如，
		// *在分钟字段时，表示“每分钟”；
		// ?(问号)：该字符只在日期和星期字段中使用，它通常指定为“无意义的值”，相当于点位符；
		// -(减号)：表达一个范围，如在小时字段中使用“10-12”，则表示从10到12点，即10,11,12；
		// ,(逗号)：表达一个列表值，如在星期字段中使用“MON,WED,FRI”，则表示星期一，星期三和星期五；
		// /(斜杠)：x/y表达一个等步长序列，x为起始值，y为增量步长值。如在分钟字段中使用0/15，
		// 则表示为0,15,30和45分，而5/15在分钟字段中表示5,20,35,50,你也可以使用*/y，它等同于0/y；
		// L(L)：该字符只在日期和星期字段中使用，代表“Last”的意思，但它在两个字段中意思不同。L在日期字段中，
		// 表示这个月份的最后一天，如一月的31号，非闰年二月的28号；如果L用在星期中，则表示星期六，等同于7。
		// 但是，如果L出现在星期字段里，而且在前面有一个数值X，则表示“这个月的最后X天”，例如，
		// 6L表示该月的最后星期五；
		// W(W)：该字符只能出现在日期字段里，是对前导日期的修饰，表示离该日期最近的工作日。例如
		// 15W表示离该月15号最近的工作日，如果该月15号是星期六，则匹配14号星期五；
		// 如果15日是星期日，则匹配16号星期一；如果15号是星期二，那结果就是15号星期二。
		// 但必须注意关联的匹配日期不能够跨月，如你指定1W，如果1号是星期六，结果匹配的是3号星期一，而非上个月最后的那天。
		// W字符串只能指定单一日期，而不能指定日期范围；
		// LW组合：在日期字段可以组合使用LW，它的意思是当月的最后一个工作日；
		// #：该字符只能在星期字段中使用，表示当月某个工作日。如6#3表示当月的第三个星期五
		//
		// ************************************************
		// 字段 允许值 允许的特殊字符
		// 秒 0-59 , - * /
		// 分 0-59 , - * /
		// 小时 0-23 , - * /
		// 日期 1-31 , - * ? / L W C
		// 月份 1-12或者JAN-DEC , - * /
		// 星期 1-7或者SUN-SAT , - * ? / L C #
		// 年（可选字段） 空,1970-2099 , - * /
		//

		if (taskcycle.equals("0")) {
			// 1、每分钟 的时间秒钟触发的invoketime
			invoketime = tasksecond + " * * * * ?";
			// Cycle 0 with second 15 gives "15 * * * * ?", which fires at second 15 of every
			// minute.
			System.out.println("每分钟的invoketime=" + invoketime);

		}

		// Cycle 1 with second 0 and minute 30 gives "0 30 * * * ?", which fires every hour at half
		// past.
		if (taskcycle.equals("1")) {
			// 2、每小时执行

			invoketime = tasksecond + " " + taskminute + " * * * ?";
			System.out.println("每小时的invoketime=" + invoketime);

		}
		// Cycle 2 adds the hour, so 8:30:00 gives "0 30 8 * * ?".
		if (taskcycle.equals("2")) {
			// 3、每天执行
			invoketime = tasksecond + " " + taskminute + " " + taskhour
					+ " * * ?";
			System.out.println("每天的invoketime=" + invoketime);

		}
		// Cycle 3 puts '?' in day-of-month because Quartz accepts only one of the two day fields.
		// A taskweek of 2 gives "0 30 8 ? * 2", Monday in Quartz numbering where 1 is SUN.
		if (taskcycle.equals("3")) {
			// 4、每周执行
			invoketime = tasksecond + " " + taskminute + " " + taskhour + " "
					+ "? * " + taskweek;
			System.out.println("每周的invoketime=" + invoketime);
		}
		// Cycle 4 with a taskdate of 15 gives "0 30 8 15 * ?".
		if (taskcycle.equals("4")) {
			// 5、每月
			invoketime = tasksecond + " " + taskminute + " " + taskhour + " "
					+ taskdate + " * ?";
			System.out.println("每月的invoketime=" + invoketime);
		}
		// Cycle 5 pins the year, month and day, so the cron matches once. At 09:00 a time of 08:30
		// has passed, so tomorrow's date is used. Calendar.MONTH is zero-based, hence the +1.
		if (taskcycle.equals("5")) {
			// 6、只执行一次：今天的执行时间，已过则明天
			Calendar c = Calendar.getInstance();
			// Time parts that are not numbers throw NumberFormatException here.
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(taskhour));
			c.set(Calendar.MINUTE, Integer.parseInt(taskminute));
			c.set(Calendar.SECOND, Integer.parseInt(tasksecond));
			if (c.before(Calendar.getInstance()))
				c.add(Calendar.DATE, 1);
			year = c.get(Calendar.YEAR) + "";
			month = c.get(Calendar.MONTH) + 1 + "";
			day = c.get(Calendar.DATE) + "";
			invoketime = tasksecond + " " + taskminute + " " + taskhour + " "
					+ day + " " + month + " ? " + year;
			System.out.println("只运行一次的invoketime=" + invoketime);
		}
		// Cycle 6 targets the current time plus 100 ms with a full date and year. Near a second
		// boundary the fields roll forward, so 10:15:07.950 gives second 8.
		if (taskcycle.equals("6")) {
			// 7、立即开始
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MILLISECOND, 100);
			year = c.get(Calendar.YEAR) + "";
			month = c.get(Calendar.MONTH) + 1 + "";
			day = c.get(Calendar.DATE) + "";
			taskhour = c.get(Calendar.HOUR_OF_DAY) + "";
			taskminute = c.get(Calendar.MINUTE) + "";
			tasksecond = c.get(Calendar.SECOND) + "";
			invoketime = tasksecond + " " + taskminute + " " + taskhour + " "
					+ day + " " + month + " ? " + year;
			System.out.println("立即开始的invoketime=" + invoketime);
		}
		logger.info("invoketime " + invoketime);
		return invoketime;
	}

	/**
	 * 关闭quartz
	 */
	public static void shutdown() {
		// StdSchedulerFactory returns the scheduler already created under the default name, if
		// there is one, and that scheduler is shut down.
		SchedulerFactory sf = new StdSchedulerFactory();
		Scheduler sched = null;
		try {
			sched = sf.getScheduler();
			sched.shutdown();
		} catch (SchedulerException e) {
			e.printStackTrace();
		}

	}

}
