/*
 * Starts the web application as its container would and drives it with mock requests through
 * AppHarness, checking boot work, routing, refusals, redirects, logging, licence checks and bill
 * numbers. The @BeforeClass step seeds a bill-number row and a scheduled task before the start,
 * because startup reads both: one into Global.billNoMap and the other into Quartz. Most tests
 * reach a handler through AppHarness calls that go through the servlet paths. OpenAH is run
 * directly through open() instead. The Form bean is filled by SystemKit.buildPojo from a Spring
 * context built in the test. Tests that flip Global.have_full_license restore it in finally,
 * because other tests expect no licence.
 */
package sand.depot.servlet.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Trigger;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.AccessControl;
import sand.annotation.Ajax;
import sand.annotation.Log2DB;
import sand.basic.Global;
import sand.depot.job.BaseJob;
import sand.depot.job.QuartzManager;
import sand.depot.tool.system.BillNoGenerator;
import sand.depot.tool.system.MultiRequest;
import sand.depot.tool.system.SystemKit;
import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.JDO;
import tool.dao.QueryFactory;

/**
 * The application started as the container starts it, and requests sent to it.
 */
public class AppTest {
	/**
	 * Six digits taken at class load: two each for year, month and day. Bill-number cache keys and
	 * expected numbers are built from it.
	 */
	private static String today = new SimpleDateFormat("yyMMdd").format(new Date());

	@BeforeClass
	public static void start() throws Exception {
		// Each seed deletes its rows first, so a rerun does not collide on the fixed ids. Both
		// rows must exist before the start, which loads them.
		AppHarness.sql("delete from billno where billtype in ('apptest','apptest2')",
				"insert into billno(id,billtype,datestring,serialno) values('bn-apptest','apptest','" + today + "','0042')",
				"delete from task where id='task-apptest'",
				"insert into task(id,taskname,taskclass,servername,active,taskcycle,tasktime) "
						+ "values('task-apptest','维护','MaintainJob','tomcat','1','2','03:00:00')");
		AppHarness.start();
	}

	private static DBCollection paxlog() {
		return DBPool._mongodb.getCollection("paxlog");
	}

	@Test
	public void startWritesBootLogFillsBillNoLoadsTasksAndRefusesRegistration() throws Exception {
		// The start writes one Mongo log document whose usemethod is "boot".
		assertEquals(1, paxlog().count(new BasicDBObject("usemethod", "boot")));
		// The cache key is billtype, a dot, then the date string, and it holds the stored serial
		// "0042" from the seed row.
		assertEquals("0042", Global.billNoMap.get("apptest." + today));
		BizObject task = new QueryFactory("task").getByID("task-apptest");
		// The seeded task, active with a cycle and a time, is scheduled and left in Quartz's
		// NORMAL state.
		assertEquals(Trigger.TriggerState.NORMAL, QuartzManager.getJobState(task));
		BizObject reg = Global.check_reg();
		assertEquals("0023", reg.getString("respcode"));
		// With registration answered 0023, neither licence flag is set after the start.
		assertFalse(Global.have_license || Global.have_full_license);
	}

	@Test
	public void openHandlerAnswersOnBothUrlForms() throws Exception {
		// The same action is reached three ways: by reqType parameter, by a dotted path, and by a
		// slash path.
		assertTrue(AppHarness.call("basic.PlmAH.health", null).getContentAsString().contains("\"respcode\":\"0000\""));
		assertTrue(AppHarness.rest("GET", "/basic.PlmAH.health", null).getContentAsString().contains("\"respcode\":\"0000\""));
		assertTrue(AppHarness.rest("GET", "/basic/PlmAH/health", null).getContentAsString().contains("\"respcode\":\"0000\""));
	}

	@Test
	public void injectedParameterIsRefused() throws Exception {
		// A quoted value carrying an or-clause is refused with respcode 0016. The lines below
		// check the same refusal on a form post, a REST POST and a REST GET.
		String body = AppHarness.call("basic.PlmAH.health", null, "q", "1' or '1'='1").getContentAsString();
		assertTrue(body.contains("\"respcode\":\"0016\""));
		assertTrue(AppHarness.post("basic.PlmAH.health", null, "q", "1' or '1'='1").getContentAsString().contains("\"respcode\":\"0016\""));
		assertTrue(AppHarness.rest("POST", "/basic.PlmAH.health", null, "q", "1' or '1'='1").getContentAsString().contains("\"respcode\":\"0016\""));
		assertTrue(AppHarness.rest("GET", "/basic.PlmAH.health", null, "q", "1' or '1'='1").getContentAsString().contains("\"respcode\":\"0016\""));
	}

	/** An upload past the size limit is answered with the reason: the message page, or the REST error. */
	@Test
	public void tooLargeUploadIsRefusedOnBothUrlForms() throws Exception {
		// One byte over Global.max_post_size, which is the smallest body that must be refused.
		byte[] big = new byte[Global.max_post_size + 1];
		// The servlet route forwards to the message page with the reason in tipInfo. The REST
		// route answers JSON with respcode 2001.
		MockHttpServletResponse res = AppHarness.serve(AppHarness.multipart("/GeneralHandleSvt", null, "f", "big.bin", big, "reqType", "basic.PlmAH.health"));
		assertTrue(res.getForwardedUrl().startsWith("/template/basic/msg.jsp?tipInfo=Posted content length"));
		String body = AppHarness.serveRest(AppHarness.multipart("/basic.PlmAH.health", null, "f", "big.bin", big)).getContentAsString();
		assertTrue(body.contains("\"respcode\":\"2001\""));
	}

	/** The nextUrl parameter leads to a page or action of the app; other targets leave the action's own page. */
	@Test
	public void nextUrlParameterStaysInsideTheApp() throws Exception {
		MockHttpSession session = AppHarness.login("system");
		// The page the action forwards to when no nextUrl is given. The refused targets below must
		// land here.
		String page = AppHarness.call("task.TaskActionHandler.listTask", session).getForwardedUrl();
		// An action path of the app is followed by a redirect, while a template page is followed
		// by a forward.
		assertEquals("/basic.PlmAH.health", AppHarness.call("task.TaskActionHandler.listTask", session, "nextUrl", "/basic.PlmAH.health").getRedirectedUrl());
		assertEquals("/template/basic/msg.jsp", AppHarness.call("task.TaskActionHandler.listTask", session, "nextUrl", "/template/basic/msg.jsp").getForwardedUrl());
		// An absolute outside URL is ignored: neither redirect nor forward goes there.
		MockHttpServletResponse res = AppHarness.call("task.TaskActionHandler.listTask", session, "nextUrl", "http://example.com/list");
		assertEquals(page, res.getForwardedUrl());
		assertNull(res.getRedirectedUrl());
		// A path under WEB-INF is also ignored, and the action's own page is shown instead.
		assertEquals(page, AppHarness.call("task.TaskActionHandler.listTask", session, "nextUrl", "/WEB-INF/web.xml").getForwardedUrl());
	}

	@Test
	public void pageNeedingLoginSendsToWelcomePage() throws Exception {
		// Without a session the request is forwarded to the root with a query string, and the
		// header tells Ajax callers the session timed out.
		MockHttpServletResponse res = AppHarness.call("basic.PaxLogAH.list", null);
		assertTrue(res.getForwardedUrl().startsWith("/?"));
		assertEquals("timeout", res.getHeader("sessionstatus"));
	}

	@Test
	public void unknownMethodAnswersBadRequest() throws Exception {
		assertEquals("{\"respmsg\":\"错误请求\",\"respcode\":\"0001\"}", AppHarness.rest("GET", "/basic.PlmAH.nosuch", null).getContentAsString());
	}

	@Test
	public void controllableExceptionShowsMessagePage() throws Exception {
		MockHttpSession session = AppHarness.login("system");
		// Without a licence the handler raises a message that is shown on msg.jsp. The text after
		// "tipInfo=", which is eight characters long, is compared below.
		MockHttpServletResponse res = AppHarness.call("basic.LicenseAH.listLicense", session);
		assertTrue(res.getForwardedUrl().startsWith("/template/basic/msg.jsp"));
		assertEquals("对不起,您购买的License不包含此功能", res.getForwardedUrl().substring(res.getForwardedUrl().indexOf("tipInfo=") + 8));
	}

	@Test
	public void licensedFunctionReachesPageWithLicence() throws Exception {
		MockHttpSession session = AppHarness.login("system");
		// The flag is static and shared by all tests, so it is cleared in finally whatever the
		// outcome.
		Global.have_full_license = true;
		try {
			MockHttpServletResponse res = AppHarness.call("basic.LicenseAH.listLicense", session);
			assertEquals("/template/basic/licenseList.jsp", res.getForwardedUrl());
		} finally {
			Global.have_full_license = false;
		}
	}

	/** Requests done within log_time (0 ms) are not logged, so this one reads the database. */
	@Test
	public void eachRequestLeavesOneLogDocument() throws Exception {
		MockHttpSession session = AppHarness.login("system");
		// Counts log documents for this method before and after one call, so earlier runs do not
		// matter.
		BasicDBObject q = new BasicDBObject("usemethod", "listLicense");
		long before = paxlog().count(q);
		Global.have_full_license = true;
		try {
			AppHarness.call("basic.LicenseAH.listLicense", session);
		} finally {
			Global.have_full_license = false;
		}
		assertEquals(before + 1, paxlog().count(q));
	}

	/** A restart that missed the write-back (the process killed) goes on from the stored serial. */
	@Test
	public void issuedBillNoIsNotHandedOutAgainAfterRestart() throws Exception {
		// Dropping the cached entry makes the generator start from the table, where the seed step
		// removed every apptest2 row.
		Global.billNoMap.remove("apptest2." + today);
		JDO jdo = new JDO("billno");
		// BaseJob.session is given the JDO that the generator works through, and it is removed and
		// closed in finally.
		BaseJob.session.set(jdo);
		try {
			// A number is the bill type, today's date and a four-digit serial, starting at 0001.
			assertEquals("apptest2" + today + "0001", BillNoGenerator.getBillNo2("apptest2"));
			assertEquals("apptest2" + today + "0002", BillNoGenerator.getBillNo2("apptest2"));
			// Clearing the cache and refilling it from the table stands in for a restart. The next
			// number 0003 proves that 0002 had already reached the table.
			Global.billNoMap.remove("apptest2." + today);
			Global.fillBillNo();
			assertEquals("apptest2" + today + "0003", BillNoGenerator.getBillNo2("apptest2"));
		} finally {
			BaseJob.session.remove();
			jdo.close();
		}
	}

	/** A handler of actions that need no session, as the open services are, over the dictionary table. */
	@AccessControl("no")
	public static class OpenAH extends ActionHandler {
		public OpenAH(HttpServletRequest req, HttpServletResponse res) {
			super(req, res);
			_objType = "dictionary";
		}

		@Ajax
		public String param() {
			// Each parameter falls back to "none". The test shows that an empty value gets the
			// default too, not only a missing one.
			return getParameter("a", "none") + "," + getParameter("b", "none") + "," + getParameter("c", "none");
		}

		@Ajax
		public String save() throws Exception {
			// Builds the row from parameters named DICTIONARY$column, such as DICTIONARY$name in
			// the test.
			BizObject d = getBizObjectFromMap("dictionary");
			add(d);
			return d.getId();
		}

		@Ajax
		@Log2DB("false")
		public String fail() {
			throw new IllegalStateException("broken");
		}
	}

	/**
	 * Builds a POST to "/" with no session and runs the named action on a new OpenAH directly,
	 * returning the reply body.
	 */
	private static String open(String method, String... params) throws Exception {
		AppHarness.start();
		MockHttpServletRequest req = AppHarness.request("POST", "/", null, params);
		MockHttpServletResponse res = new MockHttpServletResponse();
		new OpenAH(req, res).run(method);
		return res.getContentAsString();
	}

	/** Parameter defaults, a row added with no user logged in, and the error reply of a method kept out of erplog. */
	@Test
	public void actionWithoutSessionGetsDefaultsAddsRowsAndErrorReplies() throws Exception {
		// b is sent empty and c is not sent, and both come back as "none".
		assertEquals("x,none,none", open("param", "a", "x", "b", ""));
		String id = open("save", "DICTIONARY$name", "apptest-open");
		try {
			BizObject d = new QueryFactory("dictionary").getByID(id);
			assertEquals("apptest-open", d.getString("name"));
			// With no user logged in, the creator column is stored as an empty string.
			assertEquals("", d.getString("creator"));
		} finally {
			AppHarness.sql("delete from dictionary where name='apptest-open'");
		}
		String body = open("fail");
		// The body is passed as the assertion message, so a failure shows what came back.
		assertTrue(body, body.contains("\"respcode\":\"2001\"") && body.contains("broken"));
	}

	/** Outside a request there is no request session: null, as BaseJob.currentSession expects. */
	@Test
	public void currentSessionOutsideRequestIsNull() throws Exception {
		AppHarness.start();
		// A one-element array lets the lambda hand back a result. Catching RuntimeException
		// separates a thrown error from a null return.
		Object[] got = { "unset" };
		// A fresh thread has no request bound to it, which is the case that BaseJob code runs in.
		Thread t = new Thread(() -> {
			try {
				got[0] = ActionHandler.currentSession();
			} catch (RuntimeException e) {
				got[0] = e;
			}
		});
		t.start();
		t.join();
		assertNull(got[0]);
	}

	/** A prototype bean as buildPojo fills it: a camelCase property and an array property. */
	public static class Form {
		private String commonTemplateInfo;

		private String[] tags;

		public String getCommonTemplateInfo() {
			return commonTemplateInfo;
		}

		public void setCommonTemplateInfo(String commonTemplateInfo) {
			this.commonTemplateInfo = commonTemplateInfo;
		}

		public String[] getTags() {
			return tags;
		}

		public void setTags(String[] tags) {
			this.tags = tags;
		}
	}

	/** $bean$property parameters fill a prototype bean: a camelCase property, and an array property sent with several values or one. */
	@Test
	public void buildPojoFillsCamelCaseAndMultiValuedProperties() throws Exception {
		GenericApplicationContext factory = new GenericApplicationContext();
		// Prototype scope makes each buildPojo call get a new Form rather than one already filled
		// by an earlier request.
		factory.registerBean("form", Form.class, bd -> bd.setScope("prototype"));
		factory.refresh();
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.addParameter("$form$commonTemplateInfo", "t1");
		req.addParameter("$form$tags", "a", "b");
		// The result map is keyed by the bean name in upper case, here "FORM".
		Map map = SystemKit.buildPojo(new MultiRequest(req), factory);
		Form form = (Form) map.get("FORM");
		assertEquals("t1", form.getCommonTemplateInfo());
		// Two values for one parameter fill the array property in order.
		assertEquals("a,b", String.join(",", form.getTags()));
		req = new MockHttpServletRequest();
		req.addParameter("$form$tags", "c");
		form = (Form) SystemKit.buildPojo(new MultiRequest(req), factory).get("FORM");
		// A single value still becomes a one-element array.
		assertEquals("c", String.join(",", form.getTags()));
	}

	/** Table-numbered serials keep the width of their bounds, restart each month and store the next at the asked length. */
	@Test
	public void tableSerialsKeepWidthAndRestartEachMonth() throws Exception {
		// earlier is forty days back, and forty days always cross at least one month boundary, so
		// earlier is a previous month.
		String month = today.substring(0, 4), earlier = new SimpleDateFormat("yyMM").format(new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
		// Seeds three cases: a batch number of this month at serial 0009, a BNM number of an
		// earlier month at 07, and a daily serial at 9999.
		AppHarness.sql("delete from billno where billtype in ('bnwidth','bnlen') or billtype like 'BNM%'",
				"insert into billno(id,billtype,batchno) values('bn-w1','bnwidth','" + month + "0009')",
				"insert into billno(id,billtype) values('bn-m1','BNM" + earlier + "07')",
				"insert into billno(id,billtype,datestring,serialno) values('bn-l1','bnlen','" + today + "','9999')");
		// From "yyMM0009" this month the next value is "yyMM0010", keeping the four-digit width.
		assertEquals(month + "0010", BillNoGenerator.getYearMonthDateNoString2("billno", "batchno", 5, 8, BillNoGenerator.Format_YearMonth));
		// The only stored BNM number belongs to an earlier month, so this month starts again at
		// 01.
		assertEquals("BNM" + month + "01", BillNoGenerator.getYearMonthBillNo2("BNM", "billno", "billtype"));
		JDO jdo = new JDO("billno");
		try {
			// The stored 9999 comes back padded to six digits. The next call gives 010000, so the
			// serial grows past four digits instead of wrapping.
			assertEquals("009999", BillNoGenerator.getSerialNo3("bnlen", 6, jdo));
			assertEquals("010000", BillNoGenerator.getSerialNo3("bnlen", 6, jdo));
		} finally {
			jdo.close();
		}
	}
}
