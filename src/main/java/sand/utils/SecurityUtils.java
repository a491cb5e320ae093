/*
 * Screens request parameter names and values against two case-insensitive regular expressions, one
 * for SQL fragments and one for script markup. Both processDefAttack overloads walk the
 * parameters, stop at the first name or value that matches, write the OpenError.ERROR_BADCHAR JSON
 * and return false. Otherwise they return true and leave the response untouched.
 */
package sand.utils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import com.oreilly.servlet.MultipartRequest;

import sand.actionhandler.open.OpenError;

/**
 * 防SQL注入、防XSS:检查请求参数,发现非法字符时返回OpenError.ERROR_BADCHAR
 */
public class SecurityUtils {

	static Logger logger = Logger.getLogger(SecurityUtils.class);

	/**
	 * SQL注入特征
	 */
	private static final Pattern SQL_PATTERN = Pattern.compile(
			"'\\s*(or|and)\\s+[\\w'\"]+\\s*(=|<|>|like\\b)" // ' or '1'='1
			+ "|'\\s*(--|#|/\\*)" // 引号后接注释
			+ "|\\bunion\\b[\\s\\S]*\\bselect\\b"
			+ "|;\\s*(drop|delete|insert|update|truncate|alter|create|exec|execute|declare|shutdown)\\b"
			+ "|\\b(exec|execute)\\s*\\("
			+ "|\\bxp_cmdshell\\b|\\bsp_executesql\\b"
			+ "|\\b(sleep|benchmark|pg_sleep|load_file|extractvalue|updatexml)\\s*\\("
			+ "|\\bwaitfor\\s+delay\\b"
			+ "|\\binformation_schema\\b"
			+ "|\\binto\\s+(outfile|dumpfile)\\b",
			Pattern.CASE_INSENSITIVE);

	/**
	 * XSS特征
	 */
	private static final Pattern XSS_PATTERN = Pattern.compile(
			"<\\s*/?\\s*script\\b"
			+ "|<\\s*(iframe|frame|frameset|object|embed|applet|svg|meta|link|base|form)\\b"
			+ "|<[^>]*\\son[a-z]+\\s*="
			+ "|\\b(javascript|vbscript)\\s*:"
			+ "|\\bexpression\\s*\\("
			+ "|\\bdocument\\s*\\.\\s*(cookie|write|location)\\b"
			+ "|\\beval\\s*\\(",
			Pattern.CASE_INSENSITIVE);

	/**
	 * 检查普通请求的参数
	 * @return false 有非法字符,已写回错误
	 */
	public static boolean processDefAttack(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map params = request.getParameterMap();
		Iterator it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			String name = String.valueOf(e.getKey());
			Object v = e.getValue();
			// The servlet parameter map holds String[] values; any other value type is wrapped as
			// a one-element array so checkParam sees one shape.
			String[] values = v instanceof String[] ? (String[]) v : new String[] { v == null ? null : v.toString() };
			// Parameters after the first offending one are not examined.
			if (!checkParam(name, values)) {
				writeError(response);
				return false;
			}
		}
		return true;
	}

	/**
	 * 检查二进制表单的参数
	 * @return false 有非法字符,已写回错误
	 */
	public static boolean processDefAttack(MultipartRequest request, ServletResponse response) throws IOException {
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = String.valueOf(names.nextElement());
			if (!checkParam(name, request.getParameterValues(name))) {
				writeError(response);
				return false;
			}
		}
		return true;
	}

	/**
	 * The name is checked before the values, and a parameter with no values passes once its name
	 * does.
	 */
	private static boolean checkParam(String name, String[] values) {
		if (isAttack(name)) {
			logger.info("您输入了非法字符, 参数名 " + name);
			return false;
		}
		if (values == null) {
			return true;
		}
		for (String value : values) {
			if (isAttack(value)) {
				logger.info("您输入了非法字符, 参数 " + name + " : " + value);
				return false;
			}
		}
		return true;
	}

	private static boolean isAttack(String value) {
		if (value == null || value.length() == 0) {
			return false;
		}
		// find() flags a pattern anywhere in the text: "x' or '1'='1" hits the SQL pattern's first
		// branch (quote, or, the token '1', equals), and "<img src=x onerror=alert(1)>" hits the
		// XSS branch for on-handler attributes.
		return SQL_PATTERN.matcher(value).find() || XSS_PATTERN.matcher(value).find();
	}

	private static void writeError(ServletResponse response) throws IOException {
		// A committed response has already sent its headers, so nothing is written and the caller
		// still returns false.
		if (response.isCommitted()) {
			return;
		}
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write(OpenError.ERROR_BADCHAR.getJson());
		response.getWriter().flush();
	}
}
