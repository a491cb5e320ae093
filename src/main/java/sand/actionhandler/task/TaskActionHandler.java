/*
 * Serves the task screens as page actions forwarding to JSPs under /basic/task, plus an XML status
 * feed of all tasks. Saving and deleting act on both the task table and QuartzManager, branching
 * on the submitted active flag, and each change ends by calling listTask to redisplay the list.
 * Run logs come from tasklog with a parameterised query filtered by task id and, optionally, one
 * run day.
 */
package sand.actionhandler.task;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quartz.SchedulerException;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.CandoCheck;
import sand.annotation.Log2DB;
import sand.annotation.TokenCheck;
import sand.depot.job.QuartzManager;

import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class TaskActionHandler extends ActionHandler {

	public TaskActionHandler(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "task";
		_moduleId = "system";
	}

	private static Logger logger = Logger.getLogger(TaskActionHandler.class);

	public void listTask() throws ServletException, SQLException {
		// Newest tasks first; each task's current Quartz job state is logged as the list is built.
		_orderBy = "createdate desc";
		List<BizObject> v = super.listObj("task");
		for(BizObject b : v){
			logger.info(" task " + b.getString("taskname") +  "   state is " + QuartzManager.getJobState(b));
		}
		_nextUrl = "/basic/task/taskList.jsp";
	}
	public void listActiveTask() throws ServletException, SQLException {
		// The fixed filter keeps only rows whose active column is 1, on top of any user filters
		// listObj applies.
		setHardcoreFilter("active=1");
		_orderBy = "createdate desc";
		super.listObj();
		_nextUrl = "/basic/task/taskList.jsp";
	}
	
	public void showTask() throws ServletException, SQLException {
		String objId = _request.getParameter("objId");
		if(objId != null && !objId.equals("")) {
			BizObject task = new BizObject("task");
			QueryFactory taskQF = new QueryFactory(task);
			BizObject obj = taskQF.getByID(objId);
			setAttribute("obj", obj);
		} else {
			BizObject task = new BizObject("task");
			task.set("servername", ActionHandler.SERVERNAME);
			setAttribute("obj", task);
		}
		
		_nextUrl = "/basic/task/taskOper.jsp";
	}
	
	@TokenCheck
	public void addOrUpdateTask() throws ServletException, SQLException {
		getJdo().beginTrans();
		BizObject task = getBizObjectFromMap("task");
		checkParam(task);
		logger.info(task.getString("active") + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!11");
		// An active value of 0 or none removes the job and saves the row here; otherwise
		// QuartzManager.addTask gets the task and the extra map.
		if(task.getInt("active", 0) == 0) {
			logger.info("active is 0");
			/**★添、改任务★**/
			QuartzManager.removeJob(task);
			logger.info("add or update  " + task);
			getJdo().addOrUpdate(task);
		} else {
			logger.info("active is 1");
			/**★添、改任务★**/
			Map m = new HashMap();
			m.put("dog", "teddy");
			m.put("money", "10000");
			QuartzManager.addTask(task, m);
		}
		
		super.clearQueryParam();
		this.listTask();
	}
	
	public void deleteTask() throws ServletException, SQLException, SchedulerException {
		String objId = _request.getParameter("objId");
		BizObject obj = new BizObject(_objType);
		obj.setID(objId);
		super.clearQueryParam();
		// The stored row is fetched so removeJob sees the task's saved fields, and the job goes
		// before the row is deleted.
		BizObject task = QueryFactory.getInstance("task").getByID(objId);
		QuartzManager.removeJob(task);
		delete(obj);
		this.listTask();
	}
	
	public void viewTask() throws ServletException, SQLException {
		String objId = _request.getParameter("objId");
		BizObject task = new BizObject("task");
		QueryFactory taskQF = new QueryFactory(task);
		BizObject obj = taskQF.getByID(objId);
		setAttribute("obj", obj);
		_nextUrl = "/basic/task/taskView.jsp";
	}
	
	public void listTaskLog() throws ServletException, SQLException {
		String taskid = _request.getParameter("taskid");
		String rundate = _request.getParameter("rundate");
		// Switching _objType to tasklog changes the object type for the rest of this request.
		_objType = "tasklog";
		System.out.println("rundate" + rundate + "VVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVV");
		StringBuilder sql = new StringBuilder("select * from tasklog where taskid=?");
		List<Object> paramList = new ArrayList<Object>();
		paramList.add(taskid);
		if(!(rundate == null || rundate.equals(""))) {
			// rundate has to be in yyyy-mm-dd form: the logs of that day are listed.
			sql.append(" and date(rundate)=?");
			paramList.add(rundate);
		}
		sql.append(" order by rundate desc");

		// preparePageVar makes the log list paged, newest run first.
		List<BizObject> objList = QueryFactory.executeQuerySQL(sql.toString(), paramList, preparePageVar());
		_request.setAttribute("objList", objList);
		logger.info("sql is " + sql);
		_request.setAttribute("taskid", taskid);
		_nextUrl ="/basic/task/taskLogList.jsp";
	}

	public void viewTaskLog() throws ServletException, SQLException { 
		String objId = _request.getParameter("objId");
		QueryFactory taskQF = new QueryFactory("tasklog"); 
		BizObject obj = taskQF.getByID(objId);
		setAttribute("obj", obj);
		_nextUrl = "/basic/task/taskLogView.jsp";
	}	
	
	/**
	 * Uses the handler's current object type with createdate ordering, but forwards to the
	 * deptproblem list page.
	 */
	@CandoCheck("editDept")
	public void listDeptProblem() throws ServletException, SQLException {
		
		super.setOrderBy("createdate desc");
		this.listObj();
		_nextUrl =  "/deptproblem/deptproblemList.jsp"; 
	}
	
	@Log2DB(value="false")
	public void quartzStatus() throws ServletException, SQLException, IOException {
		
		// The reply is written straight to the response here, so _dispatched is set and _nextUrl
		// is not used.
		_dispatched = true;
        // Content type and charset are set before getWriter, which the servlet API requires for
        // the UTF-8 encoding to apply to the writer.
        _response.setContentType("text/xml;charset=UTF-8");
        _response.setHeader("Cache-Control", "no-cache");
        
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <root>";
        
        QueryFactory qf = new QueryFactory("task");
        qf.setOrderBy("createdate");
        List<BizObject> list = qf.query("");

        for(BizObject biz : list) {
        	String mili = "0";
        	String runstatus = "...";
        	String percent = "0%";
        	// An empty runstatus is shown as "...".
        	if(!biz.getString("runstatus").equals("")) {
        		runstatus = biz.getString("runstatus");
        	}
        	
        	String result = "...";
        	// Only a running task (runstatus 1) reports elapsed whole seconds since rundate and
        	// its percent, for example 90,999 ms elapsed gives "90秒"; a stopped task reports its
        	// result instead.
        	if(biz.getString("runstatus").equals("1")) {
        		mili = (System.currentTimeMillis() - biz.getDate("rundate").getTime())/1000 + "秒";
        		percent = biz.getInt("percent", 0) + "%";
        	} else {
        		if(!biz.getString("result").equals("")) {
            		result = biz.getString("result");
            	}
        	}

        	// One task element per task in createdate order, so the client can match entries to
        	// its list by position.
        	xml += "<task>";
        	xml += "<speed>" + mili + "</speed>";
        	xml += "<status>" + runstatus + "</status>";
        	xml += "<percent>" + percent + "</percent>";
        	xml += "<result>" + result + "</result>";
        	xml += "</task>";
        }
        xml += "</root>";
        
        _response.getWriter().write(xml);
	}
	
	public static void main(String[] args) {
		// Prints the current time in the platform's locale format.
		System.out.println(Calendar.getInstance().getTime().toLocaleString());
	}
}
