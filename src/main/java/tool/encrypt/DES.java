package tool.encrypt;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * DES解密(DES/ECB/PKCS5Padding):密文为十六进制,密钥取其UTF-8字节的前8位
 */
public class DES {

	public static String decrypt(String hex, String key) throws Exception {
		DESKeySpec spec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(spec));
		return new String(cipher.doFinal(Hex.decodeHex(hex.toCharArray())), StandardCharsets.UTF_8);
	}
}
