/*
 * Carries a message with the type code "LOGIN" set on the inherited type field.
 */
package sand.depot.tool.system;

public class LoginException extends ControllableException {
	public LoginException(String msg) {
		super(msg);
		type = "LOGIN";
	}
}
