/*
 * Carries one reply back to a terminal. It mirrors InCmd but uses a String status and adds
 * response fields such as respcode, respmsg, Uid, initstatus, Token and signSecret. Under
 * NON_NULL, null fields are left out of the JSON. The primitive fields Cmd, Utime and Timeout are
 * always written, and so is Status, which starts as "" rather than null. toString gives the JSON
 * text via JsonUtils.
 */
package pax.model.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import pax.util.JsonUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OutCmd {
	private int Cmd;
	/**
	 * Empty rather than null, so the field still appears in output when never set, because
	 * NON_NULL skips only nulls and not empty strings.
	 */
	private String Status = "";
	private String Cont;
	private long Utime;
	private String Random;
	private long Timeout;
	private String Uid;
	private String initstatus;
	private String protocolVersion;
	private String respcode;
	private String respmsg;

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public String getRespcode() {
		return respcode;
	}

	public void setRespcode(String respCode) {
		this.respcode = respCode;
	}

	public String getRespmsg() {
		return respmsg;
	}

	public void setRespmsg(String respMsg) {
		this.respmsg = respMsg;
	}

	public String getInitstatus() {
		return initstatus;
	}

	public void setInitstatus(String initstatus) {
		this.initstatus = initstatus;
	}

	public String getUid() {
		return Uid;
	}

	public void setUid(String uid) {
		Uid = uid;
	}

	public String getSignSecret() {
		return signSecret;
	}

	public void setSignSecret(String signSecret) {
		this.signSecret = signSecret;
	}

	private String Token;
	private String signSecret;

	public OutCmd(int cmd) {
		this.Cmd = cmd;
	}

	/**
	 * Jackson needs this no-argument constructor when reading a reply from JSON.
	 */
	public OutCmd() {

	}

	@Override
	public String toString() {
		return JsonUtils.toJSon(this);
	}

	public String getToken() {
		return Token;
	}

	public void setToken(String token) {
		Token = token;
	}

	public int getCmd() {
		return Cmd;
	}

	public void setCmd(int cmd) {
		Cmd = cmd;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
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

}
