/*
 * Carries a message with the type code "NOPERMISSION" set on the inherited type field.
 */
package sand.depot.tool.system;

public class PermissionException extends ControllableException {
	public PermissionException(String msg) {
		super(msg);
		type = "NOPERMISSION";
	}
}
