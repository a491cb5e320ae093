/*
 * Serves the workflow to-do and done pages for the logged-in user. The list actions fetch jobs
 * from the workflow engine service by sort code, bill type and user id, store them as request
 * attributes and set the JSP to forward to. The Ajax methods return either HTML list items, one
 * per bill type with its count, that link back to listMyToDo, or a ReturnMsg string carrying a cnt
 * value. Every action takes the user from _curuser and reaches the engine through
 * getWorkFlowEngineService, which fetches the Spring bean once per handler and then reuses it.
 */
package sand.actionhandler.workflow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.Ajax;
import sand.depot.tool.system.SystemKit;

import tool.dao.BizObject;
import tool.workflow.ReturnMsg;
import tool.workflow.service.WorkFlowEngineService;

public class JobActionHandler extends ActionHandler{
	Logger logger=Logger.getLogger(JobActionHandler.class);
	/**
	 * Cached engine bean, null until the first getWorkFlowEngineService call.
	 */
	private WorkFlowEngineService workFlowEngineService ;
	
	public JobActionHandler(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "job_fl";
		_moduleId = "workflow";
	}
	
	/**
	 * 待办事项列表
	 * @throws SQLException
	 */
	public void listMyToDo() throws SQLException{
		// sort and bill_type come straight from the request, and preparePageVar supplies the
		// paging values for the list.
		List<BizObject> list = getWorkFlowEngineService().getToDoJobLists(this.getParameter("sort"),this.getParameter("bill_type"), _curuser.getId(), this.preparePageVar());
		_request.setAttribute("objList", list);
		_nextUrl = "/template/workflow/myToDoList.jsp";
	}
	
	/**
	 * 总待办事项列表
	 * @throws SQLException
	 */
	public void listReturnMyToDo() throws SQLException{
		//查询指定job，依据job_type，importance字段跳转到待办事项指定的列表界面
		BizObject job = (BizObject)getWorkFlowEngineService().getJob(this.getParameter("objId"));
		// Starts empty, so a job_type outside 0 to 5 forwards to the page with an empty list and a
		// blank sort.
		List<BizObject> list = new ArrayList<BizObject>();
		String sort = "";
		// A job_type of 0, 1, 2 or 5 picks the list by importance: blank or "0" gives sort "0",
		// and any other value gives sort "1". For example, job_type "2" with importance "" loads
		// sort "0".
		if(job.getString("job_type").equals("0") || job.getString("job_type").equals("1") || job.getString("job_type").equals("5") || job.getString("job_type").equals("2")){
			if(StringUtils.isBlank(job.getString("importance"))||job.getString("importance").equals("0")){
				list = getWorkFlowEngineService().getToDoJobLists("0","", _curuser.getId(),this.preparePageVar());
				sort = "0";
			}else{
				list = getWorkFlowEngineService().getToDoJobLists("1","", _curuser.getId(),this.preparePageVar());
				sort = "1";
			}
		}else{
			// A job_type of 3 or 4 always maps to sort "3", whatever the importance.
			if(job.getString("job_type").equals("3") || job.getString("job_type").equals("4")){
				list = getWorkFlowEngineService().getToDoJobLists("3","", _curuser.getId(),this.preparePageVar());
				sort = "3";
			}
		}
		// The chosen sort code is stored beside the list, so the JSP receives both.
		_request.setAttribute("sort", sort);
		_request.setAttribute("objList", list);
		_nextUrl = "/template/workflow/myToDoList.jsp";
	}
	
	/**
	 * 加载正常级待办，步骤如下：
	 * 1、查询用户待办事项表(操作人id，操作类型，...) 
	 * @return
	 * @throws SQLException
	 */
	@Ajax
	public String getNormalMyDom() throws SQLException{
		//获取我的待办事项Dom
		List<BizObject> list =getWorkFlowEngineService().getToDoJobListsDom("0", _curuser.getId());
		
		String html = "";		
		// Each row carries a bill_type and its cnt, and the link label is the cached
		// flow_bill_type parameter for that bill type.
		for(BizObject biz : list){
			
			// A row with a blank bill_type replaces everything built so far with one no-record
			// item and ends the loop. An empty result list, by contrast, returns an empty string.
			if(StringUtils.isBlank(biz.getString("bill_type"))){
				html = "<li><a target='' href='javascript:void(0)' >"+ReturnMsg.no_record.getMsg()+"</a></li>";
				break;
			}
			
			// Links open listMyToDo in the main frame with sort 0, the same code this method
			// queried, and show the count in brackets.
			html += "<li><a target=\"main\" href=\"/workflow.JobActionHandler.listMyToDo?bill_type="+biz.getString("bill_type")+
					 "&sort="+0+"\">"+SystemKit.getCacheParamById("flow_bill_type",biz.getString("bill_type"))+"("+biz.getString("cnt")+")</a></li>";
			
		}
		
		return html;
	}
	
	/**
	 * 加载重要级待办，步骤如下：
	 * 1、查询用户待办事项表(操作人id，操作类型，...) 
	 * @return
	 * @throws SQLException
	 */
	@Ajax
	public String getImportanceMyDom() throws SQLException{
		//获取我的待办事项Dom
		List<BizObject> list =getWorkFlowEngineService().getToDoJobListsDom("1", _curuser.getId());
		
		String html = "";		
		for(BizObject biz : list){
			
			if(StringUtils.isBlank(biz.getString("bill_type"))){
				html = "<li><a target='' href='javascript:void(0)' >"+ReturnMsg.no_record.getMsg()+"</a></li>";
				break;
			}
			
			// Same markup as getNormalMyDom but with sort 1 in the link, so a click reopens the
			// sort-1 list filtered by bill type.
			html += "<li><a target=\"main\" href=\"/workflow.JobActionHandler.listMyToDo?bill_type="+biz.getString("bill_type")+"&sort="+1+"\">"+SystemKit.getCacheParamById("flow_bill_type",biz.getString("bill_type"))+"("+biz.getString("cnt")+")</a></li>";
			
		}
		
		return html;
	}
	
	/**
	 * 加载通知级待办，步骤如下：
	 * 1、查询用户待办事项表(操作人id，操作类型，...) 
	 * @return
	 * @throws SQLException
	 */
	@Ajax
	public String getNoticeMyDom() throws SQLException{
		//获取我的待办事项Dom
		List<BizObject> list =getWorkFlowEngineService().getToDoJobListsDom("3", _curuser.getId());
		
		String html = "";		
		for(BizObject biz : list){
			
			if(StringUtils.isBlank(biz.getString("bill_type"))){
				html = "<li><a target='' href='javascript:void(0)' >"+ReturnMsg.no_record.getMsg()+"</a></li>";
				break;
			}
			
			// Uses sort 3, the code that listReturnMyToDo also picks for job_type 3 and 4.
			html += "<li><a target=\"main\" href=\"/workflow.JobActionHandler.listMyToDo?bill_type="+biz.getString("bill_type")+"&sort="+3+"\">"+SystemKit.getCacheParamById("flow_bill_type",biz.getString("bill_type"))+"("+biz.getString("cnt")+")</a></li>";
			
		}
		
		return html;
	}
	
	/**
	 * 正常待办事项数量
	 * @return
	 */
	@Ajax
	public String getNormalMyToDoCnt() {
		try {
			BizObject ret =new BizObject();
			// Passes null where the list actions pass preparePageVar(). The count is the size of
			// the returned list, and a null or empty list yields cnt 0.
			List<BizObject> list = getWorkFlowEngineService().getToDoJobLists("0","",_curuser.getId(), null);
			if(list!= null && list.size() > 0 ){
				ret.set("cnt", list.size());
			}else{
				ret.set("cnt", 0);
			}
			return ReturnMsg.toString(ReturnMsg.success.name(), ret);
		} catch (Exception e) {
			// Any exception is logged and turned into a CODE_9990 reply rather than propagating to
			// the Ajax caller.
			e.printStackTrace();
			logger.error("", e);
			return ReturnMsg.toString(ReturnMsg.CODE_9990.name(), null);
		}
	}
	
	/**
	 * 重要待办事项数量
	 * @return
	 */
	@Ajax
	public String getImportanceMyToDoCnt() {
		try {
			BizObject ret =new BizObject();
			// Same as getNormalMyToDoCnt except that it uses sort "1".
			List<BizObject> list = getWorkFlowEngineService().getToDoJobLists("1","",_curuser.getId(), null);
			if(list!= null && list.size() > 0 ){
				ret.set("cnt", list.size());
			}else{
				ret.set("cnt", 0);
			}
			return ReturnMsg.toString(ReturnMsg.success.name(), ret);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("", e);
			return ReturnMsg.toString(ReturnMsg.CODE_9990.name(), null);
		}
	}
	
	/**
	 * 所有待办事项数量
	 * @return
	 */
	@Ajax
	public String getAllMyToDoCnt() {
		try {
			BizObject ret =new BizObject();
			// Counts with an empty sort and bill type, the same arguments load passes.
			List<BizObject> list = getWorkFlowEngineService().getToDoJobLists("","",_curuser.getId(), null);
			if(list!= null && list.size() > 0 ){
				ret.set("cnt", list.size());
			}else{
				ret.set("cnt", 0);
			}
			return ReturnMsg.toString(ReturnMsg.success.name(), ret);

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("", e);
			return ReturnMsg.toString(ReturnMsg.CODE_9990.name(), null);
		}
	}
	
	/**
	 * 通知待办事项数量
	 * @return
	 * @throws SQLException
	 */
	@Ajax
	public String getMyNoticeCnt() throws SQLException {
		// Declares SQLException but catches every Exception itself and answers with CODE_9990
		// instead.
		try {
			BizObject ret =new BizObject();
			List<BizObject> list = getWorkFlowEngineService().getToDoJobLists("3","",_curuser.getId(), null);
			if(list!= null && list.size() > 0 ){
				ret.set("cnt", list.size());
			}else{
				ret.set("cnt", 0);
			}
			return ReturnMsg.toString(ReturnMsg.success.name(), ret);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("", e);
			return ReturnMsg.toString(ReturnMsg.CODE_9990.name(), null);
		}
	}
	
	/**
	 * Loads the to-do list with an empty sort and bill type, paged, and forwards to
	 * myToDoList2.jsp instead of the page the other list actions use.
	 */
	public void load() throws SQLException
	{
		List<BizObject> list = getWorkFlowEngineService().getToDoJobLists("","",_curuser.getId(), this.preparePageVar());
		_request.setAttribute("objList", list);
		_nextUrl = "/template/workflow/myToDoList2.jsp";
	}
	
	/**
	 * 我已办环节汇总列表
	 * @throws SQLException 
	 */
	public void listMyDo() throws SQLException
	{
		// Done jobs are filtered only by the requested bill_type. type_list is fetched separately
		// from getDoJobListsDom with an empty sort, and both go to the page.
		List<BizObject> list = getWorkFlowEngineService().getDoJobLists("",this.getParameter("bill_type"), _curuser.getId(), this.preparePageVar());
		
		List<BizObject> type_list = getWorkFlowEngineService().getDoJobListsDom("", _curuser.getId());
		_request.setAttribute("type_list", type_list);
		_request.setAttribute("objList", list);
		_nextUrl = "/template/workflow/myDoList.jsp";
	}
	
	public WorkFlowEngineService getWorkFlowEngineService() {
		// On first use, looks the bean up by the name workFlowEngineService in the web application
		// context of _context, then caches it in the field.
		if (workFlowEngineService == null)
		{
			workFlowEngineService = (WorkFlowEngineService)WebApplicationContextUtils.getWebApplicationContext(_context).getBean("workFlowEngineService");
		}
		
		return workFlowEngineService;
	}
}
