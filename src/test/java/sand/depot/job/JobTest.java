/*
 * Checks the Quartz task scheduler against real database rows. start() writes task rows covering
 * every cycle, a foreign server and an inactive row, points the system file path at a temporary
 * directory, and only then starts the application, which schedules the rows. The tests read the
 * triggers the default scheduler holds, wait for runs to write their result and tasklog row,
 * change a trigger, search the logs through two handlers and run the housekeeping job on seeded
 * data. Methods run in name order, so stopRemovesJobsAndShutsDown, whose name sorts last, runs
 * after every test that still needs the scheduler.
 */
package sand.depot.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.mock.web.MockHttpSession;

import sand.basic.Global;
import sand.depot.hessian.QuartzService;
import sand.depot.servlet.system.AppHarness;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

/**
 * Task rows scheduled by Quartz at start, their runs, the housekeeping job and the stop. The stop test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobTest {
	/**
	 * Temporary directory stored as the system_core_file_path item; maintainJobCleansUp creates
	 * files in it and checks which ones survive.
	 */
	static File dir;

	/**
	 * Every row gets tasktime 03:04:05, taskdate 15 and taskweek 2, and its id doubles as its
	 * name. For example, cycle "2" is expected to become the cron "05 04 03 * * ?": seconds,
	 * minutes and hours are taken from tasktime.
	 */
	static String row(String id, String cls, String server, String active, String cycle, String param) {
		return "insert into task(id,taskname,taskclass,servername,active,taskcycle,tasktime,taskdate,taskweek,param) values('" + id
				+ "','" + id + "','" + cls + "','" + server + "','" + active + "','" + cycle + "','03:04:05','15','2','" + param + "')";
	}

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("jobtest").toFile();
		// Rows left by an earlier run are deleted first. All rows are written before
		// AppHarness.start(), because the cycles test reads their triggers without adding any.
		// job-other belongs to another server and job-off is inactive. job-who gets modifier
		// 'system' for jobReadsTheUserWhoSavedItsTask.
		AppHarness.sql("delete from task where id like 'job-%'", "delete from item where id='system_core_file_path'",
				"insert into item(id,dicid,ikey,name,odb) values('system_core_file_path','system_core','file_path','" + dir + "',9)",
				row("job-c0", "ProgressJob", "tomcat", "1", "0", "answer:OK|"), row("job-c1", "ProgressJob", "tomcat", "1", "1", ""),
				row("job-c2", "ProgressJob", "tomcat", "1", "2", ""), row("job-c3", "ProgressJob", "tomcat", "1", "3", ""),
				row("job-c4", "ProgressJob", "tomcat", "1", "4", ""), row("job-c5", "ProgressJob", "tomcat", "1", "5", ""),
				row("job-other", "ProgressJob", "other", "1", "2", ""), row("job-off", "ProgressJob", "tomcat", "0", "2", ""),
				row("job-ok", "ProgressJob", "tomcat", "1", "6", "answer:OK done|"), row("job-bad", "ProgressJob", "tomcat", "1", "6", "answer:bad|"),
				row("job-who", "ProgressJob", "tomcat", "1", "6", "who:1|"), "update task set modifier='system' where id='job-who'");
		AppHarness.start();
	}

	@AfterClass
	public static void clean() throws Exception {
		AppHarness.sql("delete from item where id='system_core_file_path'");
	}

	static BizObject task(String id) throws Exception {
		return new QueryFactory("task").getByID(id);
	}

	static String cron(String id) throws Exception {
		// Triggers are keyed by task id in group "trigger1". The cast only holds for cron cycles;
		// job-c5 is read as a plain Trigger instead.
		return ((CronTrigger) StdSchedulerFactory.getDefaultScheduler().getTrigger(new TriggerKey(id, "trigger1"))).getCronExpression();
	}

	/** Waits up to 20 s for the task's first run to be written (its result, then its log row). */
	static BizObject log(String id) throws Exception {
		// 200 polls of 100 ms give the 20 s limit.
		for (int i = 0; i < 200; i++) {
			List<BizObject> l = QueryFactory.executeQuerySQL("select * from tasklog where taskid='" + id + "'");
			// Both the log row and a non-empty task result must be present before the run counts
			// as written.
			if (!l.isEmpty() && !task(id).getString("result").equals(""))
				return l.get(0);
			Thread.sleep(100);
		}
		throw new AssertionError("no log of " + id);
	}

	@Test
	public void cyclesAreScheduledAtStart() throws Exception {
		// Quartz fields are second, minute, hour, day of month, month and day of week. Cycle 0
		// fires every minute at second 05, and cycle 1 fires every hour at 04:05.
		assertEquals("05 * * * * ?", cron("job-c0"));
		assertEquals("05 04 * * * ?", cron("job-c1"));
		assertEquals("05 04 03 * * ?", cron("job-c2"));
		// The week cycle puts taskweek 2 in the day-of-week field, which leaves day of month as
		// '?'.
		assertEquals("05 04 03 ? * 2", cron("job-c3"));
		assertEquals("05 04 03 15 * ?", cron("job-c4"));
		Trigger once = StdSchedulerFactory.getDefaultScheduler().getTrigger(new TriggerKey("job-c5", "trigger1"));
		// Cycle 5 is not checked by cron text. Its next fire only has to fall within the coming 24
		// hours, because 03:04:05 comes later today or tomorrow.
		long wait = once.getNextFireTime().getTime() - System.currentTimeMillis();
		assertTrue(wait > 0 && wait <= 24 * 3600 * 1000L);
		// A row for another server gives null, while this server's inactive row gives NONE: only
		// the first is never looked up in the scheduler.
		assertNull(QuartzManager.getJobState(task("job-other")));
		assertEquals(Trigger.TriggerState.NONE, QuartzManager.getJobState(task("job-off")));
	}

	@Test
	public void jobRunWritesLogResultAndPercent() throws Exception {
		BizObject log = log("job-ok");
		assertEquals("1", log.getString("result"));
		assertTrue(log.getString("remark").contains("OK done"));
		BizObject t = task("job-ok");
		assertEquals("1", t.getString("result"));
		// After its run the task shows 100 percent and runstatus 0, and it is switched to
		// inactive.
		assertEquals("100", t.getString("percent"));
		assertEquals("0", t.getString("runstatus"));
		assertEquals("0", t.getString("active"));
		// The "answer:bad" parameter leaves result 0 on both the log row and the task.
		assertEquals("0", log("job-bad").getString("result"));
		assertEquals("0", task("job-bad").getString("result"));
	}

	@Test
	public void jobReadsTheUserWhoSavedItsTask() throws Exception {
		// The remark is passed as the assertion message so a failure shows it. It must carry the
		// modifier 'system' written in start().
		assertTrue(log("job-who").getString("remark"), log("job-who").getString("remark").contains("OK system"));
	}

	@Test
	public void jobTimeIsChangedOnItsTrigger() throws Exception {
		// Only job-c1's trigger is changed; no other test reads it afterwards.
		QuartzService.getInstance().modifyJobTime("job-c1", "07 04 * * * ?");
		assertEquals("07 04 * * * ?", cron("job-c1"));
	}

	@Test
	public void jobRunIsFoundByItsDayOnBothLogLists() throws Exception {
		BizObject log = log("job-ok");
		// with its hour, as TaskAH's search allows: a stored time shifted by hours is missed at any time of day
		String hour = new SimpleDateFormat("yyyy-MM-dd HH").format(log.getTimestamp("rundate"));
		MockHttpSession s = AppHarness.login("system");
		// TaskActionHandler gets only the day: the first 10 characters of "yyyy-MM-dd HH".
		AppHarness.post("task.TaskActionHandler.listTaskLog", s, "taskid", "job-ok", "rundate", hour.substring(0, 10));
		assertEquals(1, ((List<?>) AppHarness.last.getAttribute("objList")).size());
		// TaskAH answers only with the full licence flag set, so the flag is put back right after
		// the call for the other tests.
		Global.have_full_license = true;
		AppHarness.post("task.TaskAH.listTaskLog", s, "taskid", "job-ok", "rundate", hour);
		Global.have_full_license = false;
		assertEquals(1, ((List<?>) AppHarness.last.getAttribute("objList")).size());
	}

	@Test
	public void maintainJobCleansUp() throws Exception {
		String today = new SimpleDateFormat("yyMMdd").format(new Date());
		// 25 hours back, which is more than a day old. Blacklist and SSO entries stamped with it
		// must go, while the "manual" entry and the fresh token stay.
		long old = System.currentTimeMillis() - 25 * 3600 * 1000L;
		// Today's bill number counter for type jobtest is expected to reach the billno table as
		// serialno 0077.
		Global.billNoMap.put("jobtest." + today, "0077");
		Global.blackList.put("10.0.0.1", "" + old);
		Global.blackList.put("10.0.0.2", "manual");
		Global.SSoCenter.put("tok-old", "nobody." + old);
		Global.SSoCenter.put("tok-new", "nobody." + System.currentTimeMillis());
		new File(dir, "a.jpg").createNewFile();
		new File(dir, "keep.txt").createNewFile();
		// The seeded rows are: an erplog row two years old and a current one, and an app_token row
		// whose 60 s lifetime ran out a day ago next to one used just now.
		AppHarness.sql("delete from billno where billtype='jobtest'", "delete from erplog where id like 'job-%'",
				"delete from app_token where id like 'job-%'",
				"insert into erplog(id,usertime) values('job-old',date_sub(now(),interval 2 year)),('job-new',now())",
				"insert into app_token(id,token_empiredin,token_lasttime) values('job-exp',60,date_sub(now(),interval 1 day)),"
						+ "('job-live',86400,now())",
				row("job-maintain", "MaintainJob", "tomcat", "1", "6", ""));
		// The row is added after start(), so it is scheduled here by hand.
		QuartzManager.addLocalJobs(Arrays.asList(task("job-maintain")));
		assertEquals("1", log("job-maintain").getString("result"));
		assertEquals("0077", QueryFactory.executeQuerySQL("select serialno from billno where billtype='jobtest'").get(0).getString("serialno"));
		assertNull(new QueryFactory("erplog").getByID("job-old"));
		assertEquals("job-new", new QueryFactory("erplog").getByID("job-new").getId());
		assertFalse(Global.blackList.containsKey("10.0.0.1"));
		assertTrue(Global.blackList.containsKey("10.0.0.2"));
		assertNull(new QueryFactory("app_token").getByID("job-exp"));
		assertEquals("job-live", new QueryFactory("app_token").getByID("job-live").getId());
		// The .jpg file in the file path is deleted and the .txt file is kept.
		assertFalse(new File(dir, "a.jpg").exists());
		assertTrue(new File(dir, "keep.txt").exists());
		assertFalse(Global.SSoCenter.containsKey("tok-old"));
		assertTrue(Global.SSoCenter.containsKey("tok-new"));
	}

	@Test
	public void stopRemovesJobsAndShutsDown() throws Exception {
		// runstatus is marked running so the next step can show that removeAllJob resets it to 0.
		AppHarness.sql("update task set runstatus='1' where id='job-c2'");
		// The scheduler is fetched before shutdown so isShutdown can be checked on the same
		// instance.
		Scheduler sched = StdSchedulerFactory.getDefaultScheduler();
		QuartzManager.removeAllJob();
		assertEquals(Trigger.TriggerState.NONE, QuartzManager.getJobState(task("job-c2")));
		assertEquals("0", task("job-c2").getString("runstatus"));
		QuartzManager.shutdown();
		assertTrue(sched.isShutdown());
	}
}
