/*
 * Encodes the text with the named charset and returns the 32-character MD5 hex.
 */
package tool.md5;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5摘要:按指定字符集取字节,结果为小写十六进制
 */
public class Md5Encrypt {

	public static String md5(String text, String charset) {
		try {
			return DigestUtils.md5Hex(text.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name surfaces unchecked as IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}
}
