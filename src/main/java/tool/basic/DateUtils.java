/*
 * Formats a Date, or text parsed with the same pattern, using a new SimpleDateFormat on each call
 * because that class is not thread-safe; a null Date gives "".
 */
package tool.basic;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化
 */
public class DateUtils {

	public static final String PATTERN_YYYYMMDD = "yyyyMMdd";

	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String formatDate(String date, String pattern) throws ParseException {
		return formatDate(new SimpleDateFormat(pattern).parse(date), pattern);
	}
}
