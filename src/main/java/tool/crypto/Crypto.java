package tool.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * 员工密码的DES加解密(DES/ECB/PKCS5Padding,密文为小写十六进制)
 */
public class Crypto {

	private static final String KEY = "sand.erp";

	public String des(String text) {
		try {
			return Hex.encodeHexString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String deDes(String hex) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Hex.decodeHex(hex.toCharArray())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("not a DES password", e);
		}
	}

	private Cipher cipher(int mode) throws Exception {
		DESKeySpec spec = new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
		return cipher;
	}
}
