/*
 * Carries a message with the type code "ALARM" set on the inherited type field.
 */
package sand.depot.tool.system;

public class AlarmException extends ControllableException {
	public AlarmException(String msg) {
		super(msg);
		type = "ALARM";
	}
}
