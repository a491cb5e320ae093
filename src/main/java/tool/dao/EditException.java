/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package tool.dao;

public class EditException extends RuntimeException {
	public EditException(String msg) {
		super(msg);
	}
}
