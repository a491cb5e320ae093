package tool.md5;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * MD5摘要:按指定字符集取字节,结果为小写十六进制
 */
public class Md5Encrypt {

	public static String md5(String text, String charset) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return Hex.encodeHexString(md.digest(text.getBytes(charset)));
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
