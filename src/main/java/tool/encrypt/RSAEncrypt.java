/*
 * Creates an RSA key pair that it exports as Base64 strings, and decrypts data with a Base64
 * private key, returning the result as UTF-8 text.
 */
package tool.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import org.apache.commons.codec.binary.Base64;

import pax.util.RSA;

/**
 * RSA密钥生成与私钥解密,密钥与密文均为Base64(私钥PKCS#8,公钥X.509)
 */
public class RSAEncrypt {

	/**
	 * The field stays null until genKeyPair runs, and both export getters dereference it, so call
	 * genKeyPair first.
	 */
	private KeyPair keyPair;

	public static String decrypt(String privateKey, String data) {
		return new String(RSA.privateDecrypt(RSA.Str2PrivateKey(privateKey), data), StandardCharsets.UTF_8);
	}

	public void genKeyPair() {
		// Each call replaces the pair, so read both keys before calling it again.
		keyPair = RSA.CreateKey(2048);
	}

	public String getPrivateKeyEncodeString() {
		return Base64.encodeBase64String(keyPair.getPrivate().getEncoded());
	}

	public String getPublicKeyEncodeString() {
		return Base64.encodeBase64String(keyPair.getPublic().getEncoded());
	}
}
