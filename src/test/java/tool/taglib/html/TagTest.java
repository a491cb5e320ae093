/*
 * Renders the project's JSP tags outside a container. page() wraps a request in a MockPageContext
 * with a UTF-8 response, and render() drives a tag through its lifecycle and reads back what the
 * response holds. The application is started once through AppHarness so tags can reach
 * dictionaries, Bundle texts, sessions and system parameters. Some tests go past the tag itself:
 * the pager test inspects nine list JSPs and posts to the last one's request, the location test
 * catches the handler's forward to render the breadcrumb, and the token test submits one rendered
 * token twice.
 */
package tool.taglib.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;

import pax.actionhandler.basic.Bundle;
import sand.basic.Global;
import sand.depot.servlet.system.AppHarness;
import sand.depot.servlet.system.GeneralHandleSvt;
import tool.dao.BizObject;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;

/**
 * The tags of WEB-INF/tld/html.tld rendered as the container renders them: page context, attributes,
 * doStartTag, body, doEndTag.
 */
public class TagTest {

	@BeforeClass
	public static void start() throws Exception {
		AppHarness.start();
	}


	/**
	 * UTF-8 keeps the Chinese labels intact when getContentAsString reads the response back.
	 */
	private static PageContext page(MockHttpServletRequest req) {
		MockHttpServletResponse res = new MockHttpServletResponse();
		res.setCharacterEncoding("UTF-8");
		return new MockPageContext(AppHarness.context, req, res);
	}

	private static PageContext page() {
		return page(new MockHttpServletRequest(AppHarness.context));
	}

	/** Runs the tag with the given body (null for none) and answers what the page shows. */
	private static String render(Tag tag, PageContext pc, String body) throws JspException, IOException {
		int start = tag.doStartTag();
		// A buffered body tag receives the body through MockBodyContent, and doAfterBody writes it
		// out. An included body is written straight to the page. For any other start value the
		// body is dropped, which is how CandoTag shows nothing.
		if (body != null && start == BodyTag.EVAL_BODY_BUFFERED) {
			BodyTag bt = (BodyTag) tag;
			bt.setBodyContent(new MockBodyContent(body, (HttpServletResponse) pc.getResponse()));
			bt.doInitBody();
			bt.doAfterBody();
		} else if (body != null && start == Tag.EVAL_BODY_INCLUDE) {
			pc.getOut().write(body);
		}
		tag.doEndTag();
		// The page writer is flushed so its output is in the response before it is read.
		pc.getOut().flush();
		return ((MockHttpServletResponse) pc.getResponse()).getContentAsString();
	}

	@Test
	public void outShowsDictionaryValue() throws Exception {
		OutTag tag = new OutTag();
		PageContext pc = page();
		tag.setPageContext(pc);
		tag.setType("sex");
		tag.setValue("1");
		// Value 1 of dictionary "sex" shows that entry's name, not the code.
		assertEquals("男", render(tag, pc, null));
	}

	@Test
	public void selectListsDictionaryWithValueSelected() throws Exception {
		SelectTag tag = new SelectTag();
		PageContext pc = page();
		tag.setPageContext(pc);
		tag.setName("sex");
		tag.setType("sex");
		tag.setValue("2");
		String html = render(tag, pc, null);
		assertTrue(html, html.startsWith("<select name='sex' "));
		// The blank "..." option comes first, then each entry in order. Only the matching value
		// gets "selected"; the others keep an empty slot, hence the double space.
		assertTrue(html, html.endsWith("><option value=''>...</option><option  value='1'>男</option><option selected value='2'>女</option></select>"));
	}

	@Test
	public void radioListsDictionaryAndListWithValueChecked() throws Exception {
		RadioTag tag = new RadioTag();
		PageContext pc = page();
		tag.setPageContext(pc);
		tag.setName("sex");
		tag.setType("sex");
		tag.setValue("1");
		String html = render(tag, pc, null);
		assertTrue(html, html.contains("<label><input type='radio' checked name='sex' value='1'"));
		assertTrue(html, html.contains("<label><input type='radio'  name='sex' value='2'"));
		assertTrue(html, html.contains(">男</label>") && html.contains(">女</label>"));

		MockHttpServletRequest req = new MockHttpServletRequest(AppHarness.context);
		BizObject a = new BizObject();
		a.set("id", "a");
		a.set("name", "甲");
		BizObject b = new BizObject();
		b.set("id", "b");
		b.set("name", "乙");
		req.setAttribute("objList", Arrays.asList(a, b));
		tag = new RadioTag();
		pc = page(req);
		tag.setPageContext(pc);
		tag.setName("pick");
		// Type "list" reads the request attribute named by listValue. Each object's id becomes the
		// value and the field named by showtype the label, so value "b" checks 乙.
		tag.setType("list");
		tag.setListValue("objList");
		tag.setShowtype("name");
		tag.setValue("b");
		assertEquals("<label><input type='radio'  name='pick' value='a' style='margin-right:3px'/>甲</label>"
				+ "<label><input type='radio' checked name='pick' value='b' style='margin-right:3px'/>乙</label>", render(tag, pc, null));
	}

	/** mustCheck checks the last radio only when no earlier one holds the value: picklist and table radios. */
	@Test
	public void radioMustCheckChecksOnlyTheMatchedValue() throws Exception {
		// The first item's id comes from the table itself, so the check holds for any item data.
		String first = ((BizObject) new QueryFactory("item").query().get(0)).getId();
		RadioTag tag = new RadioTag();
		tag.setName("r");
		tag.setMustCheck("true");
		// One tag object is reused for a dictionary type and a table type, each time with a fresh
		// page context.
		for (String[] typeValue : new String[][] { { "sex", "1" }, { "item.name", first } }) {
			PageContext pc = page();
			tag.setPageContext(pc);
			tag.setType(typeValue[0]);
			tag.setValue(typeValue[1]);
			String html = render(tag, pc, null);
			assertEquals(html, 1, StringUtils.countMatches(html, "checked"));
			// Exactly one radio is checked, and the text after "checked" must start with the
			// expected value, possibly after the name. Pattern.quote keeps regex characters in an
			// item id literal.
			assertTrue(html, html.split("checked")[1].matches("(?s) (name='r' )?value='" + Pattern.quote(typeValue[1]) + "'.*"));
		}
	}

	@Test
	public void pageRendersPagerFromPageVariable() throws Exception {
		// Page size 2 with npage 1, the zero-based second page. At least 5 rows are required so
		// several pages exist.
		PageVariable pv = new PageVariable(2);
		pv.npage = 1;
		new QueryFactory("item").query(pv);
		assertTrue(pv.rowcount >= 5);
		MockHttpServletRequest req = new MockHttpServletRequest(AppHarness.context);
		req.setAttribute("pageVariable", pv);
		PageTag tag = new PageTag();
		PageContext pc = page(req);
		tag.setPageContext(pc);
		tag.setValue("1");
		String html = render(tag, pc, null);
		// No Bundle key used by the pager may be missing from the output.
		assertFalse(html, html.contains("-未知key-"));
		assertTrue(html, html.startsWith("<div class='pages "));
		assertTrue(html, html.contains("<a href='javascript:pages(0)' title='" + Bundle.getString("homepage") + "'>"));
		// The current page is shown as 2 for npage 1.
		assertTrue(html, html.contains(" class='select' >2</a>"));
		assertTrue(html, html.contains(Bundle.getString("total") + " " + pv.rowcount + " " + Bundle.getString("recorder") + " / " + pv.totalpage + " "));
		assertTrue(html, html.contains("<input type='hidden' id='page' name='page' value='1' /><script>function pages(p){"));
	}

	/** The pager submits document.form1: each list holds it in form1, which posts back to the list (page 2: rows 16-20). */
	@Test
	public void pagerOfEachListPostsItsForm1() throws Exception {
		// The form named form1 must post to GeneralHandleSvt with its hidden reqType first and
		// hold an <h:page tag before its own </form>. The tempered dot stops the match at the end
		// of the form.
		Pattern form1 = Pattern.compile("<form name=\"form1\" method=\"post\" action=\"/GeneralHandleSvt\">\\s*<input type=\"hidden\" name=\"reqType\" value=\"([^\"]+)\"/>(?:(?!</form>).)*<h:page ", Pattern.DOTALL);
		String reqType = null;
		for (String jsp : new String[] { "deptproblem/deptproblemList", "oa/job/myJobWillDoList", "template/workflow/myDoList", "template/workflow/myToDoList",
				"template/basic/task/taskList", "template/basic/accounting/accounting_list", "template/basic/appList", "template/basic/licenseList",
				"template/basic/appservice/appServiceList" }) {
			Matcher m = form1.matcher(FileUtils.readFileToString(new File("src/main/webapp/" + jsp + ".jsp"), "UTF-8"));
			assertTrue(jsp, m.find());
			// Each JSP overwrites reqType, so the list request used below is the last one's,
			// appServiceList.
			reqType = m.group(1);
		}
		// 20 rows, tg-101 to tg-120, are inserted from the seq_1_to_20 sequence table so the list
		// has a second page.
		AppHarness.sql("delete from app_service where id like 'tg-%'", "insert into app_service(id,appid,service) select concat('tg-',seq+100),'tg','tg.X.y' from seq_1_to_20");
		try {
			MockHttpSession session = AppHarness.login("system");
			// pagesize 100 fetches the whole list on one page.
			AppHarness.post(reqType, session, "pagesize", "100");
			List<?> all = (List<?>) AppHarness.last.getAttribute("objList");
			assertTrue(all.size() >= 20);
			AppHarness.post(reqType, session, "page", "1");
			// Page 1 with the default size is expected to hold indexes 15 to 29 of the full list,
			// or up to its end. With 24 rows that is indexes 15 to 23.
			assertEquals(all.subList(15, Math.min(30, all.size())), AppHarness.last.getAttribute("objList"));
		} finally {
			AppHarness.sql("delete from app_service where id like 'tg-%'");
		}
	}

	@Test
	public void locationShowsBreadcrumbPushedByHandler() throws Exception {
		// the page the handler forwards to holds <h:location/>
		StringBuilder shown = new StringBuilder();
		// The request returns its own dispatcher, so the handler's forward renders LocationTag
		// against the forwarded request. The path and the output are recorded in shown.
		MockHttpServletRequest req = new MockHttpServletRequest(AppHarness.context, "GET", "/GeneralHandleSvt") {
			@Override
			public RequestDispatcher getRequestDispatcher(String path) {
				return new RequestDispatcher() {
					public void forward(ServletRequest rq, ServletResponse rs) throws ServletException, IOException {
						LocationTag tag = new LocationTag();
						PageContext pc = page((MockHttpServletRequest) rq);
						tag.setPageContext(pc);
						try {
							shown.append(path).append(' ').append(render(tag, pc, null));
						} catch (JspException e) {
							throw new ServletException(e);
						}
					}

					// Includes are ignored; only the forward is checked.
					public void include(ServletRequest rq, ServletResponse rs) {
					}
				};
			}
		};
		req.setRemoteAddr("127.0.0.1");
		req.setSession(AppHarness.login("system"));
		req.addParameter("reqType", "basic.LicenseAH.listLicense");
		// listLicense needs the full licence flag, and the finally block puts it back even if the
		// handler throws.
		Global.have_full_license = true;
		try {
			new GeneralHandleSvt().doGet(req, new MockHttpServletResponse());
		} finally {
			Global.have_full_license = false;
		}
		assertEquals("/template/basic/licenseList.jsp <span class='location'>当前位置：<a target='main' href='/'>首页</a>"
				+ " > <a  target='main' href='/basic.LicenseAH.listLicense'>角色列表</a></span>", shown.toString());
	}

	@Test
	public void tokenIsAcceptedOnceByTokenCheck() throws Exception {
		MockHttpSession session = AppHarness.login("system");
		MockHttpServletRequest req = new MockHttpServletRequest(AppHarness.context);
		req.setSession(session);
		TokenTag tag = new TokenTag();
		PageContext pc = page(req);
		tag.setPageContext(pc);
		String html = render(tag, pc, null);
		// The token is 32 lowercase hex characters, and matches() requires the hidden input to be
		// the tag's whole output.
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"token\" value=\"([0-9a-f]{32})\" />").matcher(html);
		assertTrue(html, m.matches());
		// TaskActionHandler.addOrUpdateTask is @TokenCheck: past the check, it finds no task in the form
		String url = AppHarness.call("task.TaskActionHandler.addOrUpdateTask", session, "token", m.group(1)).getForwardedUrl();
		assertTrue(url, url.endsWith("tipInfo=未找到需要检查的对象"));
		// Sending the same token a second time is refused, so a token passes the check only once.
		url = AppHarness.call("task.TaskActionHandler.addOrUpdateTask", session, "token", m.group(1)).getForwardedUrl();
		assertTrue(url, url.endsWith("tipInfo=对不起，请勿重复提交"));
	}

	@Test
	public void candoShowsBodyOnlyWithTheRight() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest(AppHarness.context);
		req.setSession(AppHarness.login("system"));
		CandoTag tag = new CandoTag();
		PageContext pc = page(req);
		tag.setPageContext(pc);
		tag.setFunctionid("license_list");
		// Without the full licence, system lacks license_list, so the body is dropped.
		assertEquals("", render(tag, pc, "<a>License</a>"));
		Global.have_full_license = true;
		try {
			tag = new CandoTag();
			pc = page(req);
			tag.setPageContext(pc);
			// A comma list passes when one listed id is granted: license_list, once the full
			// licence is set.
			tag.setFunctionid("nosuch,license_list");
			assertEquals("<a>License</a>", render(tag, pc, "<a>License</a>"));
		} finally {
			Global.have_full_license = false;
		}
	}

	@Test
	public void globalShowsSystemParameter() throws Exception {
		GlobalTag tag = new GlobalTag();
		PageContext pc = page();
		tag.setPageContext(pc);
		// The homepage_url parameter is expected to be "/" in the test data.
		tag.setKey("homepage_url");
		assertEquals("/", render(tag, pc, null));
	}
}
