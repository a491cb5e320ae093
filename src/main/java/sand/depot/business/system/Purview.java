/*
 * Answers permission checks from a caller-supplied map of function id to Boolean. The map is held
 * as given, not copied, so later changes to it show in the answers.
 */
package sand.depot.business.system;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Purview {
    private Map purviewMap;

    public Purview(Map pm) {
        purviewMap = pm;
    }

    public boolean canDo(String funId) {
        // A missing id counts as not permitted. Stored values must be Boolean for the cast to
        // succeed.
        Boolean result = (Boolean)this.purviewMap.get(funId);
        if (result == null) {
            result = new Boolean(false);
        }
        return result.booleanValue();
    }
    
    /**
     * Collects the function ids (the map's keys).
     */
    public List getAllPurviewName() {
    	List result = new ArrayList();
    	// The order follows the map's own key iteration.
    	Iterator i = purviewMap.keySet().iterator();
    	while(i.hasNext()) {
    		result.add(i.next());
    	}
    	return result;
    }
    
    public static Purview getMyPurview(String userId,String funId) {
    	Purview purview = null;
    	return purview;
    }
    
    private static Logger logger = Logger.getLogger(Purview.class);

}
