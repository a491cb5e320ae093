/*
 * Any JCA algorithm name works, such as MD5 or SHA-256; an unknown name throws
 * IllegalArgumentException.
 */
package tool.encrypt;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 按指定算法(如SHA-1)取UTF-8字节的摘要,结果为小写十六进制
 */
public class Sha1Encrypt {

	public static String Encrypt(String text, String algorithm) {
		return new DigestUtils(algorithm).digestAsHex(text);
	}
}
