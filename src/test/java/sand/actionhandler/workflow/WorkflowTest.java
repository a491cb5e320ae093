/*
 * Drives the workflow action handlers through AppHarness as the "system" user and checks both the
 * page or message each request produces and the rows it leaves in the flow tables. The session and
 * the last response are static and shared by every helper. start() clears the workflow tables once
 * for the whole class, and the tests do not clean up after themselves, so each test gives its
 * flows distinct names that the lookup helpers can find. flow() turns the licence flag on before
 * saving, and reset() turns it back off after the class.
 */
package sand.actionhandler.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.basic.Global;
import sand.depot.servlet.system.AppHarness;
import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.workflow.service.ConditionService;
import tool.workflow.service.PointService;

/**
 * Workflow definitions as a logged-in user: flows (behind the licence), points, links with their conditions,
 * notify lists and table types, and the rules finish checks before a flow is published.
 */
public class WorkflowTest {
	/**
	 * Set once by start() and sent with every request, so all handlers see the same logged-in
	 * user.
	 */
	static MockHttpSession session;

	/**
	 * Overwritten by run() and condition(). tip() reads its forwarded URL, so it must be called
	 * before the next request replaces it.
	 */
	static MockHttpServletResponse res;

	@BeforeClass
	public static void start() throws Exception {
		AppHarness.start();
		// Foreign key checks are turned off so child and parent tables can be emptied in any
		// order, then turned back on. The task, tasklog and b_role tables lose only rows whose ids
		// start with "wt". The role wt-role inserted here is the one editRoleUsers assigns later.
		AppHarness.sql("set foreign_key_checks=0", "delete from workflow.condition_detail_fl", "delete from workflow.condition_fl",
				"delete from workflow.flow_link_fl", "delete from workflow.re_point_user_fl", "delete from workflow.re_point_role_fl",
				"delete from workflow.point_fl", "delete from workflow.flow_notify_fl", "delete from workflow.flow_fl",
				"delete from workflow.re_ptable_stable_fl", "delete from tasklog where id like 'wt%'", "delete from task where id like 'wt%'",
				"delete from b_role where id like 'wt%'", "set foreign_key_checks=1",
				"insert into b_role(id,name,type,isvalid) values('wt-role','审批岗','1','1')");
		session = AppHarness.login("system");
	}

	@AfterClass
	public static void reset() {
		// The licence flag is global static state. Every flow() call leaves it true, so it is
		// cleared here for whatever runs after this class.
		Global.have_full_license = false;
	}

	/**
	 * Parameters are passed as alternating name and value. The request returned is the one the
	 * harness recorded as last, which is where handlers leave attributes such as tipInfo and
	 * objList.
	 */
	static MockHttpServletRequest run(String reqType, String... params) throws Exception {
		res = AppHarness.post(reqType, session, params);
		return AppHarness.last;
	}

	static String tip(MockHttpServletRequest req) {
		// The tipInfo attribute and the forwarded URL are joined so that one contains() check
		// matches a message from either. A missing attribute becomes the text "null".
		return String.valueOf(req.getAttribute("tipInfo")) + res.getForwardedUrl();
	}

	static BizObject row(String table, String id) throws Exception {
		// Returns null when no row has the id, which the tests use as proof that something was
		// deleted.
		return new QueryFactory(table).getByID(id);
	}

	static List<BizObject> rows(String table, String col, String value) throws Exception {
		return new QueryFactory(table).query(col, value);
	}

	/**
	 * The licence is switched on first because addOrUpdate stores nothing without it, as the first
	 * test shows. The first row with the given name is returned, so names must be unique across
	 * all tests.
	 */
	static String flow(String name, String type) throws Exception {
		Global.have_full_license = true;
		run("workflow.FlowActionHandler.addOrUpdate", "flow_fl$name", name, "flow_fl$type", type);
		return rows("flow_fl", "name", name).get(0).getId();
	}

	/**
	 * Symbol "0" marks a start point, "1" an end point and "" any other point. The new id is found
	 * by name within the flow, and the helper fails if the save created no such point.
	 */
	static String point(String flowId, String name, String symbol) throws Exception {
		run("workflow.PointActionHandler.save", "point_fl$flow_id", flowId, "point_fl$name", name, "point_fl$symbol", symbol,
				"point_fl$point_jointly", "1", "point_fl$signal_rule", "1", "point_fl$manger_status", "0");
		for (BizObject p : rows("point_fl", "flow_id", flowId))
			if (p.getString("name").equals(name))
				return p.getId();
		throw new AssertionError("no point " + name);
	}

	static void link(String flowId, String pre, String next) throws Exception {
		run("workflow.FlowLinkActionHandler.save", "flowId", flowId, "preid", pre, "nextid", next);
	}

	/**
	 * Only links with enable "1" count. After staged edits, more than one link can leave the same
	 * point, and this picks the active one. Returns null if there is none.
	 */
	static String linkId(String flowId, String pre) throws Exception {
		for (BizObject l : rows("flow_link_fl", "flow_id", flowId))
			if (l.getString("pre_point_id").equals(pre) && l.getString("enable").equals("1"))
				return l.getId();
		return null;
	}

	@Test
	public void flowsAreListedShownSavedAndDeletedBehindTheLicence() throws Exception {
		Global.have_full_license = false;
		MockHttpServletRequest req = run("workflow.FlowActionHandler.list");
		// Without the licence, list answers with the licence message, and addOrUpdate on the next
		// line stores no row.
		assertTrue(tip(req), tip(req).contains("License不包含此功能"));
		run("workflow.FlowActionHandler.addOrUpdate", "flow_fl$name", "无权流程", "flow_fl$type", "accounting");
		assertTrue(rows("flow_fl", "name", "无权流程").isEmpty());

		String id = flow("报销流程", "accounting");
		// A new flow gets symbol "0", which the list shows with the default-flow text, and its
		// type code is shown as type_text.
		assertEquals("0", row("flow_fl", id).getString("symbol"));
		req = run("workflow.FlowActionHandler.list", "flow_fl$enable2", "2");
		assertEquals("/template/workflow/list.jsp", res.getForwardedUrl());
		BizObject listed = null;
		for (BizObject o : (List<BizObject>) req.getAttribute("objList"))
			if (o.getId().equals(id))
				listed = o;
		assertEquals("借款还款审批详情", listed.getString("type_text"));
		assertEquals("默认流程", listed.getString("symbol_text"));

		req = run("workflow.FlowActionHandler.show", "objId", id);
		assertEquals("/template/workflow/flow_edit.jsp", res.getForwardedUrl());
		run("workflow.FlowActionHandler.addOrUpdate", "flow_fl$id", id, "flow_fl$name", "借款流程", "flow_fl$type", "accounting");
		assertEquals("借款流程", row("flow_fl", id).getString("name"));

		// never enabled and without cases: deleted outright, a point with its links, the flow with its points
		String p = point(id, "开始", "0"), q = point(id, "结束", "1");
		link(id, p, q);
		// Deleting a point of a flow that was never enabled also removes the link that used it, so
		// the flow has no links left.
		run("workflow.PointActionHandler.delete", "detailId", q, "flowId", id);
		assertNull(row("point_fl", q));
		assertTrue(rows("flow_link_fl", "flow_id", id).isEmpty());
		// The never-enabled flow is removed outright together with its remaining point p.
		run("workflow.FlowActionHandler.delete", "objId", id);
		assertNull(row("flow_fl", id));
		assertNull(row("point_fl", p));
	}

	@Test
	public void finishChecksPointsLinksAndUsersThenCommitsStagedEdits() throws Exception {
		String f = flow("审批流程", "accounting");
		String s = point(f, "申请", "0"), m = point(f, "审核", ""), e = point(f, "结束", "1");
		// The first 23 characters are exactly "/template/basic/msg.jsp", so any query string after
		// the page is ignored.
		assertEquals("/template/basic/msg.jsp", res.getForwardedUrl().substring(0, 23));
		MockHttpServletRequest req = run("workflow.PointActionHandler.listPoint", "flowId", f);
		assertEquals("/template/workflow/point_edit.jsp", res.getForwardedUrl());
		assertEquals(3, ((List<?>) req.getAttribute("objList")).size());

		// points not linked and without users: both reported at once
		req = run("workflow.FlowActionHandler.finish", "flowId", f);
		// Either the code or the text of the one-start-one-end rule is accepted. The missing-users
		// check must appear in the same message.
		assertTrue(tip(req), tip(req).contains("FL0001") || tip(req).contains("有且只有一个开始和一个结束节点"));
		assertTrue(tip(req), tip(req).contains("节点下没有设置角色或者用户"));

		link(f, s, m);
		link(f, m, e);
		// The request is built and served directly, so req is the very request that answers the
		// duplicate s to m link. It is refused, and the count stays at 2.
		req = AppHarness.request("POST", "/GeneralHandleSvt?reqType=workflow.FlowLinkActionHandler.save", session, "flowId", f,
				"preid", s, "nextid", m);
		res = AppHarness.serve(req);
		assertTrue(tip(req), tip(req).contains("当前链路已存在"));
		assertEquals(2, rows("flow_link_fl", "flow_id", f).size());
		// Adding m to s closes the loop s, m, s, which finish reports. backLink then finds that
		// link and deletes it.
		link(f, m, s);
		req = run("workflow.FlowActionHandler.finish", "flowId", f);
		assertTrue(tip(req), tip(req).contains("不能出现闭环"));
		run("workflow.FlowLinkActionHandler.delete", "objId", backLink(f, m, s), "flowId", f);

		// Each of the three points gets the user system and the role wt-role, so the missing-users
		// check passes.
		for (String p : new String[] { s, m, e })
			run("workflow.PointActionHandler.editRoleUsers", "pointId", p, "flowId", f, "n$point_user_pl$user_id", "system",
					"r$b_role$id", "wt-role");
		assertEquals("system", rows("re_point_user_fl", "point_id", m).get(0).getString("user_id"));
		assertEquals("wt-role", rows("re_point_role_fl", "point_id", m).get(0).getString("role_id"));
		req = run("workflow.FlowActionHandler.finish", "flowId", f);
		assertEquals(tip(req), "1", row("flow_fl", f).getString("enable"));

		// edits of an enabled flow are staged until the next finish
		String x = point(f, "复核", "");
		assertEquals("1", row("point_fl", x).getString("prepare"));
		run("workflow.PointActionHandler.delete", "detailId", x, "flowId", f);
		assertEquals("2", row("point_fl", x).getString("prepare"));
		String me = linkId(f, m);
		run("workflow.FlowLinkActionHandler.delete", "objId", me, "flowId", f);
		assertEquals("2", row("flow_link_fl", me).getString("prepare"));
		link(f, m, e);
		// Finish commits the staged edits. The deleted point and link get enable "0", and the
		// re-added m to e link has its prepare cleared to "".
		run("workflow.FlowActionHandler.finish", "flowId", f);
		assertEquals("0", row("point_fl", x).getString("enable"));
		assertEquals("0", row("flow_link_fl", me).getString("enable"));
		assertEquals("", row("flow_link_fl", linkId(f, m)).getString("prepare"));

		// an enabled flow is only disabled by delete, and then refused by show
		run("workflow.FlowActionHandler.delete", "objId", f);
		assertEquals("0", row("flow_fl", f).getString("enable"));
		req = run("workflow.FlowActionHandler.show", "objId", f);
		assertTrue(tip(req), tip(req).contains("当前流程不能编辑"));
	}

	@Test
	public void finishWithoutStartPointReportsEveryCheck() throws Exception {
		String f = flow("无开始流程", "accounting");
		point(f, "审核", "");
		point(f, "结束", "1");
		MockHttpServletRequest req = run("workflow.FlowActionHandler.finish", "flowId", f);
		assertTrue(tip(req), tip(req).contains("有且只有一个开始和一个结束节点"));
		assertTrue(tip(req), tip(req).contains("节点下没有设置角色或者用户"));
	}

	@Test
	public void upstreamPointsOfEveryBranchAreFound() throws Exception {
		// two branches from the start, three points each, joined at the end
		String f = flow("分支流程", "accounting");
		String s = point(f, "开始", "0"), e = point(f, "结束", "1");
		List<String> all = new ArrayList<String>(Arrays.asList(s));
		for (String branch : new String[] { "甲", "乙" }) {
			String pre = s;
			for (int i = 1; i <= 3; i++) {
				String p = point(f, branch + i, "");
				link(f, pre, p);
				all.add(pre = p);
			}
			link(f, pre, e);
		}
		// The service is taken from the Spring web context so it can be called directly, without a
		// request.
		PointService ps = (PointService) WebApplicationContextUtils.getWebApplicationContext(AppHarness.context).getBean("pointService");
		List<String> ids = Arrays.asList(ps.getAllPrePointIdsByNextPointId(f, e, ""));
		assertTrue(ids.toString(), ids.containsAll(all));
	}

	/**
	 * For handlers that write their answer to the response body instead of forwarding.
	 */
	static String ajax(String reqType, String... params) throws Exception {
		run(reqType, params);
		return res.getContentAsString();
	}

	/**
	 * Each value is added as a repeated "param" parameter. The body is "ok", "no" or a message
	 * text.
	 */
	static String condition(String link, String f, String table, String field, String dataType, String main, String minor, String mx,
			String... values) throws Exception {
		MockHttpServletRequest req = AppHarness.request("POST", "/GeneralHandleSvt?reqType=workflow.FlowLinkActionHandler.add_conditions",
				session, "flow_link_id", link, "flowId2", f, "name", field, "table_name", table, "field", field, "datatype", dataType,
				"main2", main, "minor", minor, "mx", mx);
		for (String v : values)
			req.addParameter("param", v);
		res = AppHarness.serve(req);
		return res.getContentAsString();
	}

	@Test
	public void tableTypesAndLinkConditionsDecideWhichLinksABillTakes() throws Exception {
		// add returns the new table-type id. addRe attaches tasklog as a child of task, and an
		// empty name is answered with "no".
		String pt = ajax("workflow.PtableActionHandler.add", "name", "task", "premark", "任务");
		assertTrue(ajax("workflow.PtableActionHandler.addRe", "parent_id", pt, "pname", "task", "premark", "任务", "stname", "tasklog",
				"sremark", "日志").contains("tasklog"));
		assertEquals("no", ajax("workflow.PtableActionHandler.add", "name", "", "premark", ""));
		MockHttpServletRequest req = run("workflow.PtableActionHandler.list");
		assertEquals("/template/workflow/table_list.jsp", res.getForwardedUrl());
		BizObject parent = (BizObject) ((List<?>) req.getAttribute("objList")).get(0);
		assertEquals("tasklog", ((List<BizObject>) parent.get("list")).get(0).getString("tname"));

		String f = flow("任务流程", "task");
		String s = point(f, "开始", "0"), e = point(f, "结束", "1");
		link(f, s, e);
		String l = linkId(f, s);
		req = run("workflow.FlowLinkActionHandler.listFlowLink", "flowId", f);
		assertEquals("/template/workflow/link_edit.jsp", res.getForwardedUrl());
		// Two tables are offered for a task flow, task and its child tasklog. Among their fields,
		// percent has data type "2".
		assertEquals(2, ((List<?>) req.getAttribute("ptablesList")).size());
		boolean percent = false;
		for (BizObject fd : (List<BizObject>) req.getAttribute("fieldsList"))
			percent |= fd.getString("field").equals("percent") && fd.getString("data_type").equals("2");
		assertTrue(percent);

		assertTrue(ajax("workflow.FlowLinkActionHandler.getMainCondition", "datatype", "2").contains("<option value=\"0\">求和</option>"));
		assertTrue(ajax("workflow.FlowLinkActionHandler.getMinorCondition", "main2", "0").contains("或者"));
		assertEquals("", ajax("workflow.FlowLinkActionHandler.getMinorCondition", "main2", "4"));
		assertTrue(ajax("workflow.FlowLinkActionHandler.getDetailCondition", "datatype", "0", "main2", "4").contains("包含"));
		String view = ajax("workflow.FlowLinkActionHandler.getView", "optiontype", "point_jointly");
		assertTrue(view, view.contains("<option value=\"1\">会签</option>"));

		// With no value the empty-value message comes back, and a non-numeric value for numeric
		// type "2" gets "no". Only percent > 50 is stored.
		assertEquals("条件值不能为空，请重新操作！", condition(l, f, "task", "percent", "2", "2", "", ">"));
		assertEquals("no", condition(l, f, "task", "percent", "2", "2", "", ">", "多"));
		assertEquals("ok", condition(l, f, "task", "percent", "2", "2", "", ">", "50"));
		// Main "0" is the option listed as 求和 (sum) for type "2", so this condition is the sum of
		// tasklog usetime >= 100, checked together with percent > 50.
		assertEquals("ok", condition(l, f, "tasklog", "usetime", "2", "0", "2", ">=", "100"));
		AppHarness.sql("insert into task(id,taskname,taskclass,servername,percent) values('wt1','a','c','s',60),('wt2','b','c','s',60),"
				+ "('wt3','c','c','s',30)", "insert into tasklog(id,taskid,usetime) values('wt11','wt1',40),('wt12','wt1',70),('wt21','wt2',40),"
				+ "('wt31','wt3',200)");
		ConditionService cs = (ConditionService) WebApplicationContextUtils.getWebApplicationContext(AppHarness.context)
				.getBean("conditionService");
		// Traced: wt1 has percent 60 and usetime 40+70=110, so it passes. wt2 has 60 but only 40,
		// so it fails. wt3 has 200 but percent 30, so it fails.
		assertTrue(cs.validateConditionsByFlowLinkId(l, "wt1"));
		assertFalse(cs.validateConditionsByFlowLinkId(l, "wt2"));
		assertFalse(cs.validateConditionsByFlowLinkId(l, "wt3"));

		req = run("workflow.FlowLinkActionHandler.listFlowLink", "flowId", f);
		List<BizObject> conditions = (List<BizObject>) ((BizObject) ((List<?>) req.getAttribute("objList")).get(0)).get("conditions");
		assertEquals(2, conditions.size());
		// The usetime condition is picked by its param. Removing its only detail removes the
		// condition row as well, after which wt2 passes on percent alone.
		BizObject sum = conditions.get(0).getString("param").equals("usetime") ? conditions.get(0) : conditions.get(1);
		String detail = ((List<BizObject>) sum.get("details")).get(0).getId();
		run("workflow.FlowLinkActionHandler.deleteConditions", "detailId", detail, "flowId2", f);
		assertNull(row("condition_fl", sum.getId()));
		assertTrue(cs.validateConditionsByFlowLinkId(l, "wt2"));

		// on an enabled flow a new condition waits for finish
		for (String p : new String[] { s, e })
			run("workflow.PointActionHandler.editRoleUsers", "pointId", p, "flowId", f, "n$point_user_pl$user_id", "system");
		run("workflow.FlowActionHandler.finish", "flowId", f);
		assertEquals("ok", condition(l, f, "task", "taskname", "0", "4", "", "=", "a", "c"));
		assertTrue(cs.validateConditionsByFlowLinkId(l, "wt2"));
		run("workflow.FlowActionHandler.finish", "flowId", f);
		assertFalse(cs.validateConditionsByFlowLinkId(l, "wt2"));
		assertTrue(cs.validateConditionsByFlowLinkId(l, "wt1"));

		// The child link is removed first, and then the parent table type is deleted.
		assertEquals("ok", ajax("workflow.PtableActionHandler.deleteStable", "sid", rows("re_ptable_stable_fl", "parent_id", pt).get(0).getId()));
		assertTrue(rows("re_ptable_stable_fl", "parent_id", pt).isEmpty());
		assertEquals("ok", ajax("workflow.PtableActionHandler.delete", "pid", pt));
		assertNull(row("re_ptable_stable_fl", pt));
	}

	@Test
	public void notifyListsAreSavedShownAndDeleted() throws Exception {
		String f = flow("通知流程", "accounting");
		// The n$ and m$ prefixes each describe one flow_notify_fl row, so two rows are saved for
		// the flow.
		run("workflow.FlowNotifyActionHandler.addOrUpdates", "flowId", f, "notify_type", "1", "n$flow_notify_fl$flow_id", f,
				"n$flow_notify_fl$notify_user_id", "system", "n$flow_notify_fl$notify_type", "0", "n$flow_notify_fl$checkbox", "1",
				"m$flow_notify_fl$flow_id", f, "m$flow_notify_fl$notify_user_id", "system", "m$flow_notify_fl$notify_type", "0");
		MockHttpServletRequest req = run("workflow.FlowNotifyActionHandler.show", "flowId", f);
		assertEquals("/template/workflow/flow_notify_edit.jsp", res.getForwardedUrl());
		List<BizObject> list = (List<BizObject>) req.getAttribute("objList");
		assertEquals(2, list.size());
		// The row with notify_type "1" is shown with the notify-at-end text, and the user id text
		// is the login name.
		BizObject end = list.get(0).getString("notify_type").equals("1") ? list.get(0) : list.get(1);
		assertEquals("结束时通知", end.getString("notify_type_text"));
		assertEquals("system", end.getString("notify_user_id_text"));

		BizObject start = list.get(0) == end ? list.get(1) : list.get(0);
		// deletes is expected to remove the end row, which is the group marked with checkbox "1".
		// The start row is then removed by detailId.
		run("workflow.FlowNotifyActionHandler.deletes", "flowId", f, "a$flow_notify_fl$id", end.getId(), "a$flow_notify_fl$checkbox", "1",
				"b$flow_notify_fl$id", start.getId());
		assertNull(row("flow_notify_fl", end.getId()));
		run("workflow.FlowNotifyActionHandler.delete", "detailId", start.getId(), "flowId", f);
		assertTrue(rows("flow_notify_fl", "flow_id", f).isEmpty());
	}

	/**
	 * Unlike linkId, this matches both ends and ignores enable. Returns null when no such link
	 * exists.
	 */
	static String backLink(String f, String pre, String next) throws Exception {
		for (BizObject l : rows("flow_link_fl", "flow_id", f))
			if (l.getString("pre_point_id").equals(pre) && l.getString("next_point_id").equals(next))
				return l.getId();
		return null;
	}
}
