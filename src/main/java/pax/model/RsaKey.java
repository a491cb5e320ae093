/*
 * Holds an RSA private and public key for one party. Each key can be filled from DER bytes or from
 * Base64 text through the RSA helper, or the public key can be set directly. A key that was never
 * loaded or set stays null.
 */
package pax.model;

import java.security.PrivateKey;
import java.security.PublicKey;

import pax.util.RSA;

/**
 * RSA密钥对:私钥PKCS#8、公钥X.509,可由DER字节或其Base64载入
 */
public class RsaKey {

	private PrivateKey pri;

	private PublicKey pub;

	public PrivateKey getPri() {
		return pri;
	}

	public PublicKey getPub() {
		return pub;
	}

	public void setPub(PublicKey pub) {
		this.pub = pub;
	}

	public void loadPriKey(byte[] der) {
		pri = RSA.Bytes2PrivateKey(der);
	}

	public void loadPriKey(String base64) {
		pri = RSA.Str2PrivateKey(base64);
	}

	public void loadPubKey(byte[] der) {
		pub = RSA.Bytes2PublicKey(der);
	}

	public void loadPubKey(String base64) {
		pub = RSA.Str2PublicKey(base64);
	}
}
