/*
 * Carries a message with the type code "EXPIRED" set on the inherited type field.
 */
package sand.depot.tool.system;

public class ExpiredException extends ControllableException {
	public ExpiredException(String msg) {
		super(msg);
		type = "EXPIRED";
	}
}
