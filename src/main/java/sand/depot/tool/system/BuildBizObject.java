/*
 * Groups request parameters into a map. A name with exactly one dot, such as "order.id", sets
 * property id on a BizObject stored under key "order"; any other name maps straight to its first
 * value.
 */
package sand.depot.tool.system;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import tool.dao.BizObject;

public class BuildBizObject {

	public static void main(String[] args) {
	}

	public Map getBizObject(HttpServletRequest req) throws ServletException, IOException {
		HashMap map = new HashMap();

		Enumeration e = req.getParameterNames();
		while (e.hasMoreElements()) {
			String name = (e.nextElement().toString());
			String value = req.getParameter(name);
			// StringTokenizer skips empty tokens, so "order..id" also counts as two parts, while
			// "a.b.c" or "plain" is stored as a string.
			StringTokenizer st = new StringTokenizer(name, ".");
			if (st.countTokens() == 2) {
				String objname = st.nextToken();
				String objproperty = st.nextToken();
				BizObject b;
				if (map.get(objname) == null) {
					b = new BizObject(objname);
					b.set(objproperty, value);
					map.put(objname, b);
				} else {
					b = (BizObject) map.get(objname);
					b.set(objproperty, value);
				}
			} else {
				map.put(name, value);
			}
		}
		return map;

	}

}
