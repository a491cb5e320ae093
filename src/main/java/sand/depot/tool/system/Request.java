/*
 * Declares the two parameter-reading methods, for names and for values, that a request source must
 * supply.
 */
package sand.depot.tool.system;

import java.util.Enumeration;

public interface Request {
	public Enumeration getParameterNames();

	public String[] getParameterValues(String name);

}
