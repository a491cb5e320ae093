/*
 * Unchecked exception whose message is the decimal text of an error code.
 */
package pax.exception;

/**
 * POS命令处理错误,消息为 Context.errcode_* 错误码
 */
public class CmdException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CmdException(int errcode) {
		super(String.valueOf(errcode));
	}
}
