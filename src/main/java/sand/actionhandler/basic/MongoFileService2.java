/*
 * Declares a request handler that only passes the servlet request and response to its base
 * constructor and defines no actions, with access control set to "no".
 */
package sand.actionhandler.basic;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.AccessControl;

@AccessControl("no")
@SuppressWarnings({"serial","all"})
public class MongoFileService2 extends ActionHandler {
	
	static Logger logger = Logger.getLogger(MongoFileService2.class);
	
	public MongoFileService2(HttpServletRequest req,HttpServletResponse res) {
		super(req, res);
	}
	
}
