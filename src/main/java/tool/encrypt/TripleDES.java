/*
 * Encrypts and decrypts UTF-8 text with 3DES, building a fresh Cipher from the key string on every
 * call.
 */
package tool.encrypt;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 3DES加解密(DESede/ECB/PKCS5Padding):密文为Base64,密钥取其UTF-8字节的前24位
 */
public class TripleDES {

	public static String encryptThreeDESECB(String data, String key) throws Exception {
		// Padding rounds the input up to 8-byte blocks, so 10 bytes of text give 16 cipher bytes,
		// which print as 24 Base64 characters.
		return Base64.encodeBase64String(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decryptThreeDESECB(String data, String key) throws Exception {
		// Malformed Base64 or a wrong key usually shows up as a block-size or padding exception
		// from doFinal.
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decodeBase64(data)), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// DESedeKeySpec throws InvalidKeyException for keys shorter than 24 UTF-8 bytes.
		DESedeKeySpec spec = new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(spec));
		return cipher;
	}
}
