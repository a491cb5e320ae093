/*
 * Per-session POS state kept as plain properties, including a token, a signing secret, the
 * client's key text and a symmetric key. All of it is written out by default Java serialization,
 * so every field travels with the stored session.
 */
package pax.model;

import java.io.Serializable;

import javax.crypto.SecretKey;

/**
 * POS会话:按token以Java序列化存入Redis
 */
public class SessionVar implements Serializable {

	/**
	 * Changing this value makes sessions serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String token;

	private String signSecret;

	private String clientPubKey;

	private String sn;

	private String lang;

	private String device_id;

	/**
	 * Serialized with the other fields; SecretKey extends Key, which is Serializable.
	 */
	private SecretKey key;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSignSecret() {
		return signSecret;
	}

	public void setSignSecret(String signSecret) {
		this.signSecret = signSecret;
	}

	public String getClientPubKey() {
		return clientPubKey;
	}

	public void setClientPubKey(String clientPubKey) {
		this.clientPubKey = clientPubKey;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public SecretKey getKey() {
		return key;
	}

	public void setKey(SecretKey key) {
		this.key = key;
	}
}
