/*
 * Exercises the scheduled-task admin handlers through AppHarness as the logged-in system user. It
 * checks forwarded pages, request attributes, the task and tasklog tables, and the triggers in the
 * Quartz default scheduler. Test tasks are named with the prefix tt-, and the class setup deletes
 * such rows before the application starts. Tests that need the license set
 * Global.have_full_license, and the after hook clears it. post keeps the last request in the
 * shared field req, so each attribute read refers to the call just before it.
 */
package sand.actionhandler.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;
import sand.depot.business.system.Employee;
import sand.depot.job.QuartzManager;
import sand.depot.servlet.system.AppHarness;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

/**
 * The task admin pages of task.TaskAH (licensed: taskmanager) and task.TaskActionHandler, as the logged-in admin.
 */
public class TaskTest {
	/**
	 * One login shared by all tests; the Employee stored in it receives the form token that post
	 * sets.
	 */
	static MockHttpSession session;
	/**
	 * The request of the latest post, read for the attributes the handler set.
	 */
	static MockHttpServletRequest req;

	@BeforeClass
	public static void start() throws Exception {
		AppHarness.sql("delete from task where taskname like 'tt-%'");
		AppHarness.start();
		session = AppHarness.login("system");
	}

	@After
	public void unlicense() {
		// Reset after every test so that a licensed test does not leak the license into
		// licensedFunctionsAreRefusedWithoutLicence.
		Global.have_full_license = false;
	}

	/** Posts reqType with params (a form token when "token" is among them); the request is kept in req. */
	static MockHttpServletResponse post(String reqType, String... params) throws Exception {
		// Params are read as name/value pairs, and a trailing odd name is ignored; a token value
		// is also stored as the session employee's token key, so the form token matches it.
		for (int i = 0; i + 1 < params.length; i += 2)
			if (params[i].equals("token"))
				((Employee) session.getAttribute("employee")).setToken_key(params[i + 1]);
		MockHttpServletResponse res = AppHarness.post(reqType, session, params);
		req = AppHarness.last;
		return res;
	}

	static String form(String reqType, String id, String name, String cycle, String active) throws Exception {
		// Saves a MaintainJob task on server tomcat with token tok- plus the name and time
		// 01:02:03; returns the forwarded page. An empty id creates the row, and a row id updates
		// it.
		return post(reqType, "token", "tok-" + name, "TASK$id", id, "TASK$taskname", name, "TASK$taskclass", "MaintainJob",
				"TASK$servername", "tomcat", "TASK$taskcycle", cycle, "TASK$tasktime", "01:02:03", "TASK$active", active).getForwardedUrl();
	}

	static BizObject task(String name) throws Exception {
		BizObject t = new BizObject("task");
		t.set("taskname", name);
		// getOne with an example that carries only taskname; the delete checks rely on it
		// returning null when no row matches.
		return t.getQF().getOne(t);
	}

	static Trigger.TriggerState state(BizObject t) {
		// Quartz reports NONE when no trigger exists for the task.
		return QuartzManager.getJobState(t);
	}

	static String cron(BizObject t) throws Exception {
		// Triggers are keyed by task id in group trigger1; the cast fails if the trigger is not a
		// cron trigger.
		return ((CronTrigger) StdSchedulerFactory.getDefaultScheduler().getTrigger(new TriggerKey(t.getId(), "trigger1"))).getCronExpression();
	}

	/** The older page includes a template page that links and posts to the handler that included it, not to task.TaskAH. */
	static String toOlderHandler(String page) throws Exception {
		// Reads the page from the source tree and takes its first jsp:include; the included
		// template must pick task.TaskAH when requested directly, task.TaskActionHandler when
		// included, and must contain no fixed task.TaskAH. path.
		Matcher m = Pattern.compile("<jsp:include page=\"([^\"]+)\"/>").matcher(FileUtils.readFileToString(new File("src/main/webapp" + page), "UTF-8"));
		assertTrue(page, m.find());
		String t = FileUtils.readFileToString(new File("src/main/webapp" + m.group(1)), "UTF-8");
		assertTrue(page, t.contains("<c:set var=\"ah\" value=\"${empty requestScope['javax.servlet.include.servlet_path'] ? 'task.TaskAH' : 'task.TaskActionHandler'}\"/>"));
		assertFalse(page, Pattern.compile("[/\"]task\\.TaskAH\\.").matcher(t).find());
		// Returns the page unchanged so that the check can wrap a forwarded URL inside
		// assertEquals.
		return page;
	}

	static JSONObject json(String reqType, String... params) throws Exception {
		return new JSONObject(post(reqType, params).getContentAsString());
	}

	@Test
	public void licensedFunctionsAreRefusedWithoutLicence() throws Exception {
		// Without the license, both handlers forward to a URL ending in the license-deny tip, and
		// the JSON variant answers respcode 0019.
		for (String f : new String[] { "task.TaskAH.listTask", "task.TaskActionHandler.listDeptProblem" })
			assertTrue(f, post(f).getForwardedUrl().endsWith("tipInfo=" + ActionHandler.LICENSE_DENY));
		String body = post("task.TaskAH.listTaskToJson").getContentAsString();
		assertTrue(body, body.contains("\"respcode\":\"0019\""));
	}

	@Test
	public void taskAHPagesChangeTheSchedule() throws Exception {
		Global.have_full_license = true;
		// Cycle 2 at 01:02:03 yields the daily cron 03 02 01 * * ?, seconds first; the list page
		// then holds the new row.
		assertEquals("/template/basic/task/taskList.jsp", form("task.TaskAH.addOrUpdateTask", "", "tt-page", "2", "1"));
		BizObject t = task("tt-page");
		// contains relies on BizObject equality with the freshly read row.
		assertTrue(((List<?>) req.getAttribute("objList")).contains(t));
		// Active 1 schedules the trigger, so its state is NORMAL.
		assertEquals(Trigger.TriggerState.NORMAL, state(t));
		assertEquals("03 02 01 * * ?", cron(t));
		assertEquals("/template/basic/task/taskOper.jsp", post("task.TaskAH.showTask", "objId", t.getId()).getForwardedUrl());
		assertEquals("tt-page", ((BizObject) req.getAttribute("obj")).getString("taskname"));
		assertEquals("/template/basic/task/taskView.jsp", post("task.TaskAH.viewTask", "objId", t.getId()).getForwardedUrl());
		assertEquals(t.getId(), ((BizObject) req.getAttribute("obj")).getId());
		// A log row on the filter date, so listTaskLog with that rundate finds exactly one row.
		AppHarness.sql("insert into tasklog(id,taskid,rundate,usetime,result,remark) values('tt-log','" + t.getId() + "','2026-01-02 03:04:05',5,'1','OK 完成')");
		assertEquals("/template/basic/task/taskLogList.jsp", post("task.TaskAH.listTaskLog", "taskid", t.getId(), "rundate", "2026-01-02").getForwardedUrl());
		assertEquals(1, ((List<?>) req.getAttribute("objList")).size());
		// Saving the same id with active 0 removes the trigger and sets runstatus to 0.
		form("task.TaskAH.addOrUpdateTask", t.getId(), "tt-page", "2", "0");
		assertEquals(Trigger.TriggerState.NONE, state(t));
		assertEquals("0", task("tt-page").getString("runstatus"));
		assertEquals("/template/basic/task/taskList.jsp", post("task.TaskAH.deleteTask", "objId", t.getId()).getForwardedUrl());
		assertNull(task("tt-page"));
	}

	@Test
	public void taskAHJsonTwinsChangeTheSchedule() throws Exception {
		Global.have_full_license = true;
		assertEquals("0000", json("task.TaskAH.addOrUpdateTaskToJson", "TASK$taskname", "tt-json", "TASK$taskclass", "MaintainJob",
				"TASK$servername", "tomcat", "TASK$taskcycle", "1", "TASK$tasktime", "00:10:00", "TASK$active", "1").getString("respcode"));
		BizObject t = task("tt-json");
		// Cycle 1 at 00:10:00 yields 00 10 * * ?, minute 10 of every hour, which viewTaskToJson
		// names 每小时.
		assertEquals("00 10 * * * ?", cron(t));
		assertTrue(json("task.TaskAH.listTaskToJson").getJSONArray("datas").toString().contains("\"taskname\":\"tt-json\""));
		assertEquals(6, json("task.TaskAH.showTaskToJson", "objId", t.getId()).getJSONArray("taskcycle_datas").length() - 1);
		assertEquals("每小时", json("task.TaskAH.viewTaskToJson", "objId", t.getId()).getString("taskcycle_text"));
		AppHarness.sql("insert into tasklog(id,taskid,rundate,usetime,result,remark) values('tt-jlog','" + t.getId() + "',now(),5,'0','失败了')");
		JSONObject log = json("task.TaskAH.listTaskLogToJson", "taskid", t.getId()).getJSONArray("datas").getJSONObject(0);
		assertEquals("tt-json", log.getString("taskname"));
		// remark comes back as Base64 of UTF-8 text, and result 0 is shown as 失败.
		assertEquals("失败了", new String(Base64.decodeBase64(log.getString("remark")), "UTF-8"));
		assertEquals("失败", log.getString("result_text"));
		assertEquals("0000", json("task.TaskAH.deleteTaskToJson", "objId", t.getId()).getString("respcode"));
		assertNull(task("tt-json"));
		// Deleting through JSON also removes the trigger.
		assertEquals(Trigger.TriggerState.NONE, state(t));
	}

	@Test
	public void olderHandlerPagesChangeTheSchedule() throws Exception {
		// The older handler forwards to pages under /basic instead of /template/basic, and each
		// page is checked to route back to task.TaskActionHandler.
		assertEquals("/basic/task/taskList.jsp", toOlderHandler(form("task.TaskActionHandler.addOrUpdateTask", "", "tt-old", "2", "1")));
		BizObject t = task("tt-old");
		assertEquals(Trigger.TriggerState.NORMAL, state(t));
		// tt-off is inactive, so listActiveTask must leave it out; two log rows on different days
		// let the rundate filter keep just one of them.
		AppHarness.sql("insert into task(id,taskname,taskclass,servername,active,taskcycle) values('tt-off','tt-off','MaintainJob','tomcat','0','2')",
				"insert into tasklog(id,taskid,rundate,usetime,result,remark) values('tt-olog1','" + t.getId() + "','2026-03-04 10:00:00',5,'1','OK'),"
						+ "('tt-olog2','" + t.getId() + "','2026-03-05 10:00:00',5,'1','OK')");
		post("task.TaskActionHandler.listActiveTask");
		List<?> active = (List<?>) req.getAttribute("objList");
		assertTrue(active.contains(t) && !active.contains(task("tt-off")));
		assertEquals("/basic/task/taskOper.jsp", toOlderHandler(post("task.TaskActionHandler.showTask", "objId", t.getId()).getForwardedUrl()));
		assertEquals("/basic/task/taskView.jsp", toOlderHandler(post("task.TaskActionHandler.viewTask", "objId", t.getId()).getForwardedUrl()));
		assertEquals(t.getId(), ((BizObject) req.getAttribute("obj")).getId());
		assertEquals("/basic/task/taskLogList.jsp", toOlderHandler(post("task.TaskActionHandler.listTaskLog", "taskid", t.getId(), "rundate", "2026-03-05").getForwardedUrl()));
		List<BizObject> logs = (List<BizObject>) req.getAttribute("objList");
		assertEquals(1, logs.size());
		assertEquals("/basic/task/taskLogView.jsp", post("task.TaskActionHandler.viewTaskLog", "objId", "tt-olog2").getForwardedUrl());
		assertEquals("tt-olog2", ((BizObject) req.getAttribute("obj")).getId());
		// Marks the task as running at 40 percent; quartzStatus reports this as XML with a percent
		// sign appended.
		AppHarness.sql("update task set runstatus='1',rundate=now(),percent=40 where id='" + t.getId() + "'");
		String xml = post("task.TaskActionHandler.quartzStatus").getContentAsString();
		assertTrue(xml, xml.contains("<status>1</status><percent>40%</percent><result>...</result>"));
		form("task.TaskActionHandler.addOrUpdateTask", t.getId(), "tt-old", "2", "0");
		assertEquals(Trigger.TriggerState.NONE, state(t));
		assertEquals("/basic/task/taskList.jsp", post("task.TaskActionHandler.deleteTask", "objId", t.getId()).getForwardedUrl());
		assertNull(task("tt-old"));
		AppHarness.sql("delete from task where id='tt-off'");
	}

	@Test
	public void taskOfAnUnknownServerIsRefused() throws Exception {
		form("task.TaskActionHandler.addOrUpdateTask", "", "tt-here", "2", "1");
		// servername nosuch is refused with a message that names it, and no row is written;
		// tt-here is a valid save made first and deleted at the end.
		String url = post("task.TaskActionHandler.addOrUpdateTask", "token", "tok-tt-far", "TASK$taskname", "tt-far", "TASK$taskclass",
				"MaintainJob", "TASK$servername", "nosuch", "TASK$taskcycle", "2", "TASK$tasktime", "01:02:03", "TASK$active", "1").getForwardedUrl();
		assertTrue(url, url.contains("服务器名 nosuch 不存在"));
		assertNull(task("tt-far"));
		post("task.TaskActionHandler.deleteTask", "objId", task("tt-here").getId());
	}

	/** Waits up to 20 s for the task of this name to be marked done after its n-th logged run. */
	static BizObject done(String name, int n) throws Exception {
		// 200 tries 100 ms apart give the 20 seconds; the sleep runs only after a try that failed.
		for (int i = 0; i < 200; i++, Thread.sleep(100)) {
			BizObject t = task(name);
			// Done means the job has set active to 0 and the task id has exactly n tasklog rows,
			// counted over every run.
			if (t != null && t.getString("active").equals("0")
					&& QueryFactory.executeQuerySQL("select * from tasklog where taskid='" + t.getId() + "'").size() == n)
				return t;
		}
		throw new AssertionError(name + " has not run " + n + " times");
	}

	static List<BizObject> listed() {
		return (List<BizObject>) req.getAttribute("objList");
	}

	/** A list sorts by a column of its table, as the pager's orderby sends it; the request's other text is no SQL. */
	@Test
	public void listSortsByItsTableColumnsOnly() throws Exception {
		// tt-s乙 has the later tasktime, so a descending sort on tasktime lists it first; one row
		// is active and one is not.
		AppHarness.sql("insert into task(id,taskname,taskclass,servername,active,taskcycle,tasktime) values"
				+ "('tt-s1','tt-s甲','MaintainJob','other','1','2','03:00:00'),('tt-s2','tt-s乙','MaintainJob','other','0','2','04:00:00')");
		post("task.TaskActionHandler.listTask", "TASK$taskname", "tt-s", "orderBy", "tasktime desc");
		assertEquals("tt-s乙", listed().get(0).getString("taskname"));
		// An orderBy that is not one of the table's sort columns must not break the list: both
		// rows still come back.
		post("task.TaskActionHandler.listTask", "TASK$taskname", "tt-s", "orderBy", "sortno desc");
		assertEquals(2, listed().size());
		// The filter active='1' would drop tt-s乙, so getting both rows shows that the request text
		// is not applied as SQL.
		post("task.TaskActionHandler.listTask", "TASK$taskname", "tt-s", "hardcoreFilter", "active='1'");
		assertEquals(2, listed().size());
		// The generic query with qryColumn and an orderBy also returns both rows.
		post("task.TaskActionHandler.query", "qryColumn", "task$taskname", "qryValue", "tt-s", "orderBy", "sortno");
		assertEquals(2, listed().size());
	}

	@Test
	public void runNowTaskRunsOnTheRowAsSaved() throws Exception {
		BizObject t = null;
		for (int n = 1; n <= 4; n++) { // saved new, then changed: each save races its job
			// Cycle 6, active 1: each save renames the same row, and done waits for the new name
			// with one more log row, so four saves expect four runs.
			form("task.TaskActionHandler.addOrUpdateTask", t == null ? "" : t.getId(), "tt-now" + n, "6", "1");
			t = done("tt-now" + n, n);
		}
		// The run after the fourth save ended with result 1.
		assertEquals("1", t.getString("result"));
		AppHarness.sql("delete from task where id='" + t.getId() + "'");
	}

	@Test
	public void deptProblemListIsShownWithLicence() throws Exception {
		Global.have_full_license = true;
		// With the license, the department problem list forwards to its page.
		assertEquals("/deptproblem/deptproblemList.jsp", post("task.TaskActionHandler.listDeptProblem").getForwardedUrl());
	}
}
