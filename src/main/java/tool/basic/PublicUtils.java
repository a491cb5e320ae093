/*
 * For {"a","b"} the loop writes 'a', then a comma before each later element, giving ('a','b');
 * null is treated like an empty array.
 */
package tool.basic;

/**
 * SQL片段拼装:AssembleInConditions 把 {"a","b"} 拼成 ('a','b'),值不转义(由调用方处理引号),空数组得到 ('')
 */
public class PublicUtils {

	public static String AssembleInConditions(String[] values) {
		StringBuilder sb = new StringBuilder("(");
		if (values == null || values.length == 0) {
			sb.append("''");
		} else {
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append('\'').append(values[i]).append('\'');
			}
		}
		return sb.append(')').toString();
	}
}
