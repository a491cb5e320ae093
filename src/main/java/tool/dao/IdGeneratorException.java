/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package tool.dao;

public class IdGeneratorException extends RuntimeException {
	public IdGeneratorException(String msg) {
		super(msg);
	}
}
