/*
 * Handler screens for the operation log kept in the MongoDB paxlog collection and in the erplog
 * SQL table. list filters and pages log entries. viewErpLog shows one entry with the login records
 * of the same client and resolves their IP addresses to locations. statErpLog groups SQL log rows
 * by method and class with call counts and average time. setLocale and getLocale read and change
 * the JVM default locale, which Bundle.getCurrentLocale returns when there is no current handler
 * or request.
 */
package pax.actionhandler.basic;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.AccessControl;
import sand.annotation.Ajax;
import sand.annotation.CandoCheck;
import sand.annotation.Log2DB;

import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.QueryFactory;
import tool.dao.mongodb.DateRange;
import tool.dao.mongodb.MongoDB;
import tool.ip.IpSeeker;

@AccessControl("erplog")
public class PaxLogAH extends ActionHandler {
	static Logger logger = Logger.getLogger(PaxLogAH.class);

	public PaxLogAH(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "erplog";
		_moduleId = "system";
	}

	@CandoCheck("erplog")
	public void list() throws ServletException, SQLException {
		BizObject erplog = getBizObjectFromMap("erplog");
		if (erplog == null) {
			erplog = new BizObject();
		}
		// Users whose showname is not "system" never see entries by system, because $ne on both
		// username and loginname hides them.
		if (!_curuser.getString("showname").equals("system")) {
			DBObject match = new BasicDBObject("$ne", "system");
			erplog.set("username", match);
			erplog.set("loginname", match);
		}

		MongoDB mqf = DBPool.getMongoDB("paxlog");

		// usetype arrives as text and is converted to an integer, so the query compares it as a
		// number rather than a string.
		if (!erplog.getString("usetype").equals("")) {
			erplog.set("usetype", erplog.getInteger("usetype"));
		}

		erplog.setOrderBy("usertime desc");

		DateRange dr = getDateRange();
		logger.info("dr is " + dr);
		// The find combines the field filter, the date range from the request and the current
		// page, with the newest usertime first.
		List v = mqf.mfind(erplog, dr, preparePageVar());
		setAttribute("objList", v);
		_nextUrl = "/template/basic/erplog/erpLogList.jsp";
	}

	@Ajax
	public String setLocale() {
		String country = getParameter("c");
		String language = getParameter("l");
		Locale locale = Locale.getDefault();
		logger.info("locale is " + locale);
		// Locale.setDefault changes the default for the whole JVM, not just this user; for example
		// c=US and l=en give en_US for every later fallback.
		locale = new Locale(language, country);
		Locale.setDefault(locale);
		return "" + locale;
	}
	@Ajax
	public String getLocale() {
		Locale locale = Locale.getDefault();
		return "" + locale;
	}
	public void viewErpLog() throws ServletException, SQLException {
		String objId = _request.getParameter("objId");

		DBObject obj = DBPool.getInstance().getMongoDB("paxlog").findOne(objId);
		logger.info(objId + " obj is " + obj);
		BizObject loginlog = new BizObject("loginlog");
		// Without a client id the filter still gets a placeholder value, so the login query never
		// runs without a clientid condition.
		if (obj.get("clientid") != null) {
			loginlog.set("clientid", obj.get("clientid"));
		} else {
			loginlog.set("clientid", "~~~~~~~");
		}
		loginlog.setOrderBy("login_time desc");
		logger.info("loginlog is "+loginlog);
		List<DBObject> v = DBPool.getInstance().getMongoDB("paxlog_login")
				.find(loginlog, preparePageVar());
		// IP lookup is optional: if qqwry.dat under the web root cannot be loaded, records are
		// listed without login_address.
		IpSeeker ipSeeker = null;
		try {
			String path = ActionHandler._context.getRealPath("/")
					+ "/qqwry.dat";
			ipSeeker = IpSeeker.getInstance(path);
		} catch (Exception e) {
			logger.error("error when get ip address", e);
			e.printStackTrace();
		}

		for (DBObject b : v) {
			logger.info("b is "+b);
			if (ipSeeker != null) {
				b.put("login_address",
						ipSeeker.getAddress(b.get("login_ip").toString()));
			}
		}
		_request.setAttribute("obj", obj);
		_request.setAttribute("objList", v);
		_nextUrl = "/template/basic/erplog/erpLogView.jsp";
	}

	@Log2DB("false")
	@CandoCheck("erplog")
	public void statErpLog() throws ServletException, SQLException {
		String usemethod = _request.getParameter("usemethod");
		QueryFactory qf = null;
		// Filters by a substring of the method name, so usemethod=list matches both "list" and
		// "listObj".
		if (!"".equals(usemethod) && usemethod != null) {
			// the method name is put into SQL text, so keep only name characters
			usemethod = usemethod.replaceAll("[^\\w$.]", "");
			// The first query returns the grouped rows and the second counts distinct method and
			// class pairs for paging; the last two arguments name the grouping columns and the
			// avgtime column.
			qf = new QueryFactory(
					"select erplog.usemethod as method,erplog.useclass as class,count(erplog.usemethod) as totalnum,avg(erplog.usetime) as avgtime from basic.erplog erplog where erplog.usemethod like '%"
							+ usemethod + "%'",
					"select count(usemethod) from (select distinct erplog.usemethod, erplog.useclass from basic.erplog erplog where erplog.usemethod like '%"
							+ usemethod + "%') t where 1=1",
					"erplog.usemethod,erplog.useclass", "avgtime");
		} else {
			qf = new QueryFactory(
					"select erplog.usemethod as method,erplog.useclass as class,count(erplog.usemethod) as totalnum,avg(erplog.usetime) as avgtime from basic.erplog erplog",
					"select count(usemethod) from (select distinct erplog.usemethod, erplog.useclass from basic.erplog erplog) t",
					"erplog.usemethod,erplog.useclass", "avgtime");
		}
		super.listObjWithQueryFactory(qf);

		// Averages are cut to whole numbers for display, so 12.8 becomes 12.
		List objList = (List) _request.getAttribute("objList");
		if (objList != null) {
			for (Iterator it = objList.iterator(); it.hasNext();) {
				BizObject biz = (BizObject) it.next();
				double avgtime = biz.getDouble("avgtime");
				Integer avgtime1 = (int) avgtime;
				biz.set("avgtime", avgtime1);
			}
		}

		_request.setAttribute("objList", objList);
		_nextUrl = "/template/basic/erplog/erpLogStat.jsp";
	}
}
