/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package tool.dao;

public class NoSuchTableException extends RuntimeException {
	public NoSuchTableException(String msg) {
		super(msg);
	}
}
