/*
 * Holds one command sent by a terminal as plain fields with getters and setters, for JSON mapping
 * through Jackson and JsonUtils. NON_NULL drops null fields on output. The primitive fields Cmd,
 * Status, Utime and Timeout can never be null, so they are always written. Status starts at -1
 * rather than 0, and toString renders the object as JSON.
 */
package pax.model.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import pax.util.JsonUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class InCmd {
	/**
	 * Command code, set by the int constructor or by setCmd; on the no-argument path it is 0 until
	 * set.
	 */
	private int Cmd;
	private int Status = -1;
	private String Cont;
	private long Utime;
	private String Random;
	private long Timeout;
	private String lang;
	private String sn;
	private String Token;
	private String sign;
	private String version;
	private String protocolVersion;
	private String zoneCode;
	private String operatorCode;

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * The parameter name differs, but the value is stored in version and read back by getVersion.
	 */
	public void setVersion(String appVersion) {
		this.version = appVersion;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public String getZoneCode() {
		return zoneCode;
	}

	public void setZoneCode(String zoneCode) {
		this.zoneCode = zoneCode;
	}

	public String getOperatorCode() {
		return operatorCode;
	}

	public void setOperatorCode(String operatorCode) {
		this.operatorCode = operatorCode;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public InCmd(int cmd) {
		this.Cmd = cmd;
	}

	/**
	 * Jackson needs this no-argument constructor to create the object before filling its fields
	 * from JSON.
	 */
	public InCmd() {

	}

	@Override
	public String toString() {
		return JsonUtils.toJSon(this);
	}

	public int getCmd() {
		return Cmd;
	}

	public void setCmd(int cmd) {
		Cmd = cmd;
	}

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		Status = status;
	}

	public String getCont() {
		return Cont;
	}

	public void setCont(String cont) {
		Cont = cont;
	}

	public long getUtime() {
		return Utime;
	}

	public void setUtime(long utime) {
		Utime = utime;
	}

	public String getRandom() {
		return Random;
	}

	public void setRandom(String random) {
		Random = random;
	}

	public long getTimeout() {
		return Timeout;
	}

	public void setTimeout(long timeout) {
		Timeout = timeout;
	}

	public String getToken() {
		return Token;
	}

	public void setToken(String token) {
		Token = token;
	}

}
