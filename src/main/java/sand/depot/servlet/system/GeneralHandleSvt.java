/*
 * Dispatches requests to ActionHandler subclasses named by a reqType parameter of the form
 * Class.method, with up to two package segments allowed before the class. doGet and doPost first
 * run SecurityUtils.processDefAttack when Global.check_sql_injection is "yes". Both then share the
 * three-argument doPost, which parses multipart bodies, resolves the handler and constructs it
 * with the request and response, sets its post type, start time and submit type, and calls run
 * with the method name. init stores the servlet context and config in static fields of
 * ActionHandler, where every handler instance can reach them.
 */
package sand.depot.servlet.system;

import com.oreilly.servlet.MultipartRequest;
import com.oreilly.servlet.multipart.DefaultFileRenamePolicy;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;

import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;
import sand.utils.SecurityUtils;

import tool.dao.JDO;

public class GeneralHandleSvt extends HttpServlet {
	static Logger logger = Logger.getLogger(GeneralHandleSvt.class);

	public void destroy() {

	}

	final public void init(ServletConfig config) throws ServletException {
		super.init(config);
		logger.info("initial GeneralHandleSvt .....");
		ActionHandler._context = config.getServletContext();
		ActionHandler._config = config;
	}

	private ApplicationContext getApplicationContext(ServletContext servletContext) {
		return (ApplicationContext) servletContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
	}

	/**
	 * A failure inside the injection check is only logged, and the request still goes on; a false
	 * result ends the request and leaves any reply to processDefAttack.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		try {
			if (Global.check_sql_injection.equals("yes")) {
				if (SecurityUtils.processDefAttack(req, res) == false) {
					logger.info("您输入了非法字符");
					return;
				}
			}
		} catch (Throwable t) {
			logger.info("", t);
			t.printStackTrace();
		}
		String submittype = "get";
		doPost(req, res, submittype);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String submittype = "post";
		// The encoding is set before the check reads any parameter, because the servlet API
		// ignores it once parameters have been parsed.
		req.setCharacterEncoding("UTF-8");
		if (Global.check_sql_injection.equals("yes") && SecurityUtils.processDefAttack(req, res) == false) {
			logger.info("您输入了非法字符");
			return;
		}
		doPost(req, res, submittype);
	}

	/**
	 * submitType records "get" or "post" on the handler. If an exception occurs after the handler
	 * exists, the handler dispatches to the message page; otherwise nothing is written.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res, String submitType) throws ServletException, IOException {
		ActionHandler targetObj = null;
		try {
			req.setCharacterEncoding("UTF-8");

			long millinow = Calendar.getInstance().getTimeInMillis();
			String reqType = req.getParameter("reqType");
			String postType = "STRING";
			MultipartRequest multiReq = null;
			// Multipart is parsed only when reqType was not found as a plain parameter;
			// MultipartRequest then reads the body, and reqType is taken from the parsed form.
			if (reqType == null && req.getContentType() != null && req.getContentType().indexOf("multipart") >= 0) {
				try {
					// Uploads go to the working directory "." with a 20971520-byte limit, and
					// DefaultFileRenamePolicy renames a clashing file rather than overwriting it.
					multiReq = new MultipartRequest(req, ".", 20971520, "UTF-8", new DefaultFileRenamePolicy());
					if (Global.check_sql_injection.equals("yes")) {
						if (SecurityUtils.processDefAttack(multiReq, res) == false) {
							return;
						}
					}
				} catch (Exception e) {
					if (multiReq != null) {
						Enumeration files = multiReq.getFileNames();
						while (files.hasMoreElements()) {
							String name = (String) files.nextElement();
							File f = multiReq.getFile(name);
							f.delete();
						}
					}
					e.printStackTrace();
					logger.error("", e);
					req.getRequestDispatcher("/template/basic/msg.jsp?tipInfo=" + e.getMessage()).forward(req, res);
					return;
				} catch (Throwable e) {
					e.printStackTrace();
				}
				reqType = multiReq.getParameter("reqType");
				// A multipart form without reqType is dropped and ends in the error branch below.
				if (reqType != null) {
					postType = "BINARY";
				} else {
					multiReq = null;
				}
			}

			String className = "";
			String methodName = "";
			// Example: "user.UserAH.list" yields className "user.UserAH" and methodName "list".
			// Five or more tokens leave className empty, so the class lookup throws into the outer
			// catch.
			if (reqType != null && reqType.indexOf(".") >= 0) {
				StringTokenizer st = new StringTokenizer(reqType, ".");
				if (st.countTokens() == 2) {
					className = st.nextToken();
					methodName = st.nextToken();
				} else if (st.countTokens() == 3) {
					className = st.nextToken() + "." + st.nextToken();
					methodName = st.nextToken();
				} else if (st.countTokens() == 4) {
					className = st.nextToken() + "." + st.nextToken() + "." + st.nextToken();
					methodName = st.nextToken();
				}

				Class[] reqClass = { javax.servlet.http.HttpServletRequest.class, javax.servlet.http.HttpServletResponse.class };
				Class targetClass = null;
				try {
					// A handler in the organization package takes precedence over one of the same
					// name under sand.actionhandler; if neither exists, the exception reaches the
					// outer catch.
					targetClass = Class.forName(Global.organization + ".actionhandler." + className);
				} catch (ClassNotFoundException cnf) {
					logger.info("find no pax action");
					targetClass = Class.forName("sand.actionhandler." + className);
				}
				// The handler needs a public constructor that takes exactly the request and the
				// response.
				Constructor cst = targetClass.getConstructor(reqClass);
				cst.setAccessible(true);
				Object[] initials = { req, res };
				targetObj = (ActionHandler) cst.newInstance(initials);
				targetObj.setPostType(postType);
				targetObj.setMillinow(millinow);
				targetObj.setSubmitType(submitType);
				if (multiReq != null) {
					targetObj.setMultipartRequest(multiReq);
				}
				targetObj.run(methodName);
			} else {
				// A reqType without a dot, or no reqType at all, is only logged, and no response
				// is written.
				System.out.println("error uri is " + req.getRequestURI());
				System.out.println("parameter map is " + req.getParameterMap());
				logger.error("parameter map is " + req.getParameterMap());
				logger.error("error uri " + req.getRequestURI());
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			if (ActionHandler.currentEmployee() != null)
				logger.error(ActionHandler.currentEmployee().getEmployee());
			logger.error("error", e);
			logger.error("$ERROR$: when locating target object and method: " + e);
			System.out.println("$ERROR$: when locating target object and method: " + e);
			logger.error(JDO.getStackTrace(e));
			String nextUrl = "/template/basic/msg.jsp?tipInfo=" + e.getMessage();
			if (targetObj != null) {
				targetObj.dispatch(nextUrl);
			}
			return;
		}
	}
}
