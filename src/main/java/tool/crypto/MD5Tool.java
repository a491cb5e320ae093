/*
 * Forwards text and charset unchanged to Md5Encrypt.md5 and returns its digest.
 */
package tool.crypto;

import tool.md5.Md5Encrypt;

/**
 * 密码用MD5:小写十六进制
 */
public class MD5Tool {

	public static String md5(String text, String charset) {
		return Md5Encrypt.md5(text, charset);
	}
}
