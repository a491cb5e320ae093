package sand.depot.servlet.system;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContextEvent;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoaderListener;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import sand.basic.Global;
import sand.filter.JRest4GuiceFilter;
import tool.dao.BizObject;

/**
 * Starts the application once per JVM as the container does (Spring, ContextListener, GeneralHandleSvt, REST filter),
 * against the MariaDB and Redis that the test command starts and an in-process Mongo stand-in, and sends it requests.
 */
public class AppHarness {
	public static MockServletContext context;

	private static GeneralHandleSvt servlet;

	private static JRest4GuiceFilter filter;

	/** The request of the last call() or rest(), for the attributes a handler put in it. */
	public static MockHttpServletRequest last;

	/**
	 * Runs only once per JVM. It is synchronized so that concurrent callers cannot start two
	 * applications, and every entry point below calls it first.
	 */
	public static synchronized void start() throws Exception {
		if (context != null)
			return;
		// The in-memory Mongo is bound to a free port before any listener runs, so that
		// Global.mongodb_ip already names it when the application starts.
		MongoServer mongo = new MongoServer(new MemoryBackend());
		Global.mongodb_ip = "127.0.0.1:" + mongo.bind().getPort();
		context = new MockServletContext("file:src/main/webapp");
		context.addInitParameter("contextConfigLocation", "/WEB-INF/applicationContext.xml");
		ServletContextEvent event = new ServletContextEvent(context);
		new ContextLoaderListener().contextInitialized(event);
		new ContextListener().contextInitialized(event);
		servlet = new GeneralHandleSvt();
		servlet.init(new MockServletConfig(context, "GeneralHandleSvt"));
		filter = new JRest4GuiceFilter();
		filter.init(new MockFilterConfig(context, "rest"));
	}

	/**
	 * Params are name/value pairs, and an odd trailing name is ignored. The session is attached
	 * only when one is given.
	 */
	public static MockHttpServletRequest request(String method, String uri, MockHttpSession session, String... params) {
		MockHttpServletRequest req = new MockHttpServletRequest(context, method, uri);
		req.setRemoteAddr("127.0.0.1");
		if (session != null)
			req.setSession(session);
		for (int i = 0; i + 1 < params.length; i += 2)
			req.addParameter(params[i], params[i + 1]);
		// The query string is moved out of the URI so that the servlet sees a bare path. Its pairs
		// are added as parameters without URL-decoding, so "a%20b" arrives as is. A '?' at index 0
		// is left in the URI.
		int q = uri.indexOf('?');
		if (q > 0) {
			req.setRequestURI(uri.substring(0, q));
			req.setQueryString(uri.substring(q + 1));
			for (String kv : uri.substring(q + 1).split("&")) {
				// The split is limited to 2, so a value may itself hold '='. A name without '='
				// gets the value "".
				String[] p = kv.split("=", 2);
				req.addParameter(p[0], p.length > 1 ? p[1] : "");
			}
		}
		return req;
	}

	/** A multipart form as the upload forms send it: the fields, then one file under fileField. */
	public static MockHttpServletRequest multipart(String uri, MockHttpSession session, String fileField, String filename, byte[] data,
			String... fields) throws Exception {
		start();
		// The boundary must not occur in any field value or in the file data, or the parser splits
		// the body there.
		String b = "harnessboundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i + 1 < fields.length; i += 2)
			write(body, "--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n");
		write(body, "--" + b + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + filename
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		body.write(data);
		// The CRLF ends the file part, and the trailing "--" marks the last boundary.
		write(body, "\r\n--" + b + "--\r\n");
		MockHttpServletRequest req = request("POST", uri, session);
		req.setContentType("multipart/form-data; charset=UTF-8; boundary=" + b); // charset first: the mock appends it to the header otherwise
		req.setContent(body.toByteArray());
		return req;
	}

	private static void write(ByteArrayOutputStream body, String s) throws IOException {
		body.write(s.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs SQL statements straight on the database, for a test's own data. */
	public static void sql(String... statements) throws Exception {
		// Statements run in order, and the first one that throws stops the rest. The connection is
		// closed either way.
		java.sql.Connection con = DBConfig.getInstance().getMasterDataSource().getConnection();
		try {
			for (String s : statements)
				con.createStatement().executeUpdate(s);
		} finally {
			con.close();
		}
	}

	/** A session logged in as the employee with this login name, through Global.writeSession as SSO does. */
	public static MockHttpSession login(String loginname) throws Exception {
		start();
		MockHttpSession session = new MockHttpSession(context);
		BizObject user = new BizObject("employee");
		user.set("loginname", loginname);
		// getOne reads the whole employee row by loginname, and writeSession stores it in the
		// session.
		user = user.getQF().getOne(user);
		Global.writeSession(request("GET", "/", session), user);
		return session;
	}

	/** GET /GeneralHandleSvt?reqType=... */
	public static MockHttpServletResponse call(String reqType, MockHttpSession session, String... params) throws Exception {
		start();
		return serve(request("GET", "/GeneralHandleSvt?reqType=" + reqType, session, params));
	}

	/** POST /GeneralHandleSvt?reqType=..., as the pages' forms send it (values are not decoded again as for GET) */
	public static MockHttpServletResponse post(String reqType, MockHttpSession session, String... params) throws Exception {
		start();
		return serve(request("POST", "/GeneralHandleSvt?reqType=" + reqType, session, params));
	}

	/** A request through the REST filter, as /pkg.Class.method */
	public static MockHttpServletResponse rest(String method, String uri, MockHttpSession session, String... params) throws Exception {
		start();
		return serveRest(request(method, uri, session, params));
	}

	/** A request the test built (a body, a multipart form) sent to GeneralHandleSvt; it is kept in last. */
	public static MockHttpServletResponse serve(MockHttpServletRequest req) throws Exception {
		start();
		MockHttpServletResponse res = new MockHttpServletResponse();
		// last is assigned before service runs, so it holds the request even when the handler
		// throws.
		servlet.service(last = req, res);
		return res;
	}

	/** A request the test built sent through the REST filter; it is kept in last. */
	public static MockHttpServletResponse serveRest(MockHttpServletRequest req) throws Exception {
		start();
		MockHttpServletResponse res = new MockHttpServletResponse();
		filter.doFilter(last = req, res, new MockFilterChain());
		return res;
	}
}
