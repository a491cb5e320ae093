/*
 * Serves the task management screens: each operation comes as a page action that sets _nextUrl to
 * a JSP and, mostly, as an @Ajax twin that returns a JSON string built by OpenError. Tasks are
 * rows of the task object type, and saving or deleting one also calls QuartzManager so the
 * scheduler follows the stored active flag. Task lists come from the inherited listObj, while both
 * log actions share queryLogList, a parameterised tasklog query. setText turns stored status codes
 * into display text for JSON replies, and enumService, fetched in initial, feeds the option lists
 * in showTaskToJson.
 */
package sand.actionhandler.task;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.open.OpenError;
import sand.actionhandler.system.ActionHandler;
import sand.actionhandler.task.enums.Active;
import sand.actionhandler.task.enums.Result;
import sand.actionhandler.task.enums.RunStatus;
import sand.actionhandler.task.enums.TaskCycle;
import sand.annotation.AccessControl;
import sand.annotation.Ajax;
import sand.annotation.CandoCheck;
import sand.annotation.TokenCheck;
import sand.depot.job.QuartzManager;

import tool.base.EnumService;
import tool.dao.BizObject;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;

@AccessControl("taskmanager")
public class TaskAH extends ActionHandler {

	private EnumService enumService;
	private static final String ACTIVE = "1";
	
	/**
	 * _objType "task" is the object type that listObj lists and that deleteTask's id-only
	 * BizObject is built with.
	 */
	public TaskAH(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "task";
		_moduleId = "system";
	}
	
	@Override
	protected void initial() {
		super.initial();
		
		// enumService is looked up by bean name in the Spring web context, so showTaskToJson
		// depends on initial having run before it.
		enumService = (EnumService)WebApplicationContextUtils.getWebApplicationContext(ActionHandler._context).getBean("enumService");
	}
	 
	private static Logger logger = LoggerFactory.getLogger(TaskAH.class);

	public void listTask() throws ServletException, SQLException {
		super.listObj();
		System.out.println(_sql);
		_nextUrl = "/template/basic/task/taskList.jsp";
	}
	
	@CandoCheck("task_list")
	@Ajax
	public String listTaskToJson() {
		try {
			// listObj leaves its results in the request attributes objList and pageVariable, which
			// is why both are read back from the request below.
			super.listObj();
			List<BizObject> objList = (List<BizObject>) _request.getAttribute("objList");
			for(BizObject biz : objList) {
				setText(biz);
			}
			BizObject ret = new BizObject();
			PageVariable pv = (PageVariable)_request.getAttribute("pageVariable");
			// The reply carries paging data beside the rows: page size, total row count, total
			// pages and current page number under psize, rowcount, totalpage and npage, rows under
			// datas.
			ret.set("psize", pv.getPagesize());
			ret.set("rowcount", pv.getRowcount());
			ret.set("totalpage", pv.getTotalpage());
			ret.set("npage", pv.getNpage());
			ret.set("datas", objList);
			return OpenError.SUCCESS.getJson(ret);
		} catch (Exception e) {
			logger.error("\n【TaskAH.listTaskToJson】", e);
			return OpenError.ERROR_SYSTEM.getJson();
		}
	}
	
	public void showTask() throws ServletException, SQLException {
		String objId = _request.getParameter("objId");
		// Without an id a blank task is shown, preset with this server's name so a new task is
		// tied to the server that created it.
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
		
		_nextUrl = "/template/basic/task/taskOper.jsp";
	}

	@CandoCheck("task_edit")
	@Ajax
	public String showTaskToJson() {
		String objId = _request.getParameter("objId");
		BizObject task = new BizObject("task");
		try {
			if( StringUtils.isNotBlank(objId) ) {
				// getByID may give null for an id with no row; the null check below then falls
				// back to an empty task instead of failing.
				task = QueryFactory.getInstance("task").getByID(objId);
			} else {
				task.set("servername", ActionHandler.SERVERNAME);
			}
			if(task == null) {
				task = new BizObject("task");
			}
			
			// Each status field gets its full option list from its enum, so the client can render
			// choices without a second request.
			task.set("taskcycle_datas", enumService.getEnumList(TaskCycle.values()));
			task.set("runstatus_datas", enumService.getEnumList(RunStatus.values()));
			task.set("result_datas", enumService.getEnumList(Result.values()));
			task.set("active_datas", enumService.getEnumList(Active.values()));
			
			logger.info("【TaskAH.showTaskToJson】:" + OpenError.SUCCESS.getJson(task));
			
			return OpenError.SUCCESS.getJson(task);
		} catch (Exception e) {
			logger.error("\n【TaskAH.listTaskToJson】", e);
			return OpenError.ERROR_SYSTEM.getJson();
		}
	}
	
	@TokenCheck
	public void addOrUpdateTask() throws ServletException, SQLException {
		// The transaction is opened before the form is read, so the save and the Quartz call share
		// it.
		getJdo().beginTrans();
		BizObject task = getBizObjectFromMap("task");
		checkParam(task);
		logger.info(task.getString("active") + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!11");
		// An absent active value counts as 0: the job is removed and the task saved directly,
		// while any other value hands the whole save to QuartzManager.addTask with the extra map.
		if(task.getInt("active", 0) == 0) {
			logger.info("active is 0");
			/**◆将任务状态设为暂停◆**/
			task.set("runstatus", 0);
			QuartzManager.removeJob(task);
			logger.info("add or update  " + task);/**★添、改任务★**/
			getJdo().addOrUpdate(task);
		} else {
			logger.info("active is 1");
			/**★添、改任务★**/
			Map m = new HashMap();
			m.put("dog", "teddy");
			m.put("money", "10000");
			QuartzManager.addTask(task, m);
		}
		
		// Query parameters are cleared so the list redisplayed after the save is not narrowed by
		// this request's form fields.
		super.clearQueryParam();
		this.listTask();
	}
	
	@CandoCheck("task_edit")
	@Ajax
	public String addOrUpdateTaskToJson() {
		BizObject task = getBizObjectFromMap("task");
		try {
			// Validation runs before any transaction is opened, and a failure returns the
			// exception's own message in respmsg rather than the generic system error.
			checkParam(task);
		} catch (Exception e) {
			logger.error("\n【TaskAH.addOrUpdateTaskToJson】", e);
			BizObject ret = new BizObject();
			ret.set("respcode", OpenError.ERROR_SYSTEM.getCode());
			ret.set("respmsg", e.getMessage());
			return ret.toString();
		}
		
		logger.info(task.getString("active") + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!11");
		try {
			// The save and the scheduler change are committed together; any exception rolls back
			// the database work and returns ERROR_SYSTEM.
			getJdo().beginTrans();
			if(task.getInt("active", 0) == 0) {
				logger.info("active is 0");
				/**◆将任务状态设为暂停◆**/
				task.set("runstatus", 0);
				QuartzManager.removeJob(task);
				logger.info("add or update  " + task);/**★添、改任务★**/
				getJdo().addOrUpdate(task);
			} else {
				logger.info("active is 1");
				/**★添、改任务★**/
				Map m = new HashMap();
				m.put("dog", "teddy");
				m.put("money", "10000");
				QuartzManager.addTask(task, m);
			}
			getJdo().commit();
			
		} catch (Exception e) {
			getJdo().rollback();
			logger.error("\n【TaskAH.addOrUpdateTaskToJson】", e);
			return OpenError.ERROR_SYSTEM.getJson();
		}
		
		return OpenError.SUCCESS.getJson();
	}
	
	public void deleteTask() throws ServletException, SQLException, SchedulerException {
		String objId = _request.getParameter("objId");
		BizObject obj = new BizObject(_objType);
		// obj carries only the id and is what delete removes, while the full row is fetched
		// separately because removeJob needs the stored task fields.
		obj.setID(objId);
		super.clearQueryParam();
		BizObject task = QueryFactory.getInstance("task").getByID(objId);
		// The Quartz job is removed before the row is deleted, while the row can still be read.
		QuartzManager.removeJob(task);
		delete(obj);
		this.listTask();
	}
	
	@CandoCheck("task_edit")
	@Ajax
	public String deleteTaskToJson() {
		String objId = _request.getParameter("objId");
		BizObject obj = new BizObject(_objType);
		obj.setID(objId);
		super.clearQueryParam();
		try {
			BizObject task = QueryFactory.getInstance("task").getByID(objId);
			QuartzManager.removeJob(task);
			delete(obj);
			return OpenError.SUCCESS.getJson();
		} catch (Exception e) {
			logger.error("\n【TaskAH.deleteTaskToJson】", e);
			return OpenError.ERROR_SYSTEM.getJson();
		}
	}
	
	public void viewTask() throws ServletException, SQLException {
		String objId = _request.getParameter("objId");
		BizObject task = new BizObject("task");
		QueryFactory taskQF = new QueryFactory(task);
		BizObject obj = taskQF.getByID(objId);
		setAttribute("obj", obj);
		_nextUrl = "/template/basic/task/taskView.jsp";
	}

	@CandoCheck("task_view")
	@Ajax
	public String viewTaskToJson() throws ServletException, SQLException {
		String objId = _request.getParameter("objId");
		BizObject task = new BizObject("task");
		QueryFactory taskQF = new QueryFactory(task);
		BizObject obj = taskQF.getByID(objId);
		// Unlike viewTask, the JSON reply also carries the readable *_text fields.
		setText(obj);
		return OpenError.SUCCESS.getJson(obj);
	}
	
	public void listTaskLog() throws ServletException, SQLException {
		String taskid = _request.getParameter("taskid");
		// Paging state from preparePageVar goes into the query; taskid is also passed to the JSP
		// so its links stay on the same task.
		List<BizObject> objList = queryLogList(preparePageVar());
		_request.setAttribute("objList", objList);
		logger.info("sql is " + _sql);
		_request.setAttribute("taskid", taskid);
		_nextUrl ="/template/basic/task/taskLogList.jsp";
	}
	
	@CandoCheck("task_log")
	@Ajax
	public String listTaskLogToJson() {
		try {
			PageVariable pv = preparePageVar();
			List<BizObject> objList = queryLogList(pv);
			for(BizObject obj : objList) {
				// taskname is read through the row's taskid reference, so each log row names its
				// task.
				obj.set("taskname", obj.getBizObj("taskid").getString("taskname"));
				// remark is sent as Base64 of its UTF-8 bytes, so free text with quotes, line
				// breaks or non-ASCII characters travels through the JSON unchanged; the client
				// must decode it.
				obj.set("remark", Base64.encodeBase64String(obj.getString("remark").getBytes("UTF-8")));
				setText(obj);
			}
			BizObject ret = new BizObject();
			ret.set("psize", pv.getPagesize());
			ret.set("rowcount", pv.getRowcount());
			ret.set("totalpage", pv.getTotalpage());
			ret.set("npage", pv.getNpage());
			ret.set("datas", objList);
			logger.info("【TaskAH.listTaskLogToJson】is:" + ret);
			return OpenError.SUCCESS.getJson(ret);
		} catch (Exception e) {
			logger.error("\n【TaskAH.listTaskLogToJson】", e);
			return OpenError.ERROR_SYSTEM.getJson();
		}
	}

	private List<BizObject> queryLogList(PageVariable pv) throws SQLException {
		String taskid = _request.getParameter("taskid");
		String rundate = _request.getParameter("rundate");
		// taskid is always bound as the first parameter; a missing taskid binds as null.
		StringBuilder sql = new StringBuilder("select * from tasklog where taskid=?");
		List<Object> paramList = new ArrayList<Object>();
		paramList.add(taskid);
		if( StringUtils.isNotBlank(rundate) ) {
			// rundate is matched as a substring of the stored value, so a partial value such as
			// just the year and month lists every run whose rundate contains it.
			sql.append(" and rundate like ?");
			paramList.add("%" + rundate + "%");
		}
		sql.append(" order by rundate desc");
		// Rows come back newest first, and pv limits them to the current page.
		List<BizObject> objList = QueryFactory.executeQuerySQL(sql.toString(), paramList, pv);
		logger.info("objList is :" + objList);
		return objList;
	}
	
	/**
	 * Adds a *_text field beside each of the four status codes, each text taken from its enum's
	 * getMsg for the stored code.
	 */
	private void setText(BizObject ret) {
		ret.set("taskcycle_text", TaskCycle.getTaskCycle(ret.getString("taskcycle")).getMsg());
		ret.set("runstatus_text", RunStatus.getRunStatus(ret.getString("runstatus")).getMsg());
		ret.set("result_text", Result.getResult(ret.getString("result")).getMsg());
		ret.set("active_text", Active.getActive(ret.getString("active")).getMsg());
	}
}
