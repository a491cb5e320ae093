/*
 * Generates AES keys, converts them between SecretKey, raw bytes and Base64 text, and encrypts or
 * decrypts with AES in ECB mode with PKCS5 padding. The String methods encrypt UTF-8 text and
 * return Base64 ciphertext, and the matching decrypt reverses both steps, while the byte-array
 * overloads skip the text and Base64 layers. Each call builds its own Cipher, so no cipher state
 * is shared between calls. Failures inside a cipher call are logged and rethrown as
 * OpenServiceException.
 */
package pax.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

import sand.actionhandler.open.OpenError;
import sand.actionhandler.open.OpenServiceException;

/**
 * AES 安全编码组件
 * 
 */
public class AES {
	static Logger logger = Logger.getLogger(AES.class);
	
	
	public static final String KEY_ALGORITHM = "AES";
	public static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";



	

	/**
	 * 获取秘钥
	 * 
	 * @param length
	 * @return
	 * @throws Exception
	 */

	public static SecretKey initKey(int length) throws Exception {
		// The requested length is snapped to an AES key size, for example 0 or 100 become 128, 150
		// becomes 192, and 200 or 300 become 256.
		if (length <= 128)
			length = 128;
		if (length > 128 && length <= 192)
			length = 192;
		if (length > 192)
			length = 256;
		KeyGenerator kg = KeyGenerator.getInstance(KEY_ALGORITHM);
		kg.init(length);
		SecretKey secretKey = kg.generateKey();
		return secretKey;
	}

	public static String initKeyStr(int length) {

		try {
			SecretKey secretKey = initKey(length);
			// Any failure in key generation surfaces as OpenServiceException with
			// OpenError.ERROR_RANDOM, so callers get no checked exception.
			return Base64.encodeBase64String(secretKey.getEncoded());
		} catch (Exception e) {
			logger.error("error:", e);
			e.printStackTrace();
			throw new OpenServiceException(OpenError.ERROR_RANDOM);
		}

	}

	public static String key2Str(SecretKey key) {

		return Base64.encodeBase64String(key.getEncoded());

	}

	public static SecretKey bytes2Key(byte[] key) {

		// The bytes are wrapped as they are; the cipher accepts them only at 16, 24 or 32 bytes,
		// and other lengths fail at cipher init inside encrypt or decrypt.
		return new SecretKeySpec(key, KEY_ALGORITHM);

	}
	
	
	public static SecretKey base64bytes2Key(byte[] base64key) {

		// The array holds Base64 text, not key bytes, so it is decoded before being wrapped.
		return new SecretKeySpec(Base64.decodeBase64(base64key), KEY_ALGORITHM);

	}

	public static SecretKey str2Key(String base64Str) throws Exception {
		// A null string yields a null key instead of an exception.
		if (null == base64Str)
			return null;

		return bytes2Key(Base64.decodeBase64(base64Str));

	}

	public static String encrypt(String data, String key) throws Exception {
		// The key string must be Base64 of the raw key bytes, as produced by initKeyStr or
		// key2Str.
		SecretKey k = bytes2Key(Base64.decodeBase64(key));
		return encrypt(data, k);
	}

	public static String encrypt(String data, SecretKey key) {

		try {
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// The text is UTF-8 encoded and padded to whole 16-byte blocks; "123456" is 6 bytes,
			// so it becomes one 16-byte block before Base64 encoding.
			return Base64.encodeBase64String(cipher.doFinal(data.getBytes("utf-8")));
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("", e);
			throw new OpenServiceException(OpenError.ERROR_DECRYPT);
		}
	}
	
	public static byte[] encrypt(byte[] data, SecretKey key){
		
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// Raw ciphertext is returned, with no Base64 layer.
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("", e);
			throw new OpenServiceException(OpenError.ERROR_DECRYPT);
		}
	}

	public static String decrypt(String data, String keystr) throws Exception {
		SecretKey k = bytes2Key(Base64.decodeBase64(keystr));
		return decrypt(data, k);
	}

	public static String decrypt(String data, SecretKey key) {

		try {
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key);
			// The input must be Base64 ciphertext from the String encrypt; the plaintext bytes are
			// read back as UTF-8.
			byte[] bdata = Base64.decodeBase64(data);
			return new String(cipher.doFinal(bdata), "utf-8");
		} catch (Exception e) {
			logger.error("error:", e);
			e.printStackTrace();
			throw new OpenServiceException(OpenError.ERROR_DECRYPT);
		}
	}

	public static byte[] decrypt(byte[] bdata, SecretKey key) {

		try {
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key);
			// Padding is checked and removed here, so a wrong key or damaged data usually ends in
			// the catch block.
			return cipher.doFinal(bdata);
		} catch (Exception e) {
			logger.error("error:", e);
			e.printStackTrace();
			throw new OpenServiceException(OpenError.ERROR_DECRYPT);
		}
	}

	public static void main(String[] args) throws Exception {
		String source = "站在云端，敲下键盘，望着通往世界另一头的那扇窗，只为做那读懂0和1的人。。";
		System.out.println("原文：" + source);
		 // Length 0 is rounded up to a 128-bit key; the key is then replaced by 16 ASCII
		 // characters used directly as a 128-bit key.
		 String key =initKeyStr(0);
		System.out.println("密钥：" + key);
		key="1234567898789654";
		SecretKey  key1= bytes2Key(key.getBytes());
		source="123456";
		String encryptData = AES.encrypt(source, key1);
		System.out.println("加密：" + encryptData);
		
		String decryptData = AES.decrypt(encryptData, key1);
		System.out.println("解密: " + decryptData);
		test(0,"adfafafdafafasfdsf");
		
		
		
	}
	
	
	public static void  test(int code,String key) throws Exception{
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		// The key string's bytes seed the generator that makes the 128-bit key; the method only
		// prints the key length and sets up a cipher for code 0 or 1.
		kgen.init(128,new SecureRandom(key.getBytes()));
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		System.out.println("raw len " + raw.length);
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

		Cipher cipher = Cipher.getInstance("AES");

		if (0==code) {
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		} else if (1==code) {
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		}
	}

}
