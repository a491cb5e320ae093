/*
 * Null-safe blank check delegating to commons-lang StringUtils.isBlank.
 */
package pax.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串判断
 */
public class Strings {

	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}
}
