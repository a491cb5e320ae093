/*
 * Each call returns a new random UUID in its hyphenated 8-4-4-4-12 form.
 */
package tool.dao;

import java.util.UUID;

/**
 * 主键/令牌生成:36位UUID字符串
 */
public class UidGenerator {

	public static String getUUId() {
		return UUID.randomUUID().toString();
	}
}
