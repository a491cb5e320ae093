/*
 * Sets the content type and the attachment header for Excel or Word downloads, filling in a
 * default name and suffix when needed.
 */
package tool.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

/**
 * 导出Excel/Word的响应头
 */
public class DataExport {

	public static void setHeadXls(HttpServletResponse response, String filename) throws UnsupportedEncodingException {
		setHead(response, "application/vnd.ms-excel", filename, ".xls");
	}

	public static void setHeadWord(HttpServletResponse response, String filename) throws UnsupportedEncodingException {
		setHead(response, "application/msword", filename, ".doc");
	}

	private static void setHead(HttpServletResponse response, String type, String filename, String suffix)
			throws UnsupportedEncodingException {
		// A null or empty name becomes "export". A name with no dot gets the suffix, so "report"
		// becomes "report.xls", while "a.b" keeps its own.
		if (filename == null || filename.equals("")) {
			filename = "export";
		}
		if (!filename.contains(".")) {
			filename += suffix;
		}
		response.setContentType(type + ";charset=UTF-8");
		// URLEncoder turns spaces into "+" and non-ASCII characters into UTF-8 %XX escapes.
		response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(filename, "UTF-8"));
	}
}
