/*
 * Writes a small MS-Project XML plan to a temp file with the task helper, resets the plan tables
 * and project pj-imp, and runs the import through Probe as the system user. Probe looks up the
 * importProjectService bean and wraps importMpp in a begin and commit of the handler's data access
 * object. The checks then read phase_pj, testtask_qa and task_join_ta for phases, phase
 * assignment, the submitting user and the predecessor join.
 */
package sand.actionhandler.project;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.system.ActionHandler;
import sand.depot.servlet.system.AppHarness;
import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.project.service.ImportProjectService;

/**
 * An MS-Project plan imported into a project: phases, tasks (leaves under the top task go to the
 * default phase) and task joins. Nothing in the program calls the import yet, so the test runs it
 * from a handler of its own, as a logged-in user.
 */
public class ImportProjectTest {

	/**
	 * Public and static, and addressed in the request type as ImportProjectTest$Probe.
	 */
	public static class Probe extends ActionHandler {
		public Probe(HttpServletRequest req, HttpServletResponse res) {
			super(req, res);
		}

		public void importMpp() throws Exception {
			// The commit makes the import's rows visible to the QueryFactory reads after the call;
			// an exception from the import skips it.
			getJdo().beginTrans();
			((ImportProjectService) WebApplicationContextUtils.getWebApplicationContext(_context).getBean("importProjectService"))
					.importMpp(new File(getParameter("file")), getParameter("project_id"));
			getJdo().commit();
			// Forwards to the handler's message page once the import is done.
			_nextUrl = _msgUrl;
		}
	}

	/**
	 * Builds one Task element whose OutlineLevel is the number of dot-separated parts of the
	 * outline: "1.2" gives 2, and the empty outline of the project summary task gives 0.
	 */
	private static String task(int uid, String outline, String name, String summary, String hours, String extra) {
		return "<Task><UID>" + uid + "</UID><ID>" + uid + "</ID><Name>" + name + "</Name><OutlineNumber>" + outline + "</OutlineNumber><OutlineLevel>"
				+ (outline.isEmpty() ? 0 : outline.split("\\.").length) + "</OutlineLevel><Summary>" + summary + "</Summary><Start>2026-01-05T08:00:00</Start>"
				+ "<Finish>2026-01-06T17:00:00</Finish><Duration>PT" + hours + "H0M0S</Duration>" + extra + "</Task>";
	}

	@Test
	public void planBecomesPhasesTasksAndJoins() throws Exception {
		// Clears every task join, test task and phase, not only those of pj-imp, so each name
		// lookup below finds a single row.
		AppHarness.sql("delete from task_join_ta", "delete from testtask_qa", "delete from phase_pj",
				"delete from project_pj where id='pj-imp'", "insert into project_pj(id,no,name) values('pj-imp','P2','导入')");
		File plan = File.createTempFile("plan", ".xml");
		plan.deleteOnExit();
		// Plan tree: UID 0 is the project summary, 1 is the summary 设计 with leaves 画图 and 评审, and
		// 4 is the top-level leaf 上线; 评审 has 画图 (UID 2) as predecessor.
		Files.write(plan.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Project xmlns=\"http://schemas.microsoft.com/project\"><Name>plan</Name><Tasks>"
				+ task(0, "", "plan", "1", "24", "") + task(1, "1", "设计", "1", "16", "") + task(2, "1.1", "画图", "0", "8", "")
				+ task(3, "1.2", "评审", "0", "8", "<PredecessorLink><PredecessorUID>2</PredecessorUID><Type>1</Type></PredecessorLink>")
				+ task(4, "2", "上线", "0", "8", "") + "</Tasks></Project>").getBytes(StandardCharsets.UTF_8));
		AppHarness.call("project.ImportProjectTest$Probe.importMpp", AppHarness.login("system"), "file", plan.getPath(), "project_id", "pj-imp");
		List<BizObject> phases = new QueryFactory("phase_pj").query("project_id", "pj-imp");
		// Two phases: 设计 from the summary task, and the default phase that takes the top-level
		// leaf 上线.
		assertEquals(2, phases.size());
		BizObject design = phases.stream().filter(p -> p.getString("name").equals("设计")).findFirst().get();
		BizObject draw = new QueryFactory("testtask_qa").query("name", "画图").get(0);
		assertEquals(design.getId(), draw.getString("phase_id"));
		// submit_user is the user logged in for the call.
		assertEquals("system", draw.getString("submit_user"));
		BizObject launch = new QueryFactory("testtask_qa").query("name", "上线").get(0);
		assertEquals("1", new QueryFactory("phase_pj").getByID(launch.getString("phase_id")).getString("is_default"));
		// The predecessor link becomes a join whose parent is the predecessor 画图 and whose task is
		// 评审.
		BizObject join = new QueryFactory("task_join_ta").query("parent_task_id", draw.getId()).get(0);
		assertEquals(new QueryFactory("testtask_qa").query("name", "评审").get(0).getId(), join.getString("task_id"));
	}
}
