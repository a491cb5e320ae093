/*
 * Sets the superclass fields codeStr and msgStr to "code" and "message".
 */
package sand.actionhandler.open;

public class WzOpenServiceException extends OpenServiceException{
	public WzOpenServiceException(String code) {
		super(code);
		codeStr = "code";
		msgStr = "message";
	}
}
