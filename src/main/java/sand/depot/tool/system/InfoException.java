/*
 * Carries a message with the type code "INFO", and optionally a url stored in the inherited url
 * field.
 */
package sand.depot.tool.system;

public class InfoException extends ControllableException {
	public InfoException(String msg) {
		super(msg);
		type = "INFO";
	}

	public InfoException(String msg, String url) {
		super(msg);
		type = "INFO";
		this.url = url;
	}
}
