/*
 * Entry point that only sets a local quartz URL string.
 */
package sand.depot.hessian;

public class BasicClient {
	public static void main(String args[])throws Exception {
		String url =  "http://localhost/depot/quartz";
	}
}
