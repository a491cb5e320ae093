/*
 * Encrypts and decrypts UTF-8 text with single DES, building a fresh Cipher from the key string on
 * every call.
 */
package tool.encrypt;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * DES加解密(DES/ECB/PKCS5Padding):密文为十六进制,密钥取其UTF-8字节的前8位
 */
public class DES {

	public static String encrypt(String text, String key) throws Exception {
		// Padding rounds the input up to 8-byte blocks, so 5 bytes of text give 8 cipher bytes,
		// which print as 16 hex characters.
		return Hex.encodeHexString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String hex, String key) throws Exception {
		// Odd-length or non-hex input fails in Hex.decodeHex, and a wrong key usually fails on
		// padding in doFinal.
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Hex.decodeHex(hex.toCharArray())), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// DESKeySpec throws InvalidKeyException when the key has fewer than 8 UTF-8 bytes.
		DESKeySpec spec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
		return cipher;
	}
}
