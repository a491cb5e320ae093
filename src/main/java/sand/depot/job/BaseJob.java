/*
 * Base class for Quartz jobs whose schedule and run history are kept in the task and tasklog
 * tables. execute loads the task row named by the job key and skips it unless it belongs to this
 * server and, when multi-run is off, is not flagged as running. It then marks the task running,
 * calls the subclass's run, and records the time spent and the outcome on both the task and a new
 * tasklog row, committing them together. ThreadLocals give the job's JDO session, task row and
 * acting employee to static helpers such as currentSession and updatePercent while run executes,
 * and the finally block closes the session and clears all three.
 */
package sand.depot.job;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import sand.actionhandler.system.ActionHandler;

import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.JDO;
import tool.dao.QueryFactory;

public abstract class BaseJob implements Job {

	/**
	 * FAIL and STOP share the value 0. Stored in runstatus it means not running, and stored in
	 * result it means failure.
	 */
	private final static int FAIL = 0;
	public final static int STOP = 0;
	private final static int SUCCESS = 1;
	/**
	 * NO_ACTIVE and ACTIVE are compared with the task's active and runstatus columns. ONLYONE and
	 * NOW are taskcycle codes for one-time and run-now tasks, and execute deactivates those after
	 * they run.
	 */
	private final static String NO_ACTIVE = "0";
	private final static String ACTIVE = "1";
	private final static String ONLYONE = "5";
	private final static String NOW = "6";
	public final static String OK = "OK";

	/**
	 * When false, a firing that finds runstatus already ACTIVE is skipped rather than run
	 * alongside the earlier one.
	 */
	private boolean isMultiRun = false;

	public boolean isMultiRun() {
		return isMultiRun;
	}

	public void setMultiRun(boolean multiRun) {
		this.isMultiRun = multiRun;
	}

	public String _jobId;
	JDO _jdo;
	private static Logger logger = Logger.getLogger(BaseJob.class);
	BizObject _task = new BizObject("task");
	BizObject _tasklog = new BizObject("tasklog");
	/**
	 * Thread-bound context set by execute and removed in its finally block, so code on the job's
	 * thread reaches the current employee, session and task without passing them as parameters.
	 */
	public static ThreadLocal user = new ThreadLocal();
	public static ThreadLocal session = new ThreadLocal();
	public static ThreadLocal task = new ThreadLocal();
	JobDataMap _param;

	/**
	 * Returns null outside execute, because task is only set there.
	 */
	public static BizObject currentTask() {
		BizObject s = (BizObject) task.get();
		if (s != null) {
			return s;
		} else
			return null;
	}

	public static void log(String s) {
		logger.info(s);
	}

	public static void log(String s, Exception e) {
		logger.error(s, e);
	}

	/**
	 * When no job has set user on this thread, it falls back to the employee of the current web
	 * request through ActionHandler.
	 */
	public static BizObject currentUser() {
		System.out.println(user);
		System.out.println(user.get());
		BizObject s = (BizObject) user.get();
		if (s != null) {
			return s;
		} else
			return ActionHandler.currentEmployee().getEmployee();
	}

	/**
	 * Same fallback as currentUser: off a job thread, the request's session from ActionHandler is
	 * returned.
	 */
	public static JDO currentSession() {
		JDO s = (JDO) session.get();
		if (s == null)
			s = ActionHandler.currentSession();
		return s;
	}

	/**
	 * Queries every TASK row. A SQLException is printed and null is returned, so callers must
	 * handle null.
	 */
	public List SearchJob() {
		BizObject obj = new BizObject("TASK");
		QueryFactory objQF = new QueryFactory(obj);
		List list;
		try {
			list = objQF.query();
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Subclass work. A result starting with OK is recorded as success and any other text as
	 * failure. A thrown exception takes execute's rollback path.
	 */
	public abstract String run() throws Exception;

	/**
	 * Valid only after execute has stored the job's data map in _param.
	 */
	public Object getParam(String key) {
		return _param.get(key);
	}

	/**
	 * Progress update from inside run. It reloads the current task row before setting percent, so
	 * other columns are not written back from a stale copy. It needs currentTask, so it works only
	 * on a job thread.
	 */
	public static void updatePercent(int i) {
		BizObject b = currentTask();
		try {
			b.refresh();
			b.set("percent", i);
			currentSession().update(b);
		} catch (SQLException e) {
			logger.error(e);
			e.printStackTrace();
		}
	}

	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		// The job key name is the task row id. It is used to load the task and to stamp the
		// tasklog.
		_jobId = context.getJobDetail().getKey().getName();

		logger.info("job id is " + _jobId);
		_jdo = new JDO("task");

		long millinow = Calendar.getInstance().getTimeInMillis();
		String result = "";
		String error = "";
		try {
			// The session is bound before run, so currentSession and updatePercent inside run use
			// this job's JDO and its transaction.
			session.set(_jdo);
			_param = context.getJobDetail().getJobDataMap();
			_task = _task.getQF().getByID(_jobId);
			task.set(_task);
			logger.info("task is " + _task + " user is " + user);
			// The modifier's employee row, as currentUser() reads it.
			user.set(new QueryFactory("employee").getByID(_task.getString("modifier")));
			_tasklog = new BizObject("tasklog");
			logger.info("server name is " + ActionHandler.SERVERNAME);

			if (_task.getString("servername")
					.equals(ActionHandler.SERVERNAME)) {
				// Concurrency guard. A task still flagged ACTIVE is skipped unless multi-run is
				// allowed. The return still passes through finally, which closes the session, and
				// no tasklog is written.
				if (_task.getString("runstatus").equals(ACTIVE) && !isMultiRun) {
					error = _task.getString("servername") + " 上次任务还在运行中"
							+ ActionHandler.SERVERNAME + "，忽略.....";
					logger.info(error);
					return;
				} else
					_task.set("runstatus", ACTIVE);
				logger.info("set runstatus to active ................");
				_task.set("rundate", new Date());
				// The running flag and rundate are set before run and overwritten after it.
				_jdo.update(_task);

				result = run();

				// Elapsed milliseconds. For example, a start of 1000 and an end of 4500 give 3500,
				// stored as usetime and consumtime.
				long spend = (Calendar.getInstance().getTimeInMillis() - millinow);

				_tasklog.set("usetime", spend);
				// The refresh picks up changes made during run, such as percent from
				// updatePercent, before the final fields are set.
				_task.refresh();
				_task.set("runstatus", FAIL);
				// "OK" or "OK  update ..." counts as success. An empty string or any other text
				// counts as failure.
				if (result.startsWith(OK)) {
					_tasklog.set("result", SUCCESS);
					_task.set("result", SUCCESS);
				} else {
					_tasklog.set("result", FAIL);
					_task.set("result", FAIL);
				}
				logger.info("----------------" + _task.getString("taskcycle")
						+ "------------");
				// One-time (5) and run-now (6) tasks are set inactive, so addLocalJobs does not
				// schedule them again from the table.
				if (_task.getString("taskcycle").equals(ONLYONE)
						|| _task.getString("taskcycle").equals(NOW)) {
					logger.info("set active to no");
					_task.set("active", NO_ACTIVE);
				}
				_task.set("consumtime", spend);
				_task.set("modifydate", new Date());
				_task.set("memo", error + "   " + result);
				_tasklog.set("taskid", _jobId);

				_tasklog.set("rundate", new Date());
				_tasklog.set("usetime", spend);
				_tasklog.set("remark", error + "   " + result);
				logger.info("update " + _task);
				// The log insert and the task update are committed in the same commit.
				_jdo.add(_tasklog);
				_jdo.update(_task);
				_jdo.commit();

			} else {
				// Tasks assigned to another server are only logged here, and nothing is written.
				error = _task.getString("servername") + " 不是本服务器"
						+ ActionHandler.SERVERNAME + "任务，忽略.....";
				logger.info(error);
			}
		} catch (Exception e) {
			
			System.out.println("error  when execute  job  !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			 
			logger.error("error  when execute  job  !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			// Rollback discards this firing's uncommitted writes. The task is then marked failed
			// and not running, and a failure tasklog is added.
			_jdo.rollback();
			e.printStackTrace();
			logger.error("job error:", e);
			error = JDO.getStackTrace(e);
			if (_tasklog != null) {
				_tasklog.set("taskid", _jobId);
				_tasklog.set("rundate", new Date());
				_tasklog.set("remark", error + "   " + result);
				_tasklog.set("result", FAIL);
			}
			logger.info("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@"
					+ error);

			// memo gets only the exception message. The full stack trace goes to the tasklog
			// remark.
			_task.set("memo", e.getMessage());
			logger.info("update task to  no run status" + _task.getId());
			_task.set("runstatus", FAIL);
			_task.set("result", FAIL);
			try {
				_jdo.update(_task);
				_jdo.add(_tasklog);
			} catch (SQLException e1) {
				e1.printStackTrace();
				logger.error("", e1);
			}

		} finally {
			// Runs whether the job ran, was skipped or failed. It clears the ThreadLocals
			// afterwards because Quartz runs jobs on pooled worker threads.
			if (_jdo != null && !_jdo.isClosed()) {
				logger.info(DBPool.getOpensession()
						+ " before _jdo  close!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

				closeSession();
				_jdo = null;
				logger.info(DBPool.getOpensession()
						+ "after _jdo  is closed!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

			}
			session.remove();
			task.remove();
			user.remove();
		}

	}

	/**
	 * Releases the pool connections of _jdo, then those of any other JDO still bound to the
	 * thread. The second block finds nothing after the first has set session to null. Errors are
	 * logged and not rethrown, so execute's finally carries on.
	 */
	public void closeSession() {
		try {
			if (_jdo != null) {
				DBPool.getInstance().forceReleaseConnection(_jdo.getCon());
				DBPool.getInstance().forceReleaseConnection(_jdo.getROCon());
				if (_jdo.con2 != null && !_jdo.con2.isClosed())
					_jdo.con2.close();
				session.set(null);
				_jdo = null;
				logger.info(" close jdo "
						+ this
						+ " "
						+ DBPool.getInstance().getNumActive()
						+ ","
						+ DBPool.getInstance().getOpensession());
			}
			JDO s = (JDO) session.get();
			if (s != null) {
				DBPool.getInstance().forceReleaseConnection(s.getCon());
				DBPool.getInstance().forceReleaseConnection(s.getROCon());
				if (s.con2 != null && !s.con2.isClosed())
					s.con2.close();

				session.set(null);
				logger.info(" close session "
						+ this
						+ " "
						+ DBPool.getInstance().getNumActive()
						+ ","
						+ DBPool.getInstance().getOpensession());

			}

		} catch (Exception e) {
			logger.error(e);
			logger.error("ERROR occured when close connection");
			System.out.println("ERROR occured when close connection");
			e.printStackTrace();

		}
	}

}
