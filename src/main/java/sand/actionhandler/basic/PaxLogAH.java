/*
 * Browses and summarizes request logs. list pages the paxlog MongoDB collection newest first.
 * viewErpLog shows one record next to the paged login history of the same client, adding a
 * location looked up from each login IP. statErpLog groups the basic.erplog SQL table by method
 * and class, with call counts and average times. Two Ajax actions read and change the JVM-wide
 * default Locale.
 */
package sand.actionhandler.basic;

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
import tool.dao.mongodb.MongoDB;
import tool.ip.IpSeeker;

@AccessControl("erplog")
@SuppressWarnings({"serial","all"})
public class PaxLogAH extends ActionHandler {
    static Logger logger = Logger.getLogger(PaxLogAH.class);

    public PaxLogAH(HttpServletRequest req, HttpServletResponse res) {
        super(req, res);
        this._objType = "erplog";
        this._moduleId = "system";
    }

    public void list() throws ServletException, SQLException {
        // Filter fields come from the request map under erplog, and an empty BizObject is used
        // when none were sent, which matches every record.
        BizObject erplog = this.getBizObjectFromMap("erplog");
        if (erplog == null) {
            erplog = new BizObject();
        }
        MongoDB mqf = DBPool.getMongoDB("paxlog");
        erplog.setOrderBy("usertime desc");

        // Results are paged with the page variables prepared from the request.
        List v = mqf.mfind(erplog, this.preparePageVar());

        this.setAttribute("objList", v);
        _nextUrl = "/template/basic/erplog/erpLogList.jsp";

        return;
    }

    @Ajax
    public String setLocale() {
        // 设置语言环境
        String country = getParameter("c");
        String language = getParameter("l");
        Locale locale = Locale.getDefault();

        logger.info("locale is " + locale);
        locale = new Locale(language, country);
        // Locale.setDefault changes the default for the whole JVM, so it affects every later
        // request and not only this user's.
        Locale.setDefault(locale);

        // Returns the locale's string form, for example zh_CN for l=zh and c=CN.
        return "" + locale;
    }

    @Ajax
    public String getLocale() {
        Locale locale = Locale.getDefault();

        return "" + locale;
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    public void viewErpLog() throws ServletException, SQLException {
        String objId = _request.getParameter("objId");
        DBObject obj = DBPool.getInstance().getMongoDB("paxlog").findOne(objId);

        logger.info(objId + " obj is " + obj);
        BizObject loginlog = new BizObject("loginlog");
        // Login records are matched to the viewed record by its clientid and shown newest first.
        loginlog.set("clientid", obj.get("clientid"));
        loginlog.setOrderBy("createdate desc");
        List<DBObject> v = DBPool.getInstance().getMongoDB("paxlog_login").mfind(loginlog, this.preparePageVar());

        IpSeeker ipSeeker = null;
        try {
            // The lookup data is read from a file at the web application's root directory.
            String path = _context.getRealPath("/") + "/qqwry.dat";
            ipSeeker = IpSeeker.getInstance(path);
        } catch (Exception e) {
            logger.error("error when get ip address", e);
            e.printStackTrace();
        }

        for (DBObject b : v) {
            logger.info("b is " + b);
            // If IpSeeker failed to load, login_address is simply left unset on every row.
            if (ipSeeker != null)
                b.put("login_address", ipSeeker.getAddress(b.get("login_ip").toString()));
        }

        _request.setAttribute("obj", obj);
        _request.setAttribute("objList", v);
        _nextUrl = "/template/basic/erplog/erpLogView.jsp";

        return;
    }

    @Log2DB("false")
    @CandoCheck("erplog")
    @SuppressWarnings("unchecked")
    public void statErpLog() throws ServletException, SQLException {
        String usemethod = _request.getParameter("usemethod");
        QueryFactory qf = null;
        // An absent or empty usemethod gives statistics over all methods, and any other value
        // filters with a substring LIKE match.
        if ("".equals(usemethod) || usemethod == null) {
            qf = new QueryFactory("select erplog.usemethod as method,erplog.useclass as class,count(erplog.usemethod) as totalnum,avg(erplog.usetime) as avgtime from basic.erplog erplog",
                    "select count(usemethod) from (select distinct erplog.usemethod, erplog.useclass from basic.erplog erplog)",
                    "erplog.usemethod,erplog.useclass",
                    "avgtime");
        } else {
            // 转义单引号，防止SQL注入
            String escapedMethod = usemethod.replace("'", "''");
            // Single quotes are doubled before the value is put into the literal, so it's becomes
            // it''s.
            qf = new QueryFactory("select erplog.usemethod as method,erplog.useclass as class,count(erplog.usemethod) as totalnum,avg(erplog.usetime) as avgtime from basic.erplog erplog where erplog.usemethod like '%" + escapedMethod + "%'",
                    "select count(usemethod) from (select distinct erplog.usemethod, erplog.useclass from basic.erplog erplog where erplog.usemethod like '%" + escapedMethod + "%') where 1=1",
                    "erplog.usemethod,erplog.useclass",
                    "avgtime");
        }
        // Fills the objList request attribute that the loop below reads back.
        super.listObjWithQueryFactory(qf);
        List objList = (List) _request.getAttribute("objList");
        if (objList != null) {
            Iterator it = objList.iterator();
            while (it.hasNext()) {
                BizObject biz = (BizObject) it.next();
                double avgtime = biz.getDouble("avgtime");
                // The (int) cast truncates the average toward zero, so 12.7 ms is shown as 12.
                biz.set("avgtime", (int) avgtime);
            }
        }
        _request.setAttribute("objList", objList);

        _nextUrl = "/template/basic/erplog/erpLogStat.jsp";

        return;
    }
}
