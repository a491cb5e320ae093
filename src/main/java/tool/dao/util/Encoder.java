/*
 * The 16-byte MD5 digest always encodes to 24 Base64 characters ending in "==".
 */
package tool.dao.util;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5摘要的Base64形式(UTF-8)
 */
public class Encoder {

	public static String getMD5_Base64(String text) {
		return Base64.encodeBase64String(DigestUtils.md5(text));
	}
}
