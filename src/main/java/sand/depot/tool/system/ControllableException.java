/*
 * Unchecked exception that carries a type, a code, a url and the key names for the response code
 * and message (respcode and respmsg by default); subclasses set these protected fields.
 */
package sand.depot.tool.system;

/**
 * 可控异常:由ActionHandler.exceptionProcess按type转为提示页面或JSON
 */
public class ControllableException extends RuntimeException {
	protected String type = "ERROR";

	protected String code;

	protected String url = "";

	protected String codeStr = "respcode";

	protected String msgStr = "respmsg";

	public ControllableException() {
		super();
	}

	public ControllableException(String msg) {
		super(msg);
	}

	public String getType() {
		return type;
	}

	public String getCode() {
		return code;
	}

	public String getUrl() {
		return url;
	}

	public String getCodeStr() {
		return codeStr;
	}

	public String getMsgStr() {
		return msgStr;
	}
}
