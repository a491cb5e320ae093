/*
 * Carries a message with the type code "SUCCESS" set on the inherited type field.
 */
package sand.depot.tool.system;

public class SuccessException extends ControllableException {
	public SuccessException(String msg) {
		super(msg);
		type = "SUCCESS";
	}
}
