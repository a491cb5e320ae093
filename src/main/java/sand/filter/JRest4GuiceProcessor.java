/*
 * Routes a request by its path rather than by a parameter: once the context path and the optional
 * urlPrefix are removed, the rest names an ActionHandler class and method, which are resolved and
 * invoked reflectively. process sets the encoding, trims the path, and turns any Exception from
 * the call into the string form of a BizObject holding respcode "2001" and the exception message.
 * processNormalCall parses multipart bodies, builds and configures the handler, runs the optional
 * injection check and calls run.
 */
package sand.filter;

import com.oreilly.servlet.MultipartRequest;
import com.oreilly.servlet.multipart.DefaultFileRenamePolicy;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;
import sand.utils.SecurityUtils;

import tool.dao.BizObject;

public class JRest4GuiceProcessor {
	private String charset;
	private String urlPrefix;
	static Logger logger = Logger.getLogger(JRest4GuiceProcessor.class);

	public JRest4GuiceProcessor() {
	}

	/**
	 * Returns this so the call can be chained after construction; a null prefix leaves paths
	 * unchanged.
	 */
	public JRest4GuiceProcessor setUrlPrefix(String urlPrefix) {
		this.urlPrefix = urlPrefix;
		return this;
	}
	
	public void process(ServletRequest servletRequest, ServletResponse servletResponse) throws Throwable {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response =  (HttpServletResponse) servletResponse;
		// UTF-8 is set only when the request declares no encoding; a declared one is kept.
		this.charset = request.getCharacterEncoding();
		if (charset == null || charset.trim().equals("")) {
			this.charset = "UTF-8";
			try {
				request.setCharacterEncoding(this.charset);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String uri = request.getRequestURI();
		String contextPath = request.getContextPath();
		// Example: context path "/app" and URI "/app/x/Y/list" give "/x/Y/list". A root context's
		// empty path leaves the URI as it is.
		if (contextPath.trim().equals("/") == false && uri.startsWith(contextPath)) {
			uri = uri.substring(contextPath.length());
		}
		if (this.urlPrefix != null)
			uri = uri.replace(this.urlPrefix, "");
			try {
				processNormalCall(request, servletResponse, uri);
			}catch(Exception e) {
				e.printStackTrace();
				if (ActionHandler.currentEmployee() != null)
					logger.error(ActionHandler.currentEmployee().getEmployee());
				logger.error("error  when  access  "+uri);
				logger.error("error", e);
				System.out.println("$ERROR$: when locating target object and method: " + e);
				BizObject data = new BizObject();
				data.set("respcode", "2001");
				data.set("respmsg",e.getMessage());
				String ajaxinfo = data.toString();
	 			response.getWriter().write(ajaxinfo);
			}
	}

	private void processNormalCall(HttpServletRequest request, ServletResponse response, String uri) throws Throwable {
		long millinow = Calendar.getInstance().getTimeInMillis();
		MultipartRequest multiReq = null;
		if (request.getContentType() != null && request.getContentType().indexOf("multipart") >= 0) {
			logger.info("is multipart");
			try { 
				multiReq = new MultipartRequest(request, ".", Global.max_post_size, "UTF-8", new DefaultFileRenamePolicy());

			} catch (Exception e) {
				logger.info("multireq is " + multiReq);
				if (multiReq != null) {
					Enumeration files = multiReq.getFileNames();
					while (files.hasMoreElements()) {
						String name = (String) files.nextElement();
						File f = multiReq.getFile(name);
						logger.info("delete file " + name);
						f.delete();
					}
				}
				e.printStackTrace();
				logger.error("", e);
				throw e;
			}
		}
		// The leading slash is dropped so splitting gives no empty first segment. A path with no
		// further slash falls back to dots, so "/x.Y.list" resolves like "/x/Y/list".
		uri = uri.substring(1);
		String[] routePath = uri.split("/");
		int len = routePath.length;
		if (len == 1) {
			routePath = uri.split("\\.");
		}

		String className = "";
		String methodName = "";
		// Only three or four segments are mapped. Any other count leaves both names empty, so the
		// class lookup throws and process reports the error.
		if (routePath.length == 3) {
			className = routePath[0] + "." + routePath[1];
			methodName = routePath[2];
		}

		if (routePath.length == 4) {
			className = routePath[0] + "." + routePath[1] + "." + routePath[2];
			methodName = routePath[3];
		}
		// Anything after the last ';' is cut, so "list;a=1" becomes "list".
		int semicolon = methodName.lastIndexOf(";");
		if (semicolon != -1) {
			methodName = methodName.substring(0, semicolon);
			logger.info("methodName " + methodName);
		}

		Class[] reqClass = { javax.servlet.http.HttpServletRequest.class, javax.servlet.http.HttpServletResponse.class };

		ActionHandler targetObj = null;
		Class targetClass = null;
		try {
			// A handler in the organization package takes precedence over one of the same name
			// under sand.actionhandler.
			targetClass = Class.forName(Global.organization + ".actionhandler." + className);
		} catch (ClassNotFoundException cnf) {
			System.out.println("find no pax action " + Global.organization + ".actionhandler." + className);
			logger.info("find no pax action " + Global.organization + ".actionhandler." + className);
			targetClass = Class.forName("sand.actionhandler." + className);
		}
		Constructor cst = targetClass.getConstructor(reqClass);
		cst.setAccessible(true);
		Object[] initials = { request, response };
		targetObj = (ActionHandler) cst.newInstance(initials);
		targetObj.setMillinow(millinow);
		// The handler receives the path without its leading slash.
		targetObj.setInvokeURI(uri);
		// Multipart requests are marked BINARY and checked through the parsed form, and other
		// requests are checked directly. A rejected request returns before run is called.
		if (multiReq != null) {
			targetObj.setPostType("BINARY");
			targetObj.setMultipartRequest(multiReq);
			if (Global.check_sql_injection.equals("yes")) {
				if (SecurityUtils.processDefAttack(multiReq, response) == false) {
					System.out.println("begin do filter ................................... 1111111111 ...............................return  !!!!s");
					logger.info("您输入了非法字符");
					return;
				}
			}
		} else if (Global.check_sql_injection.equals("yes") && SecurityUtils.processDefAttack(request, (HttpServletResponse) response) == false) {
			logger.info("您输入了非法字符");
			return;
		}
		
		targetObj.run(methodName);
	}

	
}
