/*
 * Wraps DES encryption and decryption with one fixed class key and rethrows failures unchecked:
 * IllegalStateException when encrypting, IllegalArgumentException when the given text cannot be
 * decrypted.
 */
package tool.crypto;

import tool.encrypt.DES;

/**
 * 员工密码的DES加解密(DES/ECB/PKCS5Padding,密文为小写十六进制)
 */
public class Crypto {

	private static final String KEY = "sand.erp";

	public String des(String text) {
		try {
			return DES.encrypt(text, KEY);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String deDes(String hex) {
		try {
			return DES.decrypt(hex, KEY);
		} catch (Exception e) {
			throw new IllegalArgumentException("not a DES password", e);
		}
	}
}
