/*
 * Drives the basic module's admin action handlers through AppHarness as the logged-in "system"
 * user. Each test checks the forwarded page or response text and the rows left in the database.
 * start runs once per class: it clears the role, subject, rate and template tables and seeds two
 * functions of module bat, so all tests share that state and each test creates its own rows by
 * name. run is the single way in: it posts with the shared session, replaces the static res and
 * returns the request the harness last handled, so a caller reads res right after its run.
 */
package sand.actionhandler.basic.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import sand.depot.servlet.system.AppHarness;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

/**
 * Admin pages of the basic module as a logged-in user: bill roles with their users and rights, accounting subjects,
 * grade rates, project and task templates.
 */
public class BasicAdminTest {
	/**
	 * Created once in start after the cleanup; every request in the class reuses it.
	 */
	static MockHttpSession session;

	/**
	 * Response of the latest run; the next run overwrites it.
	 */
	static MockHttpServletResponse res;

	@BeforeClass
	public static void start() throws Exception {
		// Only functions whose id starts with bat- are removed and re-inserted, so other functions
		// stay. The emptied tables make counts exact later, such as the two acct_subject rows and
		// the single re_grade_rate row. function is quoted with backticks because it is a reserved
		// word in MySQL.
		AppHarness.sql("delete from re_b_role_user", "delete from re_bill_role", "delete from re_b_role_function",
				"delete from b_role", "delete from acct_subject", "delete from re_grade_rate", "delete from template",
				"delete from `function` where functionid like 'bat-%'",
				"insert into `function`(functionid,functionname,moduleid) values('bat-view','查看','bat'),('bat-edit','编辑','bat')");
		session = AppHarness.login("system");
	}

	/** Runs reqType as the logged-in user and answers the request, holding its attributes; res holds the response. */
	static MockHttpServletRequest run(String reqType, String... params) throws Exception {
		res = AppHarness.post(reqType, session, params);
		return AppHarness.last;
	}

	/**
	 * All rows of table whose col equals value, read through QueryFactory.query.
	 */
	static List<BizObject> rows(String table, String col, String value) throws Exception {
		return new QueryFactory(table).query(col, value);
	}

	/**
	 * Adds a role with bill_role_type 0 and returns the response body, which the tests use as the
	 * new role's id.
	 */
	static String role(String name) throws Exception {
		run("basic.bill.BillRoleActionHandler.add", "name", name, "bill_role_type", "0");
		return res.getContentAsString();
	}

	@Test
	public void rolesAreAddedListedSavedWithUsersAndDeleted() throws Exception {
		String id = role("会计");
		// The posted bill_role_type ends up in the role's type column.
		assertEquals("0", new QueryFactory("b_role").getByID(id).getString("type"));
		// Renames the role and posts one new user link; the link then appears as a re_b_role_user
		// row under b_role_id, and its id is kept for the later update.
		run("basic.bill.BillRoleActionHandler.save", "type", "0", "r$b_role$id", id, "r$b_role$name", "出纳",
				"n$re_b_role$role_id", id, "n$re_b_role$user_id", "system");
		assertTrue(res.getForwardedUrl().startsWith("/template/basic/msg.jsp"));
		String link = rows("re_b_role_user", "b_role_id", id).get(0).getId();

		// Other tests' roles may also be listed, so only the entry with this id is checked; each
		// listed role carries its user links under "users".
		MockHttpServletRequest req = run("basic.bill.BillRoleActionHandler.listRole", "type", "0");
		assertEquals("/template/basic/bill_role/bill_role_list.jsp", res.getForwardedUrl());
		for (BizObject listed : (List<BizObject>) req.getAttribute("objList"))
			if (listed.getId().equals(id)) {
				assertEquals("出纳", listed.getString("name"));
				assertEquals("system", ((List<BizObject>) listed.get("users")).get(0).getString("user_id"));
			}

		// a link posted without its user is removed; the role keeps its type
		run("basic.bill.BillRoleActionHandler.save", "type", "0", "r$b_role$id", id, "r$b_role$name", "出纳",
				"u$re_b_role$id", link, "u$re_b_role$role_id", id, "u$re_b_role$user_id", "");
		assertTrue(rows("re_b_role_user", "b_role_id", id).isEmpty());
		assertEquals("0", new QueryFactory("b_role").getByID(id).getString("type"));

		// A role with no bill links is deleted and the handler answers with the plain text "ok".
		run("basic.bill.BillRoleActionHandler.delete", "objId", id);
		assertEquals("ok", res.getContentAsString());
		assertNull(new QueryFactory("b_role").getByID(id));
	}

	@Test
	public void roleLinkedToBillIsNotDeletedAndKeepsItsUsers() throws Exception {
		String id = role("审核");
		run("basic.bill.BillRoleActionHandler.save", "type", "0", "r$b_role$id", id, "r$b_role$name", "审核",
				"n$re_b_role$role_id", id, "n$re_b_role$user_id", "system");
		// Linking the role to a bill type makes the delete below refuse, and the refusal leaves
		// its single user link in place.
		run("basic.bill.BillRoleActionHandler.saveBillRole", "bill_type", "accounting", "b_role_id", id);
		run("basic.bill.BillRoleActionHandler.delete", "objId", id);
		// The body is also the assertion message, so a failure shows what the handler answered.
		assertTrue(res.getContentAsString(), res.getContentAsString().contains("当前角色已关联到其它单据，不能删除！"));
		assertEquals(1, rows("re_b_role_user", "b_role_id", id).size());
	}

	@Test
	public void billTypesGetGeneralRoles() throws Exception {
		String id = role("经理");
		run("basic.bill.BillRoleActionHandler.saveBillRole", "bill_type", "plan_pj", "b_role_id", id);
		// 23 is the length of "/template/basic/msg.jsp", so the forward may carry a query string
		// after it.
		assertEquals("/template/basic/msg.jsp", res.getForwardedUrl().substring(0, 23));
		String link = rows("re_bill_role", "b_role_id", id).get(0).getId();
		// With the link's id posted, saveBillRole changes that row to project_pj rather than
		// adding a second one.
		run("basic.bill.BillRoleActionHandler.saveBillRole", "id", link, "bill_type", "project_pj", "b_role_id", id);

		MockHttpServletRequest req = run("basic.bill.BillRoleActionHandler.listBillRole");
		assertEquals("/template/basic/bill_role/re_bill_role_list.jsp", res.getForwardedUrl());
		// found is combined with |=, so the link may sit anywhere in the list.
		boolean found = false;
		for (BizObject o : (List<BizObject>) req.getAttribute("objList"))
			found |= o.getId().equals(link) && o.getString("bill_type").equals("project_pj");
		assertTrue(found);

		run("basic.bill.BillRoleActionHandler.deleteReBillRole", "objId", link);
		assertTrue(rows("re_bill_role", "b_role_id", id).isEmpty());
	}

	@Test
	public void roleRightsAreShownByModuleAndReplaced() throws Exception {
		String id = role("录入");
		// The first save grants bat-view and bat-edit; the second posts only bat-edit. One row
		// left afterwards shows that a save replaces the role's rights rather than adding to them.
		run("basic.bill.BillRoleFunActionHandler.save", "b_role_id", id, "type", "0", "objId", "",
				"a$function$functionid", "bat-view", "b$function$functionid", "bat-edit");
		run("basic.bill.BillRoleFunActionHandler.save", "b_role_id", id, "type", "0", "objId", "",
				"a$function$functionid", "bat-edit");
		List<BizObject> funs = rows("re_b_role_function", "b_role_id", id);
		assertEquals(1, funs.size());
		assertEquals("bat-edit", funs.get(0).getString("function_id"));

		MockHttpServletRequest req = run("basic.bill.BillRoleFunActionHandler.show", "type", "0", "b_role_id", id, "objId", "");
		assertEquals("/template/basic/bill_role/bill_role_fun.jsp", res.getForwardedUrl());
		// funcview maps a module id to its functions; checkedValue holds the function id when the
		// role has that right and is empty otherwise.
		for (BizObject f : (List<BizObject>) ((Map) req.getAttribute("funcview")).get("bat"))
			assertEquals(f.getId().equals("bat-edit") ? "bat-edit" : "", f.getString("checkedValue"));
		assertEquals("录入", ((BizObject) req.getAttribute("obj")).getString("name"));
	}

	@Test
	public void rightsOfARoleWhoseIdHoldsAQuoteAreShown() throws Exception {
		// The id holds a single quote, doubled inside the SQL literal; saving and showing rights
		// must still find this role.
		AppHarness.sql("insert into b_role(id,name,type) values('O''Neil','引号','0')");
		run("basic.bill.BillRoleFunActionHandler.save", "b_role_id", "O'Neil", "type", "0", "objId", "",
				"a$function$functionid", "bat-view");
		MockHttpServletRequest req = run("basic.bill.BillRoleFunActionHandler.show", "type", "0", "b_role_id", "O'Neil", "objId", "");
		for (BizObject f : (List<BizObject>) ((Map) req.getAttribute("funcview")).get("bat"))
			assertEquals(f.getId().equals("bat-view") ? "bat-view" : "", f.getString("checkedValue"));
	}

	@Test
	public void acctSubjectsAreSavedListedShownAndDeleted() throws Exception {
		// Save sends the user on through the nextUrl attribute, which points at show for the new
		// row's id.
		MockHttpServletRequest req = run("basic.accounting.AcctSubjectActionHandler.save", "acct_subject$name", "差旅费",
				"acct_subject$isvalid", "1");
		String id = rows("acct_subject", "name", "差旅费").get(0).getId();
		assertEquals("/basic.accounting.AcctSubjectActionHandler.show?objId=" + id, req.getAttribute("nextUrl"));
		// A second subject with isvalid 0 makes the filter visible: the isvalid=1 list has one
		// row, and the unfiltered list has both.
		run("basic.accounting.AcctSubjectActionHandler.save", "acct_subject$name", "旧科目", "acct_subject$isvalid", "0");

		req = run("basic.accounting.AcctSubjectActionHandler.list", "isvalid", "1");
		assertEquals("/template/basic/accounting/list.jsp", res.getForwardedUrl());
		List<BizObject> list = (List<BizObject>) req.getAttribute("objList");
		assertEquals(1, list.size());
		assertEquals("差旅费", list.get(0).getString("name"));
		assertEquals(2, ((List) run("basic.accounting.AcctSubjectActionHandler.list").getAttribute("objList")).size());

		req = run("basic.accounting.AcctSubjectActionHandler.show", "objId", id);
		assertEquals("/template/basic/accounting/edit.jsp", res.getForwardedUrl());
		assertEquals("差旅费", ((BizObject) req.getAttribute("obj")).getString("name"));

		run("basic.accounting.AcctSubjectActionHandler.delete", "objId", id);
		assertNull(new QueryFactory("acct_subject").getByID(id));
	}

	@Test
	public void gradeRatesAreSavedListedAndDeleted() throws Exception {
		// Save answers with the edit page and the current list; the rate is read back as the text
		// "300.50".
		MockHttpServletRequest req = run("basic.project.GradeRateActionHandler.save", "re_grade_rate$grade", "高级",
				"re_grade_rate$rate", "300.50", "re_grade_rate$status", "1");
		assertEquals("/template/basic/project/graderate_edit.jsp", res.getForwardedUrl());
		List<BizObject> list = (List<BizObject>) req.getAttribute("objList");
		assertEquals(1, list.size());
		assertEquals("300.50", list.get(0).getString("rate"));
		String id = list.get(0).getId();
		// Posting the id updates the same row, so the list still has one entry, now with status 0.
		run("basic.project.GradeRateActionHandler.save", "re_grade_rate$id", id, "re_grade_rate$grade", "高级",
				"re_grade_rate$rate", "320", "re_grade_rate$status", "0");
		assertEquals(1, ((List) run("basic.project.GradeRateActionHandler.list").getAttribute("objList")).size());
		assertEquals("0", new QueryFactory("re_grade_rate").getByID(id).getString("status"));

		// Delete also answers with the list, which is empty again.
		req = run("basic.project.GradeRateActionHandler.delete", "objId", id);
		assertTrue(((List) req.getAttribute("objList")).isEmpty());
	}

	@Test
	public void projectAndTaskTemplatesUseTheirOwnPages() throws Exception {
		// Each pass pairs a bill_type with its page prefix: 1 uses template_pr pages and 0 uses
		// template_ta pages. A pass saves, lists, shows, views, opens a blank edit and deletes its
		// own template.
		for (String[] t : new String[][] { { "1", "pr" }, { "0", "ta" } }) {
			run("basic.project.TemplateActionHandler.save", "bill_type", t[0], "template$bill_type", t[0],
					"template$name", "模板" + t[1], "template$audit", "1");
			String id = rows("template", "name", "模板" + t[1]).get(0).getId();
			BizObject saved = new QueryFactory("template").getByID(id);
			assertEquals("1", saved.getString("audit"));
			// talking_area is not posted, yet the saved row holds "0".
			assertEquals("0", saved.getString("talking_area"));

			MockHttpServletRequest req = run("basic.project.TemplateActionHandler.list", "bill_type", t[0]);
			assertEquals("/template/basic/template/template_" + t[1] + "_list.jsp", res.getForwardedUrl());
			assertEquals(1, ((List) req.getAttribute("objList")).size());
			run("basic.project.TemplateActionHandler.show", "objId", id);
			assertEquals("/template/basic/template/template_" + t[1] + "_edit.jsp", res.getForwardedUrl());
			req = run("basic.project.TemplateActionHandler.view", "objId", id);
			assertEquals("/template/basic/template/template_" + t[1] + "_view.jsp", res.getForwardedUrl());
			assertEquals("模板" + t[1], ((BizObject) req.getAttribute("obj")).getString("name"));
			// show with a bill_type and no objId still picks that type's edit page.
			run("basic.project.TemplateActionHandler.show", "bill_type", t[0]);
			assertEquals("/template/basic/template/template_" + t[1] + "_edit.jsp", res.getForwardedUrl());

			run("basic.project.TemplateActionHandler.delete", "objId", id, "bill_type", t[0]);
			assertNull(new QueryFactory("template").getByID(id));
		}
		// Without bill_type, list forwards to a tip message instead of a page.
		run("basic.project.TemplateActionHandler.list");
		assertTrue(res.getForwardedUrl().endsWith("tipInfo=操作有误,请重新操作!"));
	}
}
