/*
 * Serves the erplog pages: lists log entries matching request filters from the paxlog MongoDB
 * store, shows one entry by id, and builds per-method usage statistics from the basic.erplog SQL
 * table. Each action puts its results in request attributes and sets _nextUrl to the JSP that
 * renders them.
 */
package sand.actionhandler.basic;

import com.mongodb.DBObject;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.AccessControl;
import sand.annotation.CandoCheck;
import sand.annotation.Log2DB;

import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.QueryFactory;
import tool.dao.mongodb.MongoDB;

@AccessControl(value="no")
public class ErpLogActionHandler extends ActionHandler {
	static Logger logger = Logger.getLogger(ErpLogActionHandler.class);
	public ErpLogActionHandler(HttpServletRequest req,
			HttpServletResponse res) {
		super(req, res);
		_objType ="erplog"	;
		_moduleId ="system"	;
		
	}
	
	@Log2DB(value="false")
	@CandoCheck(value="erplog")
	public void listErpLog() throws ServletException,SQLException{
		logger.info("user is "+ActionHandler.currentEmployee());
		//构造查询条件
		BizObject erplog=getBizObjectFromMap("erplog");
		MongoDB mqf = DBPool.getMongoDB("paxlog");
		//保存到request
		List objList = mqf.mfind(erplog);
		this.setAttribute("objList",objList);
		_nextUrl="/erplog/erpLogList.jsp";
	}

    @CandoCheck(value="erplog")
	public void viewErpLog()throws javax.servlet.ServletException,java.sql.SQLException{
    	String objId =_request.getParameter("objId");
    	// The raw objId parameter is passed to findOne as given, with no check for null or empty.
    	DBObject obj = DBPool.getInstance().getMongoDB("paxlog").findOne(objId);
    	_request.setAttribute("obj", obj);
		_nextUrl = "/erplog/erpLogView.jsp";
	}
    
    @Log2DB(value="false")
    @CandoCheck(value="erplog")
    public void statErpLog() throws ServletException,SQLException{
    	String usemethod= _request.getParameter("usemethod");
	   	QueryFactory qf=null;
	   	// Either a null or an empty usemethod selects the unfiltered queries below.
	   	if(!"".equals(usemethod)&&usemethod!=null){
	   		// escape quotes so the filter value stays inside the SQL literal
	   		usemethod=usemethod.replace("'", "''");
    		// The second query counts distinct method/class pairs, the same columns named by the
    		// third argument, so the total matches the grouped rows.
    		qf=new QueryFactory("select erplog.usemethod as method,erplog.useclass as class,count(erplog.usemethod) as totalnum,avg(erplog.usetime) as avgtime from basic.erplog erplog where erplog.usemethod like '%"+usemethod+"%'",
	   							"select count(usemethod) from (select distinct erplog.usemethod, erplog.useclass from basic.erplog erplog where erplog.usemethod like '%"+usemethod+"%') t where 1=1",
	   							"erplog.usemethod,erplog.useclass",
	   					"avgtime");
	   	}else{
	   		qf=new QueryFactory("select erplog.usemethod as method,erplog.useclass as class,count(erplog.usemethod) as totalnum,avg(erplog.usetime) as avgtime from basic.erplog erplog",
   				"select count(usemethod) from (select distinct erplog.usemethod, erplog.useclass from basic.erplog erplog) t",
				"erplog.usemethod,erplog.useclass",
				"avgtime");
	   	}
	   	super.listObjWithQueryFactory(qf);
	   	// The rows are read back from the objList attribute, so this relies on
	   	// listObjWithQueryFactory storing them there.
	   	List<BizObject> objList=(List<BizObject>) _request.getAttribute("objList");
	   	if(objList!=null){
	   		Iterator<BizObject> it=objList.iterator();
	   		while(it.hasNext()){
	   			BizObject biz=it.next();
	   			double avgtime=biz.getDouble("avgtime");
	   			// The int cast truncates the average, so 12.9 milliseconds or units becomes 12.
	   			biz.set("avgtime",(int)avgtime);
	   		}
	   	}
	   	// The list was changed in place, so this stores the same rows with the rounded averages.
	   	_request.setAttribute("objList", objList);
	   	_nextUrl="/erplog/erpLogStat.jsp";
    }

}
