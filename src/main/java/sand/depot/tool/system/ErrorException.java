/*
 * Carries a message with the type code "ERROR" set on the inherited type field.
 */
package sand.depot.tool.system;

public class ErrorException extends ControllableException {
	public ErrorException(String msg) {
		super(msg);
		type = "ERROR";
	}
}
