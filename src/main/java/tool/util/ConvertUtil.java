/*
 * Builds one BizObject per map key, setting "id" to the key's string form and "name" to that key's
 * value.
 */
package tool.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tool.dao.BizObject;

public class ConvertUtil {
	
	public static List<BizObject> mapToList(Map map){
		List list =new ArrayList();
		String key =null;
		Iterator it = map.keySet().iterator();
		BizObject biz =null;
		// List order follows the map's key order; an empty map gives an empty list.
		while(it.hasNext()){
			biz=new BizObject();
			key= it.next().toString();
			biz.set("id", key);
			biz.set("name", map.get(key));
			list.add(biz);
		}
		return list;
	}

}
