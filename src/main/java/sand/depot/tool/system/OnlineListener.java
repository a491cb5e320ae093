/*
 * Keeps Global.sessionMap in step with live HTTP sessions, keyed by session id. sessionCreated
 * adds each new session, and sessionDestroyed removes it and then logs the showname of the
 * BizObject stored under "curuser", if there is one.
 */
package sand.depot.tool.system;

import java.util.Date;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

import sand.basic.Global;

import tool.dao.BizObject;

public class OnlineListener implements HttpSessionListener {
	static Logger logger = Logger.getLogger(OnlineListener.class);

	public OnlineListener() {
		super();
	}

	public void sessionCreated(HttpSessionEvent event) {
		logger.info("create session ..................." + event.getSession().getId() + "  " + new Date());
		Global.sessionMap.put(event.getSession().getId(), event.getSession());
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		logger.info("begin  sessionDestroyed ........................." + event.getSession().getId() + "  " + new Date() + "  " + event.getSource());
		try {
			// every created session is registered, so every destroyed one is unregistered
			Global.sessionMap.remove(event.getSession().getId());
			BizObject userObj = (BizObject) event.getSession().getAttribute("curuser");
			// A session that never got a curuser attribute ends here once it has been removed.
			if (userObj == null) {
				return;
			}
			logger.info("exit session ..................." + userObj.getString("showname"));
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}
}
