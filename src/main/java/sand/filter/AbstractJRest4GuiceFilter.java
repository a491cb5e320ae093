/*
 * Servlet filter that sends action-style addresses to JRest4GuiceProcessor and passes every other
 * request down the chain. doFilter strips the context path and the optional prefix. isRestPath
 * then needs three or four identifier segments whose last one is not a static-file suffix, and the
 * joined class name must load as an ActionHandler subclass under the organization package or
 * sand.actionhandler. isRestType runs the same test on whole URLs after removing the scheme, host,
 * query and fragment.
 */
package sand.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;

/**
 * REST风格地址过滤器:/pkg.Class.method 或 /pkg/Class/method(3到4段)交给JRest4GuiceProcessor处理,
 * 其它请求(jsp、静态文件、GeneralHandleSvt)照常往下传。
 * init-param urlPrefix(可选):地址前缀,处理前去掉。
 */
public abstract class AbstractJRest4GuiceFilter implements Filter {

	static Logger logger = Logger.getLogger(AbstractJRest4GuiceFilter.class);

	/**
	 * Matched against the last segment only, so /static.app.js splits into static, app, js and is
	 * treated as a file.
	 */
	private static final String[] STATIC_SUFFIX = { "jsp", "jspx", "html", "htm", "js", "css", "map", "json", "xml", "txt",
			"png", "jpg", "jpeg", "gif", "bmp", "ico", "svg", "woff", "woff2", "ttf", "eot", "swf", "pdf", "zip", "dat" };

	protected String urlPrefix;

	public void init(FilterConfig config) throws ServletException {
		String prefix = config.getInitParameter("urlPrefix");
		// A blank parameter leaves urlPrefix null, which turns off prefix stripping.
		if (prefix != null && prefix.trim().length() > 0) {
			urlPrefix = prefix.trim();
		}
		logger.info("rest filter initial, urlPrefix is " + urlPrefix);
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		if (req instanceof HttpServletRequest) {
			HttpServletRequest request = (HttpServletRequest) req;
			String uri = request.getRequestURI();
			String contextPath = request.getContextPath();
			// The root context path is empty and is skipped by the length check; for example
			// /app/rest/basic.LicenseAH.list with context /app and prefix /rest becomes
			// /basic.LicenseAH.list.
			if (contextPath != null && contextPath.length() > 1 && uri.startsWith(contextPath)) {
				uri = uri.substring(contextPath.length());
			}
			if (urlPrefix != null && uri.startsWith(urlPrefix)) {
				uri = uri.substring(urlPrefix.length());
			}
			if (isRestPath(uri)) {
				try {
					// A new processor is made for each request; IOException and ServletException
					// pass through unchanged, and anything else is logged and wrapped.
					new JRest4GuiceProcessor().setUrlPrefix(urlPrefix).process(req, res);
				} catch (IOException e) {
					throw e;
				} catch (ServletException e) {
					throw e;
				} catch (Throwable t) {
					logger.error("error when process " + uri, t);
					throw new ServletException(t);
				}
				// Returning here keeps a handled request from also reaching the rest of the chain.
				return;
			}
		}
		chain.doFilter(req, res);
	}

	public void destroy() {
	}

	/**
	 * 是否REST风格的action地址,如 /basic.LicenseAH.listLicense、/workflow.JobActionHandler.listMyToDo?x=1、
	 * /basic/LicenseAH/listLicense,可带上下文路径或完整http地址。
	 * 与JRest4GuiceProcessor一致:3或4段,且 organization.actionhandler.类 或 sand.actionhandler.类 存在。
	 */
	public static boolean isRestType(String url) {
		if (url == null) {
			return false;
		}
		String path = url.trim();
		int i = path.indexOf("://");
		// For full URLs, scheme and host are cut at the first slash after ://, and a URL with no
		// path is not REST.
		if (i > 0) {
			int slash = path.indexOf('/', i + 3);
			if (slash < 0) {
				return false;
			}
			path = path.substring(slash);
		}
		// Query and fragment are cut at whichever of ? or # comes first.
		i = indexOfAny(path, "?#");
		if (i >= 0) {
			path = path.substring(0, i);
		}
		if (!path.startsWith("/")) {
			return false;
		}
		if (isRestPath(path)) {
			return true;
		}
		// 带上下文路径时去掉第一段再判断
		int slash = path.indexOf('/', 1);
		// /ctx/basic.LicenseAH.listLicense fails as a whole with two slash segments, and then
		// /basic.LicenseAH.listLicense is tried.
		return slash > 0 && isRestPath(path.substring(slash));
	}

	/**
	 * path已去掉上下文路径、查询串,以/开头
	 */
	private static boolean isRestPath(String path) {
		if (path == null || path.length() < 2 || path.charAt(0) != '/') {
			return false;
		}
		String uri = path.substring(1);
		// Dots are used only when there is no slash, so /basic/LicenseAH/list and
		// /basic.LicenseAH.list both give three parts, while /a.b/c gives two and fails.
		String[] parts = uri.split("/");
		if (parts.length == 1) {
			parts = uri.split("\\.");
		}
		if (parts.length != 3 && parts.length != 4) {
			return false;
		}
		String method = parts[parts.length - 1];
		// A path parameter after ; in the method segment is ignored.
		int semi = method.indexOf(';');
		if (semi >= 0) {
			method = method.substring(0, semi);
		}
		if (!isIdentifier(method)) {
			return false;
		}
		for (String s : STATIC_SUFFIX) {
			if (s.equalsIgnoreCase(method)) {
				return false;
			}
		}
		// Every segment except the last must be an identifier, and they are joined with dots into
		// a class name relative to the actionhandler package.
		StringBuilder className = new StringBuilder();
		for (int k = 0; k < parts.length - 1; k++) {
			if (!isIdentifier(parts[k])) {
				return false;
			}
			if (k > 0) {
				className.append('.');
			}
			className.append(parts[k]);
		}
		// The organization package is tried before sand.actionhandler.
		return isActionHandler(Global.organization + ".actionhandler." + className)
				|| isActionHandler("sand.actionhandler." + className);
	}

	private static boolean isActionHandler(String className) {
		try {
			// Passing false skips static initialisers; missing classes and linkage failures both
			// count as not a handler.
			Class c = Class.forName(className, false, AbstractJRest4GuiceFilter.class.getClassLoader());
			return ActionHandler.class.isAssignableFrom(c);
		} catch (ClassNotFoundException e) {
			return false;
		} catch (LinkageError e) {
			return false;
		}
	}

	private static boolean isIdentifier(String s) {
		if (s == null || s.length() == 0 || !Character.isJavaIdentifierStart(s.charAt(0))) {
			return false;
		}
		for (int k = 1; k < s.length(); k++) {
			if (!Character.isJavaIdentifierPart(s.charAt(k))) {
				return false;
			}
		}
		return true;
	}

	private static int indexOfAny(String s, String chars) {
		int r = -1;
		for (int k = 0; k < chars.length(); k++) {
			int i = s.indexOf(chars.charAt(k));
			// Keeps the smallest index found, or -1 when none of the characters occurs.
			if (i >= 0 && (r < 0 || i < r)) {
				r = i;
			}
		}
		return r;
	}
}
