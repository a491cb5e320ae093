/*
 * Drives the accounting handler and the workflow job handler through AppHarness with four
 * sessions, system as the bill starter and wfa, wfb and wfc as approvers, and checks the results
 * in the workflow and accounting tables. The class setup empties jobs, cases, authorizations,
 * budget lines and bills, deletes the flow definitions with ids starting wf, then creates the
 * three employees and project pj-wf before the application starts. Each test builds its own flow
 * with flow, refers a new bill into it with refer, and then acts on the open jobs found by job, in
 * the order the engine creates them. run keeps the last response and request in shared fields that
 * the assertions read.
 */
package sand.actionhandler.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.PageContext;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.depot.servlet.system.AppHarness;
import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.taglib.html.OutTag;
import tool.workflow.service.JobService;

/**
 * The workflow engine as users drive it: accounting bills referred into flows, the approvers'
 * to-do lists, approve, countersign, reject, send back, redo, cancel, notify and the legacy
 * to-do pages.
 */
public class WorkFlowEngineTest {
	/**
	 * Request-type prefixes; the handler method follows the trailing dot.
	 */
	private static final String AC = "basic.accounting.AccountingActionHandler.";
	private static final String JOB = "workflow.JobActionHandler.";

	/**
	 * One login per user, made once for all tests.
	 */
	private static MockHttpSession sys, a, b, c;
	private static MockHttpServletResponse res;
	private static MockHttpServletRequest lastRequest;

	@BeforeClass
	public static void start() throws Exception {
		// Definitions are deleted only for ids starting wf, so each test's fixed-id flow rows
		// insert without clashing with earlier runs.
		AppHarness.sql("delete from workflow.job_fl", "delete from workflow.point_case_fl", "delete from workflow.flow_case_fl",
				"delete from workflow.impower_fl", "delete from re_project_budget_pj", "delete from accounting",
				"delete from project_pj where id='pj-wf'", "delete from workflow.flow_notify_fl where id like 'wf%'",
				"delete from workflow.condition_detail_fl where id like 'wf%'", "delete from workflow.condition_fl where id like 'wf%'",
				"delete from workflow.flow_link_fl where id like 'wf%'", "delete from workflow.re_point_user_fl where id like 'wf%'",
				"delete from workflow.re_point_role_fl where id like 'wf%'", "delete from re_b_role_user where id like 'wf%'", "delete from b_role where id like 'wf%'",
				"delete from workflow.point_fl where id like 'wf%'", "delete from workflow.flow_fl where id like 'wf%'",
				"delete from employee where userid in ('wfa','wfb','wfc')",
				"insert into employee(userid,loginname,username,password,pwdtype,status) values('wfa','wfa','甲',MD5('x'),'md5','0'),"
						+ "('wfb','wfb','乙',MD5('x'),'md5','0'),('wfc','wfc','丙',MD5('x'),'md5','0')",
				"insert into project_pj(id,no,name) values('pj-wf','P1','项目一')");
		AppHarness.start();
		sys = AppHarness.login("system");
		a = AppHarness.login("wfa");
		b = AppHarness.login("wfb");
		c = AppHarness.login("wfc");
	}

	/** Flow id with start point id+"a" (users of a) and end point id+"b" (users of b), published. */
	private static void flow(String id, String jointlyA, String goB, String usersA, String usersB) throws Exception {
		// The start point has symbol 0 and the end point symbol 1, joined by link id+"l". jointlyA
		// 1 makes the start point a countersign point, and goB, if given, becomes the end point's
		// go_status, the point a back from B returns to.
		AppHarness.sql("insert into workflow.flow_fl(id,name,type,symbol,enable) values('" + id + "','" + id + "','accounting','0','1')",
				"insert into workflow.point_fl(id,flow_id,name,symbol,enable,point_jointly) values('" + id + "a','" + id + "','A','0','1','" + jointlyA + "')",
				"insert into workflow.point_fl(id,flow_id,name,symbol,enable,point_jointly,go_status) values('" + id + "b','" + id + "','B','1','1','0',"
						+ (goB == null ? "null" : "'" + goB + "'") + ")",
				"insert into workflow.flow_link_fl(id,flow_id,pre_point_id,next_point_id,enable) values('" + id + "l','" + id + "','" + id + "a','" + id + "b','1')");
		pointUsers(id + "a", usersA);
		pointUsers(id + "b", usersB);
	}

	private static void pointUsers(String point, String users) throws Exception {
		// Users are comma-separated; each row id is the point id plus the user id, so wf9a and wfc
		// give wf9awfc.
		for (String u : users.split(","))
			AppHarness.sql("insert into workflow.re_point_user_fl(id,point_id,user_id,enable) values('" + point + u + "','" + point + "','" + u + "','1')");
	}

	private static MockHttpServletRequest run(String reqType, MockHttpSession s, String... params) throws Exception {
		// res keeps the body and forward of the call, and lastRequest keeps the attributes the
		// handler set.
		res = AppHarness.post(reqType, s, params);
		return lastRequest = AppHarness.last;
	}

	private static List<BizObject> rows(String sql) throws Exception {
		return QueryFactory.executeQuerySQL(sql);
	}

	private static String one(String sql) throws Exception {
		List<BizObject> l = rows(sql);
		// Reads column v of the first row, so every query names its result column v; returns null
		// when there are no rows.
		return l.isEmpty() ? null : l.get(0).getString("v");
	}

	/** A new bill of one line, referred into the flow; its id. */
	private static String refer(String flow, String amount) throws Exception {
		// add creates a bill with one budget line and answers with the bill id as body; refer
		// needs that id plus the generated bill number.
		run(AC + "add", sys, "accounting$name", "bill", "re_project_budget_pj$project_id", "pj-wf", "re_project_budget_pj$amount", amount);
		String id = res.getContentAsString().trim();
		run(AC + "refer", sys, "accounting$id", id, "accounting$no", one("select no v from accounting where id='" + id + "'"),
				"accounting$flow_id", flow, "accounting$importance", "0");
		return id;
	}

	/** The open job of a user on a bill. */
	private static String job(String bill, String user) throws Exception {
		// Open means job_status 0 and is_valid either unset or 1; returns null once the job is
		// processed, and the first row when a user has several.
		return one("select id v from workflow.job_fl where bill_id='" + bill + "' and user_id='" + user + "' and job_status='0' and (is_valid is null or is_valid='1')");
	}

	private static String status(String bill) throws Exception {
		return one("select status v from accounting where id='" + bill + "'");
	}

	@Test
	public void accountingBillIsEditedListedViewedAndReimbursed() throws Exception {
		run(AC + "add", sys, "accounting$name", "差旅", "re_project_budget_pj$project_id", "pj-wf", "re_project_budget_pj$amount", "12.50");
		String id = res.getContentAsString().trim();
		BizObject bill = new QueryFactory("accounting").getByID(id);
		// A new bill has status 0 and a number of ac followed by digits; listing by that number
		// finds its single line, with audit status 等待.
		assertEquals("0", bill.getString("status"));
		assertTrue(bill.getString("no").matches("ac\\d+"));
		MockHttpServletRequest req = run(AC + "list", sys, "accounting$no", bill.getString("no"));
		assertEquals("/template/basic/accounting/accounting_list.jsp", res.getForwardedUrl());
		List<BizObject> list = (List<BizObject>) req.getAttribute("objList");
		assertEquals(1, list.size());
		assertEquals("等待", list.get(0).getString("audit_status"));
		String line = list.get(0).getId();
		// Saving with an empty flow_id is refused with a tip; with wf1 the new name is stored.
		req = run(AC + "save", sys, "accounting$id", id, "accounting$name", "差旅费", "accounting$flow_id", "");
		assertTrue(String.valueOf(req.getAttribute("tipInfo")).contains("流程不能为空"));
		run(AC + "save", sys, "accounting$id", id, "accounting$name", "差旅费", "accounting$flow_id", "wf1");
		assertEquals("差旅费", new QueryFactory("accounting").getByID(id).getString("name"));
		req = run(AC + "show", sys, "objId", id);
		assertEquals("1", req.getAttribute("is_audit"));
		assertEquals(1, ((List<?>) req.getAttribute("objList")).size());
		req = run(AC + "showAdd", sys, "detailId", line);
		assertEquals("pj-wf", ((BizObject) req.getAttribute("budget")).getString("project_id"));
		req = run(AC + "view", sys, "detailId", line);
		assertEquals("/template/project/projectbudget/view.jsp", res.getForwardedUrl());
		assertEquals("项目一", ((BizObject) req.getAttribute("obj")).getString("name"));
		run(AC + "showRm", sys, "detailId", line);
		assertEquals("/template/basic/accounting/rm_edit.jsp", res.getForwardedUrl());
		// rm sets is_rm to 1 on the line; deleting the bill's only line then removes the bill
		// itself.
		run(AC + "rm", sys, "re_project_budget_pj$id", line);
		assertEquals("1", one("select is_rm v from re_project_budget_pj where id='" + line + "'"));
		run(AC + "deleteDetail", sys, "detailId", line, "objId", id);
		assertNull(new QueryFactory("accounting").getByID(id));
	}

	@Test
	public void addedLineKeepsTheBillNumber() throws Exception {
		run(AC + "add", sys, "accounting$name", "bill", "re_project_budget_pj$project_id", "pj-wf", "re_project_budget_pj$amount", "1");
		String id = res.getContentAsString().trim(), no = one("select no v from accounting where id='" + id + "'");
		// Adding a second line under the bill id keeps the number already given.
		run(AC + "add", sys, "accounting$id", id, "re_project_budget_pj$project_id", "pj-wf", "re_project_budget_pj$amount", "2");
		assertEquals(no, one("select no v from accounting where id='" + id + "'"));
	}

	@Test
	public void unfilteredListShowsBudgetLinesWithoutBill() throws Exception {
		// A budget line without a bill shows in the unfiltered list with an empty audit status; it
		// is deleted before the assertion so that a failure leaves nothing behind.
		AppHarness.sql("insert into re_project_budget_pj(id,project_id,amount) values('wfbud','pj-wf',5)");
		List<BizObject> list = (List<BizObject>) run(AC + "list", sys, "pagesize", "1000").getAttribute("objList");
		AppHarness.sql("delete from re_project_budget_pj where id='wfbud'");
		assertTrue(list.stream().anyMatch(o -> o.getId().equals("wfbud") && o.getString("audit_status").isEmpty()));
	}

	@Test
	public void referredBillGoesThroughTwoApproversAndIsPassed() throws Exception {
		flow("wf1", "0", null, "wfa", "wfb");
		// wfa's older jobs are removed so that the to-do list and count below see only this bill.
		AppHarness.sql("delete from workflow.job_fl where user_id='wfa'");
		String bill = refer("wf1", "10");
		// Referring sets the bill to status 1 and opens a job for wfa at the start point.
		assertEquals("1", status(bill));
		String ja = job(bill, "wfa");
		assertNotNull(ja);
		// the engine's jobs carry no validity: they count as enabled
		JobService js = (JobService) WebApplicationContextUtils.getWebApplicationContext(AppHarness.context).getBean("jobService");
		assertEquals(1, js.getJobsByPointCaseIdWithEnable(one("select point_case_id v from workflow.job_fl where id='" + ja + "'")).size());
		// sort 0 with bill_type accounting lists normal to-dos, and each row names the handler and
		// the starter.
		MockHttpServletRequest req = run(JOB + "listMyToDo", a, "sort", "0", "bill_type", "accounting");
		List<BizObject> todo = (List<BizObject>) req.getAttribute("objList");
		assertEquals(1, todo.size());
		assertEquals("basic.accounting.AccountingActionHandler", todo.get(0).getString("action"));
		assertEquals("system", todo.get(0).getString("start_user_name"));
		run(JOB + "getNormalMyToDoCnt", a);
		// cnt comes back as a string in the JSON body.
		assertTrue(res.getContentAsString(), res.getContentAsString().contains("\"cnt\":\"1\""));
		run(JOB + "getNormalMyDom", a);
		assertTrue(res.getContentAsString().contains("listMyToDo?bill_type=accounting&sort=0"));
		req = run(AC + "showJob", a, "job_id", ja);
		// showJob gives type 2 for an open job and, as checked later, type 1 once it is processed.
		assertEquals("2", req.getAttribute("type"));
		assertEquals(bill, ((BizObject) req.getAttribute("obj")).getId());
		// Approving closes wfa's job and opens one for wfb at the end point.
		run(AC + "dispose", a, "job_id", ja, "job_fl$idea", "ok");
		assertNull(job(bill, "wfa"));
		String jb = job(bill, "wfb");
		assertNotNull(jb);
		req = run(JOB + "listReturnMyToDo", a, "objId", ja);
		assertEquals(0, ((List<?>) req.getAttribute("objList")).size());
		// listMyDo holds the job wfa processed, under a single bill type.
		req = run(JOB + "listMyDo", a);
		assertTrue(((List<BizObject>) req.getAttribute("objList")).stream().anyMatch(j -> j.getId().equals(ja)));
		assertEquals(1, ((List<?>) req.getAttribute("type_list")).size());
		run(AC + "dispose", b, "job_id", jb, "job_fl$idea", "ok");
		// The end point's approval passes the bill (status 2) and the case (status 1), and both
		// ideas are listed.
		assertEquals("2", status(bill));
		assertEquals("1", one("select status v from workflow.flow_case_fl where bill_id='" + bill + "'"));
		req = run(AC + "showJob", b, "job_id", jb);
		assertEquals("1", req.getAttribute("type"));
		assertEquals(2, ((List<?>) req.getAttribute("ideaList")).size());
		// the starter is told the bill passed
		assertEquals("4", one("select job_type v from workflow.job_fl where bill_id='" + bill + "' and user_id='system'"));
		// a processed job is not processed twice
		req = run(AC + "dispose", b, "job_id", jb, "job_fl$idea", "again");
		assertTrue(String.valueOf(req.getAttribute("tipInfo")).contains("已审批完成"));
	}

	@Test
	public void countersignPointWaitsForEveryApprover() throws Exception {
		// wfa as a user of the point, wfc through a flow role of it
		flow("wf2", "1", null, "wfa", "wfb");
		// wfc reaches the start point only through role wf2r, and the job records that role.
		AppHarness.sql("insert into b_role(id,name,type,isvalid) values('wf2r','审批岗','1','1')",
				"insert into re_b_role_user(id,b_role_id,user_id) values('wf2ru','wf2r','wfc')",
				"insert into workflow.re_point_role_fl(id,point_id,role_id,enable) values('wf2ar','wf2a','wf2r','1')");
		String bill = refer("wf2", "10");
		assertEquals("wf2r", one("select role_id v from workflow.job_fl where id='" + job(bill, "wfc") + "'"));
		run(AC + "dispose", a, "job_id", job(bill, "wfa"), "job_fl$idea", "ok");
		// With countersign on, wfa's approval alone does not advance the case: wfb gets no job
		// until wfc approves as well.
		assertNull(job(bill, "wfb"));
		assertNotNull(job(bill, "wfc"));
		run(AC + "dispose", c, "job_id", job(bill, "wfc"), "job_fl$idea", "ok");
		assertNotNull(job(bill, "wfb"));
		AppHarness.sql("delete from workflow.re_point_role_fl where id='wf2ar'", "delete from re_b_role_user where id='wf2ru'", "delete from b_role where id='wf2r'");
	}

	@Test
	public void backRejectsToGoStatusPointThenToStarterWhoSavesAndRedoes() throws Exception {
		flow("wf3", "0", "wf3a", "wfa", "wfb");
		String bill = refer("wf3", "10");
		run(AC + "dispose", a, "job_id", job(bill, "wfa"), "job_fl$idea", "ok");
		// wfb's back at B goes to go_status point wf3a, giving wfa a job of type 5.
		run(AC + "back", b, "job_id", job(bill, "wfb"), "job_fl$idea", "no");
		String reject = job(bill, "wfa");
		assertEquals("5", one("select job_type v from workflow.job_fl where id='" + reject + "'"));
		// start point has no go_status: back to the starter
		run(AC + "back", a, "job_id", reject, "job_fl$idea", "no");
		// A back from the start point goes to the starter, system, as a job of type 2, and the
		// bill stays at status 1.
		String back = job(bill, "system");
		assertEquals("2", one("select job_type v from workflow.job_fl where id='" + back + "'"));
		assertEquals("1", status(bill));
		// a second case may not start while this one runs
		run(AC + "refer", sys, "accounting$id", bill, "accounting$flow_id", "wf3");
		assertEquals(1, rows("select id from workflow.flow_case_fl where bill_id='" + bill + "'").size());
		// backSave stores the edit and leads back to the job page; redo restarts at the start
		// point with importance 1, which shows as sort=1 in wfa's important list.
		run(AC + "backSave", sys, "job_id", back, "accounting$id", bill, "accounting$name", "改过");
		assertEquals("/basic.accounting.AccountingActionHandler.showJob?job_id=" + back, String.valueOf(lastRequest.getAttribute("nextUrl")));
		run(AC + "redo", sys, "job_id", back, "job_fl$idea", "again", "accounting$importance", "1");
		assertNotNull(job(bill, "wfa"));
		assertEquals("1", one("select importance v from workflow.job_fl where id='" + job(bill, "wfa") + "'"));
		run(JOB + "getImportanceMyDom", a);
		assertTrue(res.getContentAsString().contains("sort=1"));
	}

	@Test
	public void cancelClosesCaseAndBill() throws Exception {
		flow("wf4", "0", null, "wfa", "wfb");
		String bill = refer("wf4", "10");
		// wfa's back hands the job to system, who cancels it: the bill becomes 3 and the case 0,
		// no open valid job is left, and the list shows 已终止执行.
		run(AC + "back", a, "job_id", job(bill, "wfa"), "job_fl$idea", "no");
		run(AC + "cancel", sys, "job_id", job(bill, "system"), "job_fl$idea", "close");
		assertEquals("3", status(bill));
		assertEquals("0", one("select status v from workflow.flow_case_fl where bill_id='" + bill + "'"));
		assertEquals(0, rows("select id from workflow.job_fl where bill_id='" + bill + "' and job_status='0' and (is_valid is null or is_valid='1')").size());
		run(AC + "list", sys, "accounting$status", "3");
		List<BizObject> list = (List<BizObject>) lastRequest.getAttribute("objList");
		assertEquals("已终止执行", list.get(0).getString("audit_status"));
	}

	@Test
	public void notifyListGetsNoticesAtStartAndEnd() throws Exception {
		flow("wf5", "0", null, "wfa", "wfb");
		// wfc's older jobs are cleared so that the count after refer is exactly 1; wfc gets notice
		// types 0 and 1 for this flow.
		AppHarness.sql("delete from workflow.job_fl where user_id='wfc'");
		AppHarness.sql("insert into workflow.flow_notify_fl(id,flow_id,notify_type,notify_user_id) values('wf5s','wf5','0','wfc'),('wf5e','wf5','1','wfc')");
		String bill = refer("wf5", "10");
		run(JOB + "getMyNoticeCnt", c);
		assertTrue(res.getContentAsString().contains("\"cnt\":\"1\""));
		run(JOB + "getNoticeMyDom", c);
		assertTrue(res.getContentAsString().contains("sort=3"));
		String notice = job(bill, "wfc");
		// Opening the notice shows type 1 and closes it, so wfc has no open job until the notice
		// of job_type 3 arrives when the case ends.
		assertEquals("1", run(AC + "showJob", c, "job_id", notice).getAttribute("type"));
		assertNull(job(bill, "wfc"));
		run(AC + "dispose", a, "job_id", job(bill, "wfa"), "job_fl$idea", "ok");
		run(AC + "dispose", b, "job_id", job(bill, "wfb"), "job_fl$idea", "ok");
		assertEquals("3", one("select job_type v from workflow.job_fl where bill_id='" + bill + "' and user_id='wfc' and job_status='0'"));
	}

	@Test
	public void impoweredUserSeesAndProcessesJobsOfTheUserWhoImpoweredHim() throws Exception {
		flow("wf6", "0", null, "wfa", "wfb");
		// wfa authorizes wfc for accounting bills; wfc's list then holds wfa's job, and processing
		// it stores wfc as authorized_user_id.
		AppHarness.sql("insert into workflow.impower_fl(id,user_id,authorized_user_id,bill_type,status) values('wf6i','wfa','wfc','accounting','1')");
		String bill = refer("wf6", "10");
		String ja = job(bill, "wfa");
		List<BizObject> todo = (List<BizObject>) run(JOB + "load", c).getAttribute("objList");
		assertTrue(todo.stream().anyMatch(j -> j.getId().equals(ja)));
		run(AC + "dispose", c, "job_id", ja, "job_fl$idea", "ok");
		assertEquals("wfc", one("select authorized_user_id v from workflow.job_fl where id='" + ja + "'"));
		// the audit page's handler column (h:out in accounting_view.jsp) names the acting user
		Matcher m = Pattern.compile("<h:out type=\"(employee.username)\" value=\"([^\"]+)\"/>").matcher(
				FileUtils.readFileToString(new File("src/main/webapp/template/basic/accounting/accounting_view.jsp"), "UTF-8"));
		assertTrue(m.find());
		MockHttpServletResponse out = new MockHttpServletResponse();
		out.setCharacterEncoding("UTF-8");
		PageContext pc = new MockPageContext(AppHarness.context, new MockHttpServletRequest(AppHarness.context), out);
		for (BizObject j : (List<BizObject>) run(AC + "showJob", b, "job_id", job(bill, "wfb")).getAttribute("ideaList"))
			if (j.getId().equals(ja))
				pc.setAttribute("j", j);
		OutTag tag = new OutTag();
		tag.setPageContext(pc);
		tag.setType(m.group(1));
		tag.setValue(m.group(2));
		tag.doStartTag();
		pc.getOut().flush();
		assertEquals("丙", out.getContentAsString());
		AppHarness.sql("delete from workflow.impower_fl");
	}

	@Test
	public void legacyToDoPagesListJobsAndSendBackThroughTheEngine() throws Exception {
		flow("wf7", "0", null, "wfa", "wfb");
		String bill = refer("wf7", "10");
		String ja = job(bill, "wfa");
		// The legacy page lists wfa's open job and forwards to the OA page; untreadSender then
		// returns the job to system as type 2.
		MockHttpServletRequest req = run(JOB + "getMyJobWillDoList", a, "objId", ja);
		assertEquals("/oa/job/myJobWillDoList.jsp", res.getForwardedUrl());
		assertTrue(((List<BizObject>) req.getAttribute("objList")).stream().anyMatch(j -> j.getId().equals(ja)));
		run(JOB + "getEmphasisMyJobWillDoList", a);
		assertEquals("/oa/job/myJobEmpWillDoList.jsp", res.getForwardedUrl());
		run(JOB + "untreadSender", a, "objId", ja, "JOB$Remark", "no");
		assertEquals("2", one("select job_type v from workflow.job_fl where bill_id='" + bill + "' and user_id='system' and job_status='0'"));
	}

	@Test
	public void legacyFinishClosesCountersignPointAndMovesTheCaseToTheEnd() throws Exception {
		// wfa and wfc share a countersign start point; a legacy finish by wfa closes wfc's job too
		// and sets the case status to the end point's id, wf9b.
		flow("wf9", "1", null, "wfa,wfc", "wfb");
		String bill = refer("wf9", "10");
		run(JOB + "finish", a, "objId", job(bill, "wfa"), "JOB$Remark", "ok");
		assertNull(job(bill, "wfc"));
		assertEquals("wf9b", one("select status v from workflow.flow_case_fl where bill_id='" + bill + "'"));
		// Finishing at the end point passes the bill (2) and the case (1).
		run(JOB + "finish", b, "objId", job(bill, "wfb"), "JOB$Remark", "ok");
		assertEquals("2", status(bill));
		assertEquals("1", one("select status v from workflow.flow_case_fl where bill_id='" + bill + "'"));
	}

	@Test
	public void legacyEndFlowTurnsTheBillDownAndEndsTheCase() throws Exception {
		flow("wf10", "1", null, "wfa,wfc", "wfb");
		String bill = refer("wf10", "10");
		// endFlow at the start point ends everything: the bill is 3, the case 0, and no open valid
		// job is left.
		run(JOB + "endFlow", a, "objId", job(bill, "wfa"), "JOB$Remark", "no");
		assertEquals("3", status(bill));
		assertEquals("0", one("select status v from workflow.flow_case_fl where bill_id='" + bill + "'"));
		assertEquals(0, rows("select id from workflow.job_fl where bill_id='" + bill + "' and job_status='0' and (is_valid is null or is_valid='1')").size());
	}

	@Test
	public void linkConditionsRouteTheCase() throws Exception {
		// wf8a -> wf8b (wfb) when the lines sum over 1000, wf8a -> wf8c (wfc) when not; both -> wf8d
		flow("wf8", "0", null, "wfa", "wfb");
		// wf8b loses symbol 1, so the new point wf8d is the only end point; the links from wf8a
		// test the line amount, over 1000 to wf8b and at most 1000 to wf8c.
		AppHarness.sql("update workflow.point_fl set symbol=null where id='wf8b'",
				"insert into workflow.point_fl(id,flow_id,name,enable,point_jointly) values('wf8c','wf8','C','1','0')",
				"insert into workflow.point_fl(id,flow_id,name,symbol,enable,point_jointly) values('wf8d','wf8','D','1','1','0')",
				"insert into workflow.flow_link_fl(id,flow_id,pre_point_id,next_point_id,enable) values('wf8l2','wf8','wf8a','wf8c','1'),"
						+ "('wf8l3','wf8','wf8b','wf8d','1'),('wf8l4','wf8','wf8c','wf8d','1')",
				"insert into workflow.condition_fl(id,flow_link_id,table_name,param,data_type,conditions,s_condition,enable) values"
						+ "('wf8c1','wf8l','re_project_budget_pj','amount','2','0','2','1'),('wf8c2','wf8l2','re_project_budget_pj','amount','2','0','2','1')",
				"insert into workflow.condition_detail_fl(id,condition_id,d_condition,condition_value,enable) values"
						+ "('wf8d1','wf8c1','>','1000','1'),('wf8d2','wf8c2','<=','1000','1')");
		pointUsers("wf8c", "wfc");
		pointUsers("wf8d", "wfa");
		// 5000 takes the wf8b branch and 10 takes the wf8c branch, both after wfa's approval.
		String big = refer("wf8", "5000"), small = refer("wf8", "10");
		run(AC + "dispose", a, "job_id", job(big, "wfa"), "job_fl$idea", "ok");
		run(AC + "dispose", a, "job_id", job(small, "wfa"), "job_fl$idea", "ok");
		assertNotNull(job(big, "wfb"));
		assertNull(job(big, "wfc"));
		assertNotNull(job(small, "wfc"));
		assertNull(job(small, "wfb"));
		// After wf8c the small bill reaches wf8d, whose user is wfa again.
		run(AC + "dispose", c, "job_id", job(small, "wfc"), "job_fl$idea", "ok");
		assertNotNull(job(small, "wfa"));
	}
}
