/*
 * Wraps an open-service error as a ControllableException whose type is OPENERROR and whose code is
 * the response code. It can be built from a Code constant, an explicit code and message, or a bare
 * code that is resolved through Global.getCode. toBiz() turns it back into a response object.
 */
package sand.actionhandler.open;

import sand.basic.Global;
import sand.depot.tool.system.ControllableException;

import tool.dao.BizObject;

public class OpenServiceException extends ControllableException {

	public OpenServiceException(Code error) {
		super(error.getMsg());
		this.type = "OPENERROR";
		this.code = error.getCode();
	}

	public OpenServiceException(Code error, String msg) {
		// The message is the constant's text, a colon, then the detail; for example,
		// ERROR_PASSWORD with "x" gives "用户名或密码错误:x".
		super(error.getMsg() + ":" + msg);
		this.type = "OPENERROR";
		this.code = error.getCode();
	}
	public OpenServiceException(String code,String msg) {
		super(msg);
		this.type = "OPENERROR";
		this.code = code;
	}
	public OpenServiceException(int code) {
		// The number becomes text with no padding, so 3 becomes "3" rather than "0003", while 2001
		// maps to "2001".
		this(code + "");
	}

	/**
	 * When no matching Code is found, the raw string is kept as the code; neither branch passes a
	 * message to the superclass.
	 */
	public OpenServiceException(String code) {
		Code oe = Global.getCode(code);
		if (oe != null) {
			this.type = "OPENERROR";
			this.code = oe.getCode();
		} else {
			this.type = "OPENERROR";
			this.code = code;
		}
	}

	public BizObject toBiz() {
		BizObject data = new BizObject();
		// Keys here are camel-case respMsg/respCode, unlike OpenError's lower-case keys.
		data.set("respMsg", super.getMessage());
		data.set("respCode", code);
		return data;
	}
	public static void main(String[] args) {
		System.out.println(OpenError.ERROR_BADCMD.getMsg());
		OpenServiceException op = new OpenServiceException(OpenError.ERROR_BADCMD);
		System.out.println(op.getMessage()+"  "+op.toBiz());
	}
}
